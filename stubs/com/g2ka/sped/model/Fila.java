// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.model;

/** A queue: the folder where the files to process arrive. */
public class Fila {

    private final String diretorio;

    public Fila(String diretorio) {
        this.diretorio = diretorio;
    }

    public String getDiretorio() {
        return diretorio;
    }
}
