// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.nfse.monitor.fila;

import com.g2ka.sped.model.Fila;
import com.g2ka.sped.monitor.fila.FilaScanner;

public interface ScannerFinder {

    FilaScanner getScanner(String fileName, String fileContents, Fila fila);
}
