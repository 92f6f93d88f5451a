/*
 * Checks the text returns written for an NFSe and for its cancellation. Each return is built from
 * the document filled in before every test. The emitente's parametro points at a temporary folder,
 * so the written file can be read back by name and matched line by line. The value lines come from
 * the NFSe XML, and the file name carries the document number and series.
 */
package br.com.evbenix.layout.unico.retorno;

import static org.junit.Assert.assertTrue;

import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.model.Emitente;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.status.DocumentoStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetornoLayoutUnicoTextoNFSeTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private final NFSe nfse = new NFSe();

    @Before
    public void preencherNFSe() {
        Emitente emitente = new Emitente();
        emitente.setCnpj(1234567000195L);
        // The parametro names the folder the returns are written into, so each test's files land
        // in its own temporary folder.
        emitente.setParametro(pasta.getRoot().getPath());
        nfse.setEmitente(emitente);
        nfse.setNumeroDocumento(1001L);
        nfse.setSerie("001");
        nfse.setStatus(DocumentoStatus.AUTORIZADA);
        nfse.setAmbiente(1);
        // The values read from this XML fill VALORNFSE, VALORDEDUCOES and VALORISS, and the
        // expected output keeps them as written, e.g. 1500.00, with no currency formatting.
        nfse.setXmlDadosNFSe("<Nfse><Valores><ValorServicos>1500.00</ValorServicos><ValorDeducoes>0.00</ValorDeducoes><ValorIss>75.00</ValorIss></Valores></Nfse>".getBytes());
    }

    private String retorno(String nome) throws Exception {
        return new String(Files.readAllBytes(new File(pasta.getRoot(), nome).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void retornoDoDocumento() throws Exception {
        new RetornoDocumentoLayoutUnicoTextoNFSe(nfse, false).retornar();

        String texto = retorno("NFSe_1001_001.txt");
        assertTrue(texto, texto.startsWith("NUMERORPS|1001\nSERIERPS|001\n"));
        // The CNPJ 1234567000195 has 13 digits and is expected padded with a leading zero to 14,
        // giving 01234567000195.
        assertTrue(texto, texto.contains("\nCNPJ|01234567000195\n"));
        // Ambiente 1 is expected to read PRODUÇÃO, and the motivo, never set, gives an empty
        // MOTIVO line.
        assertTrue(texto, texto.contains("\nDESCRICAOSTATUS|AUTORIZADA\nMOTIVO|\nTIPOAMBIENTE|1\nAMBIENTE|PRODUÇÃO\n"));
        assertTrue(texto, texto.endsWith("\nVALORNFSE|1500.00\nVALORDEDUCOES|0.00\nVALORISS|75.00"));
    }

    @Test
    public void documentoSemXmlMantemAsVariaveis() throws Exception {
        // Without NFSe XML there is nothing to read the values from.
        nfse.setXmlDadosNFSe(null);
        new RetornoDocumentoLayoutUnicoTextoNFSe(nfse, false).retornar();

        // The three value placeholders are expected to stay in the file unreplaced.
        assertTrue(retorno("NFSe_1001_001.txt").endsWith("\nVALORNFSE|{VALOR_TOTAL_SERVICOS}\nVALORDEDUCOES|{VALOR_DEDUCOES}\nVALORISS|{VALOR_ISS}"));
    }

    @Test
    public void retornoDoCancelamentoSemZerosNaSerie() throws Exception {
        Cancelamento<IDocumento> cancelamento = new Cancelamento<IDocumento>();
        cancelamento.setDocumento(nfse);
        cancelamento.setEmitente(nfse.getEmitente());
        cancelamento.setProtocolo("PROT-CANC-31");
        cancelamento.setTipoAmbiente(2);
        new RetornoCancelamentoLayoutUnicoTextoNFSe(cancelamento).retornar();

        // The file name is expected with series 1, the zeros of 001 dropped, while the SERIERPS
        // line inside still reads 001.
        String texto = retorno("CANC_1001_1.txt");
        assertTrue(texto, texto.contains("\nSERIERPS|001\n"));
        // Ambiente 2 is expected to read HOMOLOGAÇÃO.
        assertTrue(texto, texto.contains("\nAMBIENTE|HOMOLOGAÇÃO\n"));
        // No reception date was set, so DATAHORACANCELAMENTO is expected empty. VALORNFSE still
        // comes from the NFSe's XML.
        assertTrue(texto, texto.contains("\nDATAHORACANCELAMENTO|\nPROTOCOLOCANCELAMENTO|PROT-CANC-31\nVALORNFSE|1500.00\n"));
    }
}
