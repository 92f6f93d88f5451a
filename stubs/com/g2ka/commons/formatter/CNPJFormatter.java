// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.commons.formatter;

public class CNPJFormatter {

    /** The CNPJ as its 14 digits, with the leading zeros that the number lost. */
    public static String formatCNPJ(Long cnpj) {
        return String.format("%014d", cnpj);
    }
}
