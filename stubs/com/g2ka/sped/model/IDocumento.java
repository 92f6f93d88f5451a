// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.model;

import com.g2ka.sped.model.status.DocumentoStatus;

import java.util.Date;

public interface IDocumento {

    Long getNumeroDocumento();
    String getSerie();
    String getChave();
    Emitente getEmitente();
    String getStatusSefaz();
    DocumentoStatus getStatus();
    String getMotivo();
    Integer getAmbiente();
    Date getDataEmissao();
    Date getDataRecebimento();
    String getProtocoloEnvio();
    String getProtocoloRecebimento();
    String getUrlImp();
    /** The document's extended data, an XML. */
    byte[] getDadosExtendidos();
    /** The prefeitura's answer, an XML. */
    byte[] getDadosRetorno();
    Fila getFila();
}
