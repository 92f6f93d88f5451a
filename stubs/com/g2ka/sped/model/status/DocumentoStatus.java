// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.model.status;

/** The states of a document in the host, each with the code that the returns carry. */
public enum DocumentoStatus {
    RECEBIDA(1), EM_LOTE(2), AUTORIZADA(3), REJEITADA(4), ERRO_GERACAO(5), CANCELADO(6),
    RECEBIDA_OFF_LINE(7), AUTORIZADA_OFF_LINE(8), CANCELADO_OFFLINE(9);

    private final int code;

    DocumentoStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
