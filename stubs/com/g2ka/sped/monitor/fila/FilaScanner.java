// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.monitor.fila;

import java.io.File;
import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** What the host processes from a queue: the files that a scanner took from it. */
public abstract class FilaScanner {

    public abstract List<File> getArquivos();

    /** The document as XML text. */
    public static String extractDocument(Document document) {
        try {
            StringWriter texto = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(texto));
            return texto.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
