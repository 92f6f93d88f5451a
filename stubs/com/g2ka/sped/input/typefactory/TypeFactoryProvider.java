// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.input.typefactory;

public interface TypeFactoryProvider {

    TypeFactory getTypeFactory(String tipo, String conteudo) throws Exception;

    /** Knows the envio ("ENV") and cancellation ("CAN") factories and fails for any other. */
    class DefaultTypeFactoryProvider implements TypeFactoryProvider {

        @Override
        public TypeFactory getTypeFactory(String tipo, String conteudo) throws Exception {
            if (!"ENV".equals(tipo) && !"CAN".equals(tipo)) {
                throw new Exception("Tipo de arquivo desconhecido: " + tipo);
            }
            return new TypeFactory(tipo);
        }
    }
}
