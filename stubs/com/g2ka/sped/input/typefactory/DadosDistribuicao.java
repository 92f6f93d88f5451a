// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.input.typefactory;

/** Data of a document received off-line, as XML or as text. */
public class DadosDistribuicao {

    private final TipoDadoDistribuicao tipo;
    private final byte[] data;

    public DadosDistribuicao(TipoDadoDistribuicao tipo, byte[] data) {
        this.tipo = tipo;
        this.data = data;
    }

    public TipoDadoDistribuicao getTipo() {
        return tipo;
    }

    public byte[] getData() {
        return data;
    }
}
