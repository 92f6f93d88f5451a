// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.retorno;

public class RetornoTextoUtil {

    public static void novaLinha(StringBuilder texto) {
        texto.append("\n");
    }
}
