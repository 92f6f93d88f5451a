// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.nfse.email;

import com.g2ka.sped.model.Emitente;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Fills the value placeholders of a text from the NFSe XML: {VALOR_TOTAL_SERVICOS},
 * {VALOR_DEDUCOES} and {VALOR_ISS}. A value missing from the XML is left empty.
 */
public class EmailProcessNFSeImpl {

    private boolean formatarValores = true;

    public void setFormatarValores(boolean formatarValores) {
        this.formatarValores = formatarValores;
    }

    public String processContent(String conteudo, Document nfse, Emitente emitente) throws TransformerException {
        return conteudo.replace("{VALOR_TOTAL_SERVICOS}", valor(nfse, "ValorServicos"))
                .replace("{VALOR_DEDUCOES}", valor(nfse, "ValorDeducoes"))
                .replace("{VALOR_ISS}", valor(nfse, "ValorIss"));
    }

    private String valor(Document nfse, String tag) throws TransformerException {
        Node node = XPathAPI.selectSingleNode(nfse, "//" + tag);
        if (node == null) {
            return "";
        }
        String valor = node.getTextContent().trim();
        // Formatted values are written as Brazilian currency, e.g. "R$ 1.500,00".
        return formatarValores ? NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(new BigDecimal(valor)) : valor;
    }
}
