// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.util;

import java.nio.charset.StandardCharsets;

public class XMLUtil {

    /** The XML without a byte order mark or blanks around it, which a parser refuses; null stays null. */
    public static byte[] documentNormalizer(byte[] xml) {
        if (xml == null) {
            return null;
        }
        String texto = new String(xml, StandardCharsets.UTF_8);
        if (texto.startsWith("\uFEFF")) {
            texto = texto.substring(1);
        }
        return texto.trim().getBytes(StandardCharsets.UTF_8);
    }
}
