// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.nfse.util;

public class Util {

    /** Cities as SIAFI and IBGE codes: a small part of the host's table. */
    private static final int[][] CIDADES = {
            { 7107, 3550308 }, // São Paulo
            { 6001, 3304557 }, // Rio de Janeiro
            { 4123, 3106200 }, // Belo Horizonte
    };

    /** Converts a city code between "SIAFI" and "IBGE"; null for a city not in the table. */
    public static Integer deParaCodigoCidades(Integer codigo, String de, String para) {
        int origem = "SIAFI".equals(de) ? 0 : 1;
        int destino = "SIAFI".equals(para) ? 0 : 1;
        for (int[] cidade : CIDADES) {
            if (cidade[origem] == codigo) {
                return cidade[destino];
            }
        }
        return null;
    }
}
