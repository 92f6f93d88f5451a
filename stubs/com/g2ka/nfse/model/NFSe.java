// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.nfse.model;

import com.g2ka.sped.model.Emitente;
import com.g2ka.sped.model.Fila;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.status.DocumentoStatus;
import com.g2ka.sped.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/** An RPS sent to the prefeitura and, once authorised, the NFSe that it became. */
public class NFSe implements IDocumento {

    private Long numeroDocumento;
    private String serie;
    private String chave;
    private Emitente emitente;
    private String statusSefaz;
    private DocumentoStatus status;
    private String motivo;
    private Integer ambiente;
    private Date dataEmissao;
    private Date dataRecebimento;
    private String protocoloEnvio;
    private String protocoloRecebimento;
    private String urlImp;
    private byte[] dadosExtendidos;
    private byte[] dadosRetorno;
    private Fila fila;
    private Long numeroNFSe;
    private String chaveNFSe;
    private byte[] xmlDadosNFSe;

    /** The extended data parsed; null when the document has none. */
    public Document getDocumentoExtendido() throws TransformerException {
        return dadosExtendidos == null ? null : StringUtil.StringToXmlDocument(new String(dadosExtendidos, StandardCharsets.UTF_8));
    }

    public Long getNumeroDocumento() { return numeroDocumento; }
    public void setNumeroDocumento(Long numeroDocumento) { this.numeroDocumento = numeroDocumento; }
    public String getSerie() { return serie; }
    public void setSerie(String serie) { this.serie = serie; }
    public String getChave() { return chave; }
    public void setChave(String chave) { this.chave = chave; }
    public Emitente getEmitente() { return emitente; }
    public void setEmitente(Emitente emitente) { this.emitente = emitente; }
    public String getStatusSefaz() { return statusSefaz; }
    public void setStatusSefaz(String statusSefaz) { this.statusSefaz = statusSefaz; }
    public DocumentoStatus getStatus() { return status; }
    public void setStatus(DocumentoStatus status) { this.status = status; }
    public String getMotivo() { return motivo; }
    public void setMotivo(String motivo) { this.motivo = motivo; }
    public Integer getAmbiente() { return ambiente; }
    public void setAmbiente(Integer ambiente) { this.ambiente = ambiente; }
    public Date getDataEmissao() { return dataEmissao; }
    public void setDataEmissao(Date dataEmissao) { this.dataEmissao = dataEmissao; }
    public Date getDataRecebimento() { return dataRecebimento; }
    public void setDataRecebimento(Date dataRecebimento) { this.dataRecebimento = dataRecebimento; }
    public String getProtocoloEnvio() { return protocoloEnvio; }
    public void setProtocoloEnvio(String protocoloEnvio) { this.protocoloEnvio = protocoloEnvio; }
    public String getProtocoloRecebimento() { return protocoloRecebimento; }
    public void setProtocoloRecebimento(String protocoloRecebimento) { this.protocoloRecebimento = protocoloRecebimento; }
    public String getUrlImp() { return urlImp; }
    public void setUrlImp(String urlImp) { this.urlImp = urlImp; }
    public byte[] getDadosExtendidos() { return dadosExtendidos; }
    public void setDadosExtendidos(byte[] dadosExtendidos) { this.dadosExtendidos = dadosExtendidos; }
    public byte[] getDadosRetorno() { return dadosRetorno; }
    public void setDadosRetorno(byte[] dadosRetorno) { this.dadosRetorno = dadosRetorno; }
    public Fila getFila() { return fila; }
    public void setFila(Fila fila) { this.fila = fila; }
    public Long getNumeroNFSe() { return numeroNFSe; }
    public void setNumeroNFSe(Long numeroNFSe) { this.numeroNFSe = numeroNFSe; }
    public String getChaveNFSe() { return chaveNFSe; }
    public void setChaveNFSe(String chaveNFSe) { this.chaveNFSe = chaveNFSe; }
    public byte[] getXmlDadosNFSe() { return xmlDadosNFSe; }
    public void setXmlDadosNFSe(byte[] xmlDadosNFSe) { this.xmlDadosNFSe = xmlDadosNFSe; }
}
