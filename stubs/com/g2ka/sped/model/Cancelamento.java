// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.model;

import com.g2ka.sped.model.status.CancelamentoStatus;

import java.util.Date;

/** A cancellation request for a document, and the prefeitura's answer to it. */
public class Cancelamento<T extends IDocumento> {

    private T documento;
    private Emitente emitente;
    private String statusSefaz;
    private String motivo;
    private int tipoAmbiente;
    private Date dataRecebimento;
    private String protocolo;
    private String chave;
    private Fila fila;
    private byte[] xmlEnvioExtendido;
    private byte[] xmlRetorno;
    private CancelamentoStatus status;

    public T getDocumento() { return documento; }
    public void setDocumento(T documento) { this.documento = documento; }
    public Emitente getEmitente() { return emitente; }
    public void setEmitente(Emitente emitente) { this.emitente = emitente; }
    public String getStatusSefaz() { return statusSefaz; }
    public void setStatusSefaz(String statusSefaz) { this.statusSefaz = statusSefaz; }
    public String getMotivo() { return motivo; }
    public void setMotivo(String motivo) { this.motivo = motivo; }
    public int getTipoAmbiente() { return tipoAmbiente; }
    public void setTipoAmbiente(int tipoAmbiente) { this.tipoAmbiente = tipoAmbiente; }
    public Date getDataRecebimento() { return dataRecebimento; }
    public void setDataRecebimento(Date dataRecebimento) { this.dataRecebimento = dataRecebimento; }
    public String getProtocolo() { return protocolo; }
    public void setProtocolo(String protocolo) { this.protocolo = protocolo; }
    public String getChave() { return chave; }
    public void setChave(String chave) { this.chave = chave; }
    public Fila getFila() { return fila; }
    public void setFila(Fila fila) { this.fila = fila; }
    public byte[] getXmlEnvioExtendido() { return xmlEnvioExtendido; }
    public void setXmlEnvioExtendido(byte[] xmlEnvioExtendido) { this.xmlEnvioExtendido = xmlEnvioExtendido; }
    public byte[] getXmlRetorno() { return xmlRetorno; }
    public void setXmlRetorno(byte[] xmlRetorno) { this.xmlRetorno = xmlRetorno; }
    public CancelamentoStatus getStatus() { return status; }
    public void setStatus(CancelamentoStatus status) { this.status = status; }
}
