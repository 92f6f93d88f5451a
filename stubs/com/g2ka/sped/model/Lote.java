// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.model;

/** A lote sent to the prefeitura: its XML, which carries the RPS of its documents. */
public class Lote<T extends IDocumento> {

    private final byte[] data;

    public Lote(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
