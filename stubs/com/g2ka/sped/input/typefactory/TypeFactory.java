// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.input.typefactory;

/** The host's reader for one kind of input file; the stand-in only knows which kind. */
public class TypeFactory {

    private final String tipo;

    public TypeFactory(String tipo) {
        this.tipo = tipo;
    }

    @Override
    public String toString() {
        return "TypeFactory[" + tipo + "]";
    }
}
