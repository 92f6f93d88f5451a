// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.retorno;

import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.model.IDocumento;

/** A return of a processed cancellation to the ERP; the host runs retornar(). */
@SuppressWarnings("rawtypes")
public abstract class RetornoCancelamento {

    private final Cancelamento cancelamento;

    public RetornoCancelamento(Cancelamento cancelamento) {
        this.cancelamento = cancelamento;
    }

    public Cancelamento getCancelamento() {
        return cancelamento;
    }

    public String getSerie(IDocumento documento) {
        return documento.getSerie();
    }

    public abstract void retornar();
}
