// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.dao;

import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.Lote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The lotes sent, in memory, found by the chave of a document they carry. */
public class LoteDAO {

    private final Map<String, Lote<IDocumento>> lotes = new ConcurrentHashMap<String, Lote<IDocumento>>();

    public void salvar(String chaveDocumento, Lote<IDocumento> lote) {
        lotes.put(chaveDocumento, lote);
    }

    public Lote<IDocumento> getLoteByDocumento(String chaveDocumento) {
        return lotes.get(chaveDocumento);
    }
}
