// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.util;

import java.io.StringReader;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class StringUtil {

    /** Parses an XML text; text that is not XML throws TransformerException. */
    public static Document StringToXmlDocument(String xml) throws TransformerException {
        DOMResult result = new DOMResult();
        TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(xml)), result);
        return (Document) result.getNode();
    }
}
