// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.monitor.fila;

import com.g2ka.sped.model.Fila;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Takes the text files that are in the queue folder when it is built, in name order. */
public class TextFileFilaScanner extends FilaScanner {

    private final List<File> arquivos = new ArrayList<File>();

    public TextFileFilaScanner(Fila fila) {
        File[] files = new File(fila.getDiretorio()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".txt")) {
                    arquivos.add(file);
                }
            }
        }
    }

    @Override
    public List<File> getArquivos() {
        return arquivos;
    }
}
