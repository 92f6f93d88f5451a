/*
 * Splits a combined NFS-e text file into separate send and cancellation files, and picks the type
 * factory that reads each file. getScanner handles a queued file: when the name and contents
 * match, modificaArquivoUnificado writes each block into the queue's directory and a
 * TextFileFilaScanner over that queue is returned. The first block reuses the incoming file name.
 * getTypeFactory picks the factory from the text alone, passing the name ENV or CAN to
 * DefaultTypeFactoryProvider. Both methods return null for a file they do not handle.
 */
package br.com.evbenix.layout.unico.command;

import com.g2ka.nfse.input.text.typefactory.TypeFactoryCommandAnnotation;
import com.g2ka.nfse.input.text.typefactory.TypeFactoryFinder;
import com.g2ka.nfse.monitor.fila.ScannerFinder;
import com.g2ka.nfse.monitor.fila.ScannerFinderID;
import com.g2ka.sped.input.typefactory.TypeFactory;
import com.g2ka.sped.input.typefactory.TypeFactoryProvider;
import com.g2ka.sped.integration.FileUtil;
import com.g2ka.sped.model.Fila;
import com.g2ka.sped.monitor.fila.FilaScanner;
import com.g2ka.sped.monitor.fila.TextFileFilaScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

@TypeFactoryCommandAnnotation
@ScannerFinderID
public class LayoutUnicoCommand implements TypeFactoryFinder, ScannerFinder {

    private static final Logger LOGGER = Logger.getLogger(LayoutUnicoCommand.class);

    @Override
    public FilaScanner getScanner(String fileName, String fileContents, Fila fila) {
        // The split runs before the scanner is created, so the block files already exist in the
        // queue directory when the scanner is built.
        if (isLayoutUnicoFile(fileName, fileContents)) {
            modificaArquivoUnificado(fileName, fileContents, fila);
            return new TextFileFilaScanner(fila);
        }
        return null;
    }

    @Override
    public TypeFactory getTypeFactory(String fileName, String fileContents) {
        // Names ending in XML, and text with no IDENTIFICADOR anywhere, return null; only the
        // remaining text files get a factory.
        if (fileName.toUpperCase().endsWith("XML")) {
            return null;
        }

        if (!fileContents.toUpperCase().contains("IDENTIFICADOR")) {
            return null;
        }
        // The real name is discarded: the provider gets ENV, or CAN when the text also contains
        // CANCELAMENTO, so a split file is classified by content and not by its ENV_ or CAN_
        // prefix.
        fileName = "ENV";
        if (fileContents != null && fileContents.toUpperCase().contains("IDENTIFICADOR") && fileContents.toUpperCase().contains("CANCELAMENTO")) {
            fileName = "CAN";
        }

        try {
            return new TypeFactoryProvider.DefaultTypeFactoryProvider().getTypeFactory(fileName, fileContents);

        } catch (Exception e) {
            // A provider failure is logged and returned as null, the same result as an
            // unrecognised file.
            LOGGER.error(e, e.getCause());
            return null;
        }
    }

    private boolean isLayoutUnicoFile(String fileName, String fileContents) {
        // All four tests are case-insensitive substring checks over the whole text, so a .txt with
        // no CANCELAMENTO anywhere is not split.
        if (fileName.toUpperCase().endsWith(".TXT")
                && fileContents != null
                && fileContents.toUpperCase().contains("CODIGOMUNICIPIO")
                && fileContents.toUpperCase().contains("RPS") && fileContents.toUpperCase().contains("CANCELAMENTO")) {
            return true;
        }
        return false;
    }

    private void modificaArquivoUnificado(String fileName, String fileContents, Fila fila) {

        BufferedReader bufReader = new BufferedReader(new StringReader(fileContents));

        try {

            List<String> lista = new ArrayList<String>();

            StringBuilder sbEnvio = new StringBuilder();
            StringBuilder sbCancelamento = new StringBuilder();

            String line = bufReader.readLine();

            // Blank lines are skipped. A line beginning IDENTIFICADOR or CANCELAMENTO closes any
            // open send block; every other line is appended to the open send block.
            do {
                if (!line.trim().isEmpty()) {
                    
                    if (line.toUpperCase().startsWith("IDENTIFICADOR")
                            || line.toUpperCase().startsWith("CANCELAMENTO")) {
                        
                        if (sbEnvio.length() > 0) {
                            String str = sbEnvio.toString();
                            // A send block is kept only when its first line has a non-blank second
                            // pipe field: 'X|1' keeps it, while 'X|' or 'X' drops it.
                            String[] arr = str.split("\\n")[0].split("[|]");
                            if (arr != null && arr.length > 1 && !arr[1].trim().isEmpty()) {
                                lista.add(str);
                            }

                            sbEnvio = new StringBuilder();
                        }

                        // String.split drops trailing empty strings, so 'IDENTIFICADOR|' yields
                        // one element and is ignored, while 'IDENTIFICADOR|7' yields two and is
                        // collected; a CANCELAMENTO line completes the gathered block and adds it
                        // to the list.
                        String[] arr = line.split("[|]");

                        if (arr.length != 1) {
                            sbCancelamento.append(line).append("\n");
                            if (line.toUpperCase().startsWith("CANCELAMENTO")) {
                                lista.add(sbCancelamento.toString());
                                sbCancelamento = new StringBuilder();
                            }
                        }

                    } else {
                        sbEnvio.append(line).append("\n");
                    }

                }

            } while ((line = bufReader.readLine()) != null);

            // An envio block at the end of the file has no header line after it to close it, so it
            // is kept here by the same rule.
            String[] ultimo = sbEnvio.toString().split("\\n")[0].split("[|]");
            if (ultimo.length > 1 && !ultimo[1].trim().isEmpty()) {
                lista.add(sbEnvio.toString());
            }

            // Header lines with no later CANCELAMENTO line stay in sbCancelamento and are never
            // written.
            if (!lista.isEmpty()) {
                for (String arquivo : lista) {
                    // indexOf returns the first equal string, so the first block, and any later
                    // block with identical text, is written under the incoming file name.
                    if (lista.indexOf(arquivo) == 0) {
                        File file = new File(fila.getDiretorio(), fileName);
                        FileUtil.createFile(arquivo, file);
                    } else {
                        
                        // Later blocks get a name built from the current time in milliseconds and
                        // a random long; a block beginning IDENTIFICADOR gets the CAN_ prefix, any
                        // other block ENV_.
                        if (arquivo.toUpperCase().startsWith("IDENTIFICADOR")) {
                            fileName = "CAN_" + (new Date().getTime()) + "_" + (new Random().nextLong())
                                    + ".txt";
                        } else {
                            fileName = "ENV_" + (new Date().getTime()) + "_" + (new Random().nextLong())
                                    + ".txt";
                        }
                        File file = new File(fila.getDiretorio(), fileName);
                        FileUtil.createFile(arquivo, file);
                    }
                }
            }

        } catch (IOException e) {
            // A read error ends the method after logging; no block is written in that case,
            // because writing starts only after the loop.
            LOGGER.error(e);
        } finally {
            try {
                bufReader.close();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
    }
}
