/*
 * Checks the XML returns for an NFSe and for its cancellation: each return is written into a
 * temporary folder, parsed back, and single values are read from it with XPath. Every test starts
 * from the same authorised NFSe, whose extended data carry the XML version and the RPS series. Its
 * chave is made unique per run, so a lote saved under it in the factory's lote DAO belongs only to
 * that test's document. Tests change a field, call retornar, then check the root version, the
 * return block (status code, motive, CNPJ, error messages) and the prefeitura block that embeds
 * the XML sent and received.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.dao.AbstractDAOFactory;
import com.g2ka.sped.input.typefactory.DadosDistribuicao;
import com.g2ka.sped.input.typefactory.TipoDadoDistribuicao;
import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.model.Emitente;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.Lote;
import com.g2ka.sped.model.status.CancelamentoStatus;
import com.g2ka.sped.model.status.DocumentoStatus;
import com.g2ka.sped.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.xpath.XPathAPI;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class RetornoNeoGridXmlNFSeTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private final NFSe nfse = new NFSe();

    @Before
    public void preencherNFSe() {
        Emitente emitente = new Emitente();
        emitente.setCnpj(1234567000195L);
        emitente.setParametro(pasta.getRoot().getPath());
        nfse.setEmitente(emitente);
        nfse.setNumeroDocumento(1001L);
        nfse.setSerie("001");
        // nanoTime makes the chave differ between tests, so a lote saved for one document is not
        // looked up for another.
        nfse.setChave("CHAVE-" + System.nanoTime());
        nfse.setNumeroNFSe(900L);
        nfse.setStatus(DocumentoStatus.AUTORIZADA);
        // VersaoXML 2.02 is expected in the version attributes, and SerieRPS A1 as nSerieRPS in
        // place of the series 001.
        nfse.setDadosExtendidos("<Documento><Controle><VersaoXML>2.02</VersaoXML></Controle><SerieRPS>A1</SerieRPS></Documento>".getBytes());
        nfse.setXmlDadosNFSe("<CompNfse><Numero>900</Numero></CompNfse>".getBytes());
    }

    private Document retornarDocumento(RetornoDocumentoNeoGridXmlNFSe retorno) throws Exception {
        retorno.retornar();
        // The file name comes from the number and series, NFSe_1001_001.xml, and each call
        // overwrites it, so one test may return the same document several times.
        return lerRetorno("NFSe_1001_001.xml");
    }

    private Document retornarCancelamento(Cancelamento<NFSe> cancelamento) throws Exception {
        new RetornoCancelamentoNeoGridXmlNFSe(cancelamento).retornar();
        // The name uses the NFSe number, not the RPS number, e.g. CANC_900_001.xml. With the
        // number null, string concatenation gives CANC_null_001.xml.
        return lerRetorno("CANC_" + nfse.getNumeroNFSe() + "_001.xml");
    }

    private Document lerRetorno(String nome) throws Exception {
        return StringUtil.StringToXmlDocument(new String(Files.readAllBytes(new File(pasta.getRoot(), nome).toPath()), StandardCharsets.UTF_8));
    }

    private static String valor(Document xml, String xpath) throws Exception {
        // str() gives the string value of the XPath result, so counts come back as text such as
        // "0".
        return XPathAPI.eval(xml, xpath).str();
    }

    @Test
    public void retornoOnlineComORpsDoLote() throws Exception {
        // The lote is saved under the document's chave before the return is built, so its
        // EnviarLoteRpsEnvio, with NumeroLote 57, can be expected under prefeitura/RPS.
        AbstractDAOFactory.getFactory().getLoteDAO().salvar(nfse.getChave(), new Lote<IDocumento>("<EnviarLoteRpsEnvio><NumeroLote>57</NumeroLote></EnviarLoteRpsEnvio>".getBytes()));
        Document xml = retornarDocumento(new RetornoDocumentoNeoGridXmlNFSe(nfse, false));

        assertEquals("2.02", valor(xml, "/procNeoGridNFSe/@versao"));
        assertEquals("2.02", valor(xml, "//NeoGridRPS/@versao"));
        assertEquals("A1", valor(xml, "//retNeoGridNFSe/nSerieRPS"));
        assertEquals("01234567000195", valor(xml, "//retNeoGridNFSe/cnpjPrest"));
        assertEquals("100", valor(xml, "//retNeoGridNFSe/cStat"));
        assertEquals("57", valor(xml, "/procNeoGridNFSe/prefeitura/RPS/EnviarLoteRpsEnvio/NumeroLote"));
        // The NFSe XML is expected embedded as elements that XPath can walk, not as escaped text.
        assertEquals("900", valor(xml, "/procNeoGridNFSe/prefeitura/NFSe/CompNfse/Numero"));
    }

    @Test
    public void retornoOfflineComDadosXmlOuTexto() throws Exception {
        RetornoDocumentoNeoGridXmlNFSe retorno = new RetornoDocumentoNeoGridXmlNFSe(nfse, false);
        // Off-line, the RPS under prefeitura is expected to come from the distribution data rather
        // than from a lote, and xMotivo to read "Recebida off-line".
        retorno.setIsOffline(true);
        retorno.setDadosDistribuicaoOffLine(new DadosDistribuicao(TipoDadoDistribuicao.XML, "<Rps><Numero>1001</Numero></Rps>".getBytes()));
        Document xml = retornarDocumento(retorno);
        assertEquals("Recebida off-line", valor(xml, "//retNeoGridNFSe/xMotivo"));
        assertEquals("1001", valor(xml, "//prefeitura/RPS/Rps/Numero"));

        // Text data is expected as a plain text node, so "<Rps>1001</Rps>" stays a string with no
        // child elements.
        retorno.setDadosDistribuicaoOffLine(new DadosDistribuicao(TipoDadoDistribuicao.TEXTO, "<Rps>1001</Rps>".getBytes()));
        xml = retornarDocumento(retorno);
        assertEquals("<Rps>1001</Rps>", valor(xml, "//prefeitura/RPS"));
        assertEquals("0", valor(xml, "count(//prefeitura/RPS/*)"));
    }

    @Test
    public void statusViraCStat() throws Exception {
        // Each pair holds a status name and the cStat expected for it.
        String[][] casos = { { "AUTORIZADA_OFF_LINE", "100" }, { "CANCELADO", "101" }, { "EM_LOTE", "105" }, { "RECEBIDA_OFF_LINE", "999" } };
        for (String[] caso : casos) {
            nfse.setStatus(DocumentoStatus.valueOf(caso[0]));
            // The status name is the assertion message, so a failure names the case.
            assertEquals(caso[0], caso[1], valor(retornarDocumento(new RetornoDocumentoNeoGridXmlNFSe(nfse, false)), "//retNeoGridNFSe/cStat"));
        }
        // A null status is expected to leave out both cStat and xMotivo. The union in count()
        // checks both at once.
        nfse.setStatus(null);
        assertEquals("0", valor(retornarDocumento(new RetornoDocumentoNeoGridXmlNFSe(nfse, false)), "count(//retNeoGridNFSe/cStat|//retNeoGridNFSe/xMotivo)"));
    }

    @Test
    public void urlDeImpressaoVaziaEhRemovida() throws Exception {
        Document xml = retornarDocumento(new RetornoDocumentoNeoGridXmlNFSe(nfse, false));
        // Without a print URL, no urlImpressao element is expected at all, not even an empty one.
        assertEquals("0", valor(xml, "count(//retNeoGridNFSe/urlImpressao)"));

        nfse.setUrlImp("https://nfse.exemplo/imprimir?n=900&c=1");
        xml = retornarDocumento(new RetornoDocumentoNeoGridXmlNFSe(nfse, false));
        assertEquals("https://nfse.exemplo/imprimir?n=900&c=1", valor(xml, "//retNeoGridNFSe/urlImpressao"));
    }

    @Test
    public void mensagensDeErroDaPrefeituraEDoMotivo() throws Exception {
        nfse.setStatus(DocumentoStatus.REJEITADA);
        // The motivo is expected to split on "[quebra]" and "|" with the blank piece dropped,
        // giving E1, E2 and E3, each coded 999.
        nfse.setMotivo("E1[quebra]E2| |E3");
        nfse.setDadosRetorno(("<Resposta><Lista><MensagemRetorno><Codigo>E160</Codigo><Mensagem>Inscricao invalida</Mensagem></MensagemRetorno>"
                + "<MensagemRetorno><Codigo>E999</Codigo></MensagemRetorno></Lista></Resposta>").getBytes());
        Document xml = retornarDocumento(new RetornoDocumentoNeoGridXmlNFSe(nfse, false));

        // The prefeitura's E999 entry has no Mensagem and is not expected to appear, so the count
        // is 1 + 3 = 4.
        assertEquals("4", valor(xml, "count(//msgErro)"));
        // The prefeitura's message comes first, ahead of those from the motivo.
        assertEquals("E160 Inscricao invalida", valor(xml, "concat(//msgErro[1]/cErro,' ',//msgErro[1]/msgRet)"));
        assertEquals("999 E1|999 E2|999 E3", valor(xml, "concat(//msgErro[2]/cErro,' ',//msgErro[2]/msgRet,'|',"
                + "//msgErro[3]/cErro,' ',//msgErro[3]/msgRet,'|',//msgErro[4]/cErro,' ',//msgErro[4]/msgRet)"));
    }

    @Test
    public void cidadeDoTomadorSiafiViraIbge() throws Exception {
        // These extended data have no SerieRPS and no VersaoXML. The SIAFI code 7107 is expected
        // back as the IBGE code 3550308, and nSerieRPS to fall back to the series 001.
        nfse.setDadosExtendidos("<Documento><Tomador><CidadeTomador>7107</CidadeTomador></Tomador></Documento>".getBytes());
        Document xml = retornarDocumento(new RetornoDocumentoNeoGridXmlNFSe(nfse, false));

        assertEquals("3550308", valor(xml, "//NeoGridRPS/RPS/tomador/cMunTom"));
        assertEquals("001", valor(xml, "//retNeoGridNFSe/nSerieRPS"));
    }

    @Test
    public void prettyPrintIndentaNaSaida() throws Exception {
        // prettyPrint writes to System.out, so standard output is swapped for a buffer, and the
        // finally block puts it back even if printing throws.
        PrintStream saida = System.out;
        ByteArrayOutputStream texto = new ByteArrayOutputStream();
        System.setOut(new PrintStream(texto, true, "UTF-8"));
        try {
            RetornoDocumentoNeoGridXmlNFSe.prettyPrint(StringUtil.StringToXmlDocument("<a><b><c>1</c></b></a>"));
        } finally {
            System.setOut(saida);
        }
        // Carriage returns are removed so the two-space indentation compares the same under either
        // line separator.
        assertTrue(texto.toString("UTF-8"), texto.toString("UTF-8").replace("\r", "").contains("<a>\n  <b>\n    <c>1</c>\n  </b>\n</a>"));
    }

    /**
     * Builds a cancellation of the shared NFSe with the given status. Its emitente, and so its
     * output folder, is the NFSe's.
     */
    private Cancelamento<NFSe> cancelamento(CancelamentoStatus status) {
        Cancelamento<NFSe> cancelamento = new Cancelamento<NFSe>();
        cancelamento.setDocumento(nfse);
        cancelamento.setEmitente(nfse.getEmitente());
        cancelamento.setStatus(status);
        return cancelamento;
    }

    @Test
    public void retornoDoCancelamentoAutorizado() throws Exception {
        // The emitente's city code is expected both in canc and in the return block's cMunPrest.
        nfse.getEmitente().setCodigoMunicipio(3550308);
        Cancelamento<NFSe> cancelamento = cancelamento(CancelamentoStatus.CANCELAMENTO_AUTORIZADO);
        // The Assinatura holds escaped markup, yet it is expected to come out under cancNFSe as a
        // real Valor element.
        cancelamento.setXmlEnvioExtendido("<Pedido><MotivoCancelamento>Servico nao prestado</MotivoCancelamento><Assinatura>&lt;Valor&gt;1&lt;/Valor&gt;</Assinatura></Pedido>".getBytes());
        cancelamento.setXmlRetorno("<CancelarNfseResposta><DataHora>2026-12-02</DataHora></CancelarNfseResposta>".getBytes());
        Document xml = retornarCancelamento(cancelamento);

        assertEquals("2.02", valor(xml, "/procNeoGridCancNFSe/@versao"));
        // CANCELAMENTO_AUTORIZADO is expected as cStat 101, while CANCELAMENTO_REJEITADO gives 999
        // below.
        assertEquals("101", valor(xml, "//retNeoGridCancNFSe/cStat"));
        assertEquals("01234567000195", valor(xml, "//retNeoGridCancNFSe/cnpjPrest"));
        assertEquals("3550308|3550308", valor(xml, "concat(//canc/cMunPrest,'|',//retNeoGridCancNFSe/cMunPrest)"));
        assertEquals("Servico nao prestado", valor(xml, "//canc/xMotivoCanc"));
        assertEquals("1", valor(xml, "//prefeitura/cancNFSe/Pedido/Assinatura/Valor"));
        assertEquals("2026-12-02", valor(xml, "//prefeitura/retCancNFSe/CancelarNfseResposta/DataHora"));
    }

    @Test
    public void cancelamentoRecusadoSemPedidoNemNumero() throws Exception {
        // With no NFSe number the file is CANC_null_001.xml. With no request XML, the motive is
        // expected to fall back to a fixed message and cancNFSe to have no child elements.
        nfse.setNumeroNFSe(null);
        Document xml = retornarCancelamento(cancelamento(CancelamentoStatus.CANCELAMENTO_REJEITADO));

        assertEquals("999", valor(xml, "//retNeoGridCancNFSe/cStat"));
        assertEquals("Motivo do cancelamento nao informado!", valor(xml, "//canc/xMotivoCanc"));
        assertEquals("0", valor(xml, "count(//prefeitura/cancNFSe/*)"));
    }
}
