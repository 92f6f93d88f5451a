/*
 * Exercises the command that splits a layout-único text file into one file per document in a queue
 * folder, and that picks a type factory for a file by its content. Each split goes through
 * getScanner on a temporary folder. The files the scanner reports are then read back as
 * "name=content" strings, so the checks ignore file order and the numeric suffixes in the names.
 */
package br.com.evbenix.layout.unico.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.g2ka.sped.model.Fila;
import com.g2ka.sped.monitor.fila.FilaScanner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayoutUnicoCommandTest {

    /**
     * A cancellation block. Unlike envio blocks, which lose their IDENTIFICADOR line, it is
     * expected back whole, with its IDENTIFICADOR line.
     */
    private static final String CANCELAMENTO = "IDENTIFICADOR|NFSE-900\nCANCELAMENTO|1000|001|Servico nao prestado\n";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private final LayoutUnicoCommand command = new LayoutUnicoCommand();

    /**
     * Runs getScanner for the given name and content and returns every file it reports, normalised
     * by the line below.
     */
    private List<String> dividir(String nome, String conteudo) throws Exception {
        FilaScanner scanner = command.getScanner(nome, conteudo, new Fila(pasta.getRoot().getPath()));
        List<String> arquivos = new ArrayList<String>();
        for (File file : scanner.getArquivos()) {
            // Strips every "_n_m" pair from the name, where either number may be negative, so
            // "ENV_12_-3.txt" becomes "ENV.txt", then appends the file's UTF-8 content.
            arquivos.add(file.getName().replaceAll("_-?\\d+_-?\\d+", "") + "=" + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return arquivos;
    }

    @Test
    public void divideOsBlocosDoArquivoNaPastaDaFila() throws Exception {
        // The first block keeps the incoming name. Later envio blocks become ENV files and the
        // cancellation a CAN file. The RPS line after the cancellation is split off as its own
        // envio file even though no IDENTIFICADOR line precedes it.
        List<String> arquivos = dividir("lote.txt", "IDENTIFICADOR|\nRPS|1001|001\nCODIGOMUNICIPIO|3550308\n"
                + "IDENTIFICADOR|\nRPS|1002|001\n" + CANCELAMENTO + "RPS|1003|001\n");

        assertEquals(4, arquivos.size());
        assertTrue(arquivos.contains("lote.txt=RPS|1001|001\nCODIGOMUNICIPIO|3550308\n"));
        assertTrue(arquivos.contains("ENV.txt=RPS|1002|001\n"));
        assertTrue(arquivos.contains("ENV.txt=RPS|1003|001\n"));
        assertTrue(arquivos.contains("CAN.txt=" + CANCELAMENTO));
    }

    @Test
    public void descartaBlocoDeEnvioSemSegundoCampo() throws Exception {
        // The first block has no IDENTIFICADOR line and still comes back under the incoming name.
        // The second block's RPS line has a blank second field, so that block is expected to
        // produce no file, leaving 2.
        List<String> arquivos = dividir("lote.txt", "RPS|1001\nIDENTIFICADOR|\nRPS| \nCODIGOMUNICIPIO|1\n" + CANCELAMENTO);

        assertEquals(2, arquivos.size());
        assertTrue(arquivos.contains("lote.txt=RPS|1001\n"));
        assertTrue(arquivos.contains("CAN.txt=" + CANCELAMENTO));
    }

    @Test
    public void arquivoQueNaoEhLayoutUnicoNaoTemScanner() {
        Fila fila = new Fila(pasta.getRoot().getPath());
        // A .txt file with no CANCELAMENTO line gets no scanner, and neither does a .xml file even
        // with these words in it. The folder count below proves neither call wrote anything.
        assertNull(command.getScanner("lote.txt", "IDENTIFICADOR|\nRPS|1001\nCODIGOMUNICIPIO|1\n", fila));
        assertNull(command.getScanner("lote.xml", "<RPS><CODIGOMUNICIPIO/><CANCELAMENTO/></RPS>", fila));
        assertEquals(0, pasta.getRoot().list().length);
    }

    @Test
    public void escolheATypeFactoryPeloConteudo() {
        // A lower-case "identificador" first line still selects ENV, and a CANCELAMENTO line after
        // the IDENTIFICADOR line selects CAN.
        assertEquals("TypeFactory[ENV]", String.valueOf(command.getTypeFactory("a.txt", "identificador|1\nRPS|1001\n")));
        assertEquals("TypeFactory[CAN]", String.valueOf(command.getTypeFactory("a.txt", CANCELAMENTO)));
        assertNull(command.getTypeFactory("a.xml", CANCELAMENTO));
        // A .xml name gives null, and so does content that begins with RPS instead of an
        // IDENTIFICADOR line.
        assertNull(command.getTypeFactory("a.txt", "RPS|1001\nCANCELAMENTO|1\n"));
    }
}
