// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.model;

/** The issuer; its parametro names the folder that its returns go to. */
public class Emitente {

    private Long cnpj;
    private String inscricaoEstadual;
    private Integer codigoMunicipio;
    private String parametro;

    public Long getCnpj() { return cnpj; }
    public void setCnpj(Long cnpj) { this.cnpj = cnpj; }
    public String getInscricaoEstadual() { return inscricaoEstadual; }
    public void setInscricaoEstadual(String inscricaoEstadual) { this.inscricaoEstadual = inscricaoEstadual; }
    public Integer getCodigoMunicipio() { return codigoMunicipio; }
    public void setCodigoMunicipio(Integer codigoMunicipio) { this.codigoMunicipio = codigoMunicipio; }
    public String getParametro() { return parametro; }
    public void setParametro(String parametro) { this.parametro = parametro; }
}
