// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.integration;

import com.g2ka.sped.model.Fila;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Hands the returns to the ERP. The stand-in writes each one as a file into the folder that the
 * emitente's parametro names: "NFSe_numero_serie.ext" for a document, "CANC_..." for a cancellation.
 */
public class IntegrationFactory {

    public static final String EXTENSAO_TEXTO = "txt";
    public static final String EXTENSAO_XML = "xml";

    private static final IntegrationFactory FACTORY = new IntegrationFactory();

    public static IntegrationFactory getFactory() {
        return FACTORY;
    }

    public void sendDocumentoReturnNFSe(String conteudo, String parametro, String serie, String numero, String chave,
            String extensao, Fila fila) {
        gravar(conteudo, parametro, "NFSe_" + numero + "_" + serie + "." + extensao);
    }

    public void sendCancelamentoReturnNFSe(String conteudo, String parametro, String chave, String numero, String serie,
            String extensao, Fila fila) {
        gravar(conteudo, parametro, "CANC_" + numero + "_" + serie + "." + extensao);
    }

    private void gravar(String conteudo, String parametro, String nome) {
        try {
            FileUtil.createFile(conteudo, new File(parametro, nome));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
