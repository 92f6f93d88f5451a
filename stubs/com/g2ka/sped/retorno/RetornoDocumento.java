// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.retorno;

import com.g2ka.nfse.input.text.EnNFSeDocumentType;
import com.g2ka.sped.model.IDocumento;

/**
 * A return of a processed document to the ERP. The host runs retornar() and, with sendEmail,
 * also mails the document; the stand-in sends no mail.
 */
public abstract class RetornoDocumento {

    private final IDocumento documento;

    public RetornoDocumento(IDocumento documento, EnNFSeDocumentType tipo, boolean sendEmail) {
        this.documento = documento;
    }

    public IDocumento getDocumento() {
        return documento;
    }

    public String getSerie(IDocumento documento) {
        return documento.getSerie();
    }

    protected abstract void retornar();
}
