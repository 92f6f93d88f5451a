// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.dao;

/** The host keeps its data in a database; this stand-in keeps it in memory. */
public abstract class AbstractDAOFactory {

    private static final AbstractDAOFactory FACTORY = new AbstractDAOFactory() {
    };

    private final LoteDAO loteDAO = new LoteDAO();

    public static AbstractDAOFactory getFactory() {
        return FACTORY;
    }

    public LoteDAO getLoteDAO() {
        return loteDAO;
    }
}
