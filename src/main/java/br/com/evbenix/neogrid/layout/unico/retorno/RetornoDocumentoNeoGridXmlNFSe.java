/*
 * Builds the NeoGrid return XML for an NFS-e document and hands it to the integration layer.
 * retornar assembles a procNeoGridNFSe DOM in three parts: a NeoGridRPS block filled from the
 * document's extended XML through createNeoGridRPS and the xpath helper, a retNeoGridNFSe block
 * from the document's status fields and error messages, and a prefeitura block holding the sent
 * RPS from getDadosRpsEnvio and the municipal NFS-e XML. The isOffline flag and
 * dadosDistribuicaoOffLine are set through their setters before retornar runs, and they switch the
 * motive text and the RPS source to the offline data. A failure to parse any one input is logged
 * and that part is skipped, so the return is still sent.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import com.g2ka.commons.formatter.CNPJFormatter;
import com.g2ka.commons.formatter.DateTimeFormatter;
import com.g2ka.nfse.input.text.EnNFSeDocumentType;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.nfse.util.Util;
import com.g2ka.sped.dao.AbstractDAOFactory;
import com.g2ka.sped.input.typefactory.DadosDistribuicao;
import com.g2ka.sped.input.typefactory.TipoDadoDistribuicao;
import com.g2ka.sped.integration.IntegrationFactory;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.Lote;
import com.g2ka.sped.model.status.DocumentoStatus;
import com.g2ka.sped.monitor.fila.FilaScanner;
import com.g2ka.sped.retorno.RetornoDocumento;
import com.g2ka.sped.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * retornar is the entry point. Every private method here is a helper it calls while filling one
 * shared output Document, so they all append into nodes created by retornar.
 */
public class RetornoDocumentoNeoGridXmlNFSe extends RetornoDocumento {

	/**
	 * Used for both version attributes until a VersaoXML tag in the extended data replaces them.
	 */
	private final static String DEFAULT_NEOGRID_XML_VERSION = "2.01";

	private static Logger LOGGER = Logger.getLogger(RetornoDocumentoNeoGridXmlNFSe.class);

	/**
	 * When true, xMotivo gets a fixed offline text and the RPS block is read from
	 * dadosDistribuicaoOffLine instead of the stored lote. It is unboxed in if-tests, so it has to
	 * hold a value, not null, when retornar runs.
	 */
	private Boolean isOffline = false;
	
	/**
	 * Read only when isOffline is true. Its type decides whether the data is parsed as XML or
	 * copied as plain text into the RPS element.
	 */
	private DadosDistribuicao dadosDistribuicaoOffLine;

	/**
	 * retornar casts this document to NFSe, so callers have to pass an NFSe instance or a
	 * ClassCastException follows.
	 */
	public RetornoDocumentoNeoGridXmlNFSe(IDocumento documento, boolean sendEmail) {

		super(documento, EnNFSeDocumentType.ALL, sendEmail);
	}

	@Override
	protected void retornar() {

		IDocumento documento = getDocumento();

		try {
			// This non-validating factory only creates the empty output document. Every input byte
			// array is parsed through newSafeDocumentBuilder instead.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);

			DocumentBuilder db = dbf.newDocumentBuilder();

			Document docRetorno = db.newDocument();

			Element elRoot = docRetorno.createElement("procNeoGridNFSe");
			// Both version attributes start at the default so the output is complete even without
			// extended data. They are overwritten only when VersaoXML is found.
			elRoot.setAttribute("versao", DEFAULT_NEOGRID_XML_VERSION);
			elRoot.setAttribute("tpMsg", "retNFSe");
			docRetorno.appendChild(elRoot);

			Element elNeoGrid = docRetorno.createElement("NeoGrid");
			elRoot.appendChild(elNeoGrid);

			Element elNeoGridRPS = docRetorno.createElement("NeoGridRPS");
			elNeoGridRPS.setAttribute("versao", DEFAULT_NEOGRID_XML_VERSION);
			elNeoGridRPS.setAttribute("tpMsg", "NFSe");
			elNeoGrid.appendChild(elNeoGridRPS);

			// This starting series is kept unless the extended XML has a SerieRPS tag. That tag's
			// text then goes into nSerieRPS below.
			String serieDocumento = getSerie(documento);

			byte[] dadosExtendidos = documento.getDadosExtendidos();

			if (dadosExtendidos != null && dadosExtendidos.length > 0) {
				Document xmlExtendido = null;

				try {
					// Parse do xml extendido
					xmlExtendido = newSafeDocumentBuilder().parse(new ByteArrayInputStream(dadosExtendidos));

					try {
						Node nodeSerie = XPathAPI.selectSingleNode(xmlExtendido, "//SerieRPS");
						if (nodeSerie != null) {
							serieDocumento = nodeSerie.getTextContent();
						}
					} catch (TransformerException e) {
						LOGGER.error("Erro ao recuperar a tag 'NOME_ARQUIVO' do documento extendido padrão G2KA.", e);
					}

					// Aqui eh a versao do XML da prefeitura.
					try {
						Node nodeVersao = XPathAPI.selectSingleNode(xmlExtendido, "*//VersaoXML");
						if (nodeVersao != null) {
							elRoot.setAttribute("versao", nodeVersao.getTextContent());
							elNeoGridRPS.setAttribute("versao", nodeVersao.getTextContent());
						}
					} catch (TransformerException e) {
						LOGGER.error("Erro ao recuperar a tag 'VersaoXML' do documento extendido padrão G2KA.", e);
					}

					try {
						Node nomeArquivo = XPathAPI.selectSingleNode(xmlExtendido, "*//NOME_ARQUIVO");
						if (nomeArquivo != null) {
							// The node belongs to the extended document, so it has to be imported
							// with importNode before it can be appended. Otherwise DOM raises
							// WRONG_DOCUMENT_ERR. The deep flag copies its whole subtree.
							elNeoGridRPS.appendChild(docRetorno.importNode(nomeArquivo, true));
						}
					} catch (TransformerException e) {
						LOGGER.error("Erro ao recuperar a tag 'NOME_ARQUIVO' do documento extendido padrão G2KA.", e);
					}

					try {
						Node codInternoDocumento = XPathAPI.selectSingleNode(xmlExtendido, "*//COD_INTERNO_DOC");
						if (codInternoDocumento != null) {

							// Only the text is copied, into a new element with the _MERCADOR name.
							// Any child markup of COD_INTERNO_DOC is not carried over.
							Element codInterno = docRetorno.createElement("COD_INTERNO_DOC_MERCADOR");
							codInterno.setTextContent(codInternoDocumento.getTextContent());

							elNeoGridRPS.appendChild(codInterno);
						}
					} catch (TransformerException e) {
						LOGGER.error("Erro ao recuperar a tag 'COD_INTERNO_DOC' do documento extendido padrão G2KA.", e);
					}

					try {
						Node dataCriacaoDocumento = XPathAPI.selectSingleNode(xmlExtendido, "*//DATA_CRIACAO_DOCUMENTO");
						if (dataCriacaoDocumento != null) {

							Element dataCriacao = docRetorno.createElement("DATA_CRIACAO_DOCUMENTO_MERCADOR");
							dataCriacao.setTextContent(dataCriacaoDocumento.getTextContent());

							elNeoGridRPS.appendChild(dataCriacao);
						}
					} catch (TransformerException e) {
						LOGGER.error("Erro ao recuperar a tag 'DATA_CRIACAO_DOCUMENTO' do documento extendido padrão G2KA.", e);
					}

					// Campos do RPS vindos do documento extendido.
					Node rps = createNeoGridRPS(docRetorno, xmlExtendido);
					if (rps != null) {
						elNeoGridRPS.appendChild(rps);
					}

				} catch (Exception e) {
					LOGGER.error("Erro ao recuperar documento extendido padrão G2KA.", e);
				}

			} else {
				// Without extended data, NeoGridRPS carries only its attributes and the series
				// stays as getSerie returned it.
				LOGGER.error("Erro ao recuperar os dados extendidos do documento.");
			}

			// It is appended after NeoGridRPS, so it always follows that element under NeoGrid
			// whether or not extended data was found.
			Element elRetNeoGridNFSe = docRetorno.createElement("retNeoGridNFSe");
			elNeoGrid.appendChild(elRetNeoGridNFSe);

			Element elnRPS = docRetorno.createElement("nRPS");
			elnRPS.setTextContent(Long.toString(documento.getNumeroDocumento()));
			elRetNeoGridNFSe.appendChild(elnRPS);

			Element elnSerieRPS = docRetorno.createElement("nSerieRPS");
			elnSerieRPS.setTextContent(serieDocumento);
			elRetNeoGridNFSe.appendChild(elnSerieRPS);

			Element elCnpjPrest = docRetorno.createElement("cnpjPrest");
			elCnpjPrest.setTextContent(CNPJFormatter.formatCNPJ(documento.getEmitente().getCnpj()));
			elRetNeoGridNFSe.appendChild(elCnpjPrest);

			// nNFSe, cVerificaNFSe, dtEmisNFSe and nProt are added only when their source value is
			// non-null. Missing values therefore produce no element at all instead of an empty
			// one.
			if (((NFSe) documento).getNumeroNFSe() != null) {
				Element elnNFSe = docRetorno.createElement("nNFSe");
				elnNFSe.setTextContent(Long.toString(((NFSe) documento).getNumeroNFSe()));
				elRetNeoGridNFSe.appendChild(elnNFSe);
			}

			if (documento.getProtocoloRecebimento() != null) {
				Element elcVerificaNFSe = docRetorno.createElement("cVerificaNFSe");
				elcVerificaNFSe.setTextContent(documento.getProtocoloRecebimento());
				elRetNeoGridNFSe.appendChild(elcVerificaNFSe);
			}

			if (documento.getDataRecebimento() != null) {
				Element elDtEmisNFSe = docRetorno.createElement("dtEmisNFSe");
				elDtEmisNFSe.setTextContent(DateTimeFormatter.formatDateTime(documento.getDataRecebimento()));
				elRetNeoGridNFSe.appendChild(elDtEmisNFSe);
			}

			if (documento.getProtocoloEnvio() != null) {
				Element elnProt = docRetorno.createElement("nProt");
				elnProt.setTextContent(documento.getProtocoloEnvio());
				elRetNeoGridNFSe.appendChild(elnProt);
			}

			// cStat is always appended. When the status is null or unmapped it stays empty, and
			// parseNodeIsEmpty removes it below.
			Element elcStat = docRetorno.createElement("cStat");
			if (documento.getStatus() != null) {
				elcStat.setTextContent(convertStatusToNeoGrid(documento.getStatus()));
			}
			elRetNeoGridNFSe.appendChild(elcStat);

			Element elxMotivo = docRetorno.createElement("xMotivo");
			
			LOGGER.info("RETORNAR_EXPORTACAO_OFFLINE_NEOGRID 2:" + isOffline);			
				
			// For an online document the motive falls back to the status code. For example,
			// REJEITADA with no motivo writes "999" as xMotivo.
			if(isOffline){
				elxMotivo.setTextContent("Recebida off-line");
			} else {		
				
				if (documento.getMotivo() != null) {
					elxMotivo.setTextContent(documento.getMotivo());
				} else {
					elxMotivo.setTextContent(convertStatusToNeoGrid(documento.getStatus()));
	
				}		
			
			}

			elRetNeoGridNFSe.appendChild(elxMotivo);

			Element elTpRPS = docRetorno.createElement("tpRPS");
			// tpRPS is written as the constant 1 for every document.
			elTpRPS.setTextContent("1");
			elRetNeoGridNFSe.appendChild(elTpRPS);

			Element elUrlImpressao = docRetorno.createElement("urlImpressao");

			if (documento.getUrlImp() != null) {
				// The URL goes in as a CDATA section, so characters such as & are written as they
				// are instead of being escaped. The element keeps a child node and is not pruned
				// even if the URL is empty.
				CDATASection cdata = docRetorno.createCDATASection(documento.getUrlImp());
				elUrlImpressao.appendChild(cdata);
			}
			elRetNeoGridNFSe.appendChild(elUrlImpressao);

			// Pruning runs before any msgErro is appended, so it only touches the fixed elements
			// built above. It never removes error messages.
			parseNodeIsEmpty(elRetNeoGridNFSe);

			Document retornoPrefeitura = null;

			try {
				// A null or unparsable municipal return leaves retornoPrefeitura null. The
				// municipal error messages are then skipped, and later sections do not depend on
				// it.
				byte[] dadosRetornoPrefeitura = documento.getDadosRetorno();
				if (dadosRetornoPrefeitura != null) {

					// Parse do xml de retorno da prefeitura
					retornoPrefeitura = newSafeDocumentBuilder().parse(new ByteArrayInputStream(dadosRetornoPrefeitura));
				}
			} catch (Exception e) {
				LOGGER.error("Erro ao recuperar dados de retorno padrão G2KA.", e);
			}

			// Authorized and offline-authorized documents get no msgErro elements. Every other
			// status, null included, reaches the checks below.
			if (!isDocumentoAutorizado(documento.getStatus())) {

				if (retornoPrefeitura != null) {
					try {

						// Tratar mensagens de erro
						NodeList mensagensErro = XPathAPI.selectNodeList(retornoPrefeitura, "*//MensagemRetorno");
						for (int i = 0; i < mensagensErro.getLength(); i++) {
							// The paths are relative to each MensagemRetorno node, so only its
							// direct Codigo and Mensagem children are read. A message missing
							// either one is dropped.
							Node ndCodigoPrefeitura = XPathAPI.selectSingleNode(mensagensErro.item(i), "Codigo");
							Node ndMensagemPrefeitura = XPathAPI.selectSingleNode(mensagensErro.item(i), "Mensagem");

							if (ndCodigoPrefeitura != null && ndMensagemPrefeitura != null) {
								// Pegar sempre os dois!

								Node nodeMensagemErro = createNodeMsgErro(docRetorno, ndCodigoPrefeitura.getTextContent(), ndMensagemPrefeitura.getTextContent());
								elRetNeoGridNFSe.appendChild(nodeMensagemErro);

							}
						}
					} catch (TransformerException e) {
						LOGGER.error("Erro ao recuperar as mensagens de erro vindas da prefeitura.", e);
					}
				}

				// Cada trecho do motivo separado por "[quebra]" ou "|" vira um <msgErro>.
				if (documento.getStatus() == DocumentoStatus.ERRO_GERACAO || documento.getStatus() == DocumentoStatus.REJEITADA) {

					String motivo = documento.getMotivo();

					if (motivo != null) {
						// Example: motivo "E1 - falha[quebra]E2 - outra|" becomes "E1 - falha|E2 -
						// outra|". The split then yields two parts, each written as a msgErro with
						// cErro 999. Parts that are only blanks are skipped.
						motivo = motivo.replace("[quebra]", "|");

						String[] mensagens = motivo.split("\\|");
						if (mensagens != null && mensagens.length > 0) {
							for (String erro : mensagens) {
								if (erro != null && !erro.trim().isEmpty()) {

									Node nodeMensagemErro = createNodeMsgErro(docRetorno, convertStatusToNeoGrid(documento.getStatus()), erro);
									elRetNeoGridNFSe.appendChild(nodeMensagemErro);
								}
							}
						}
					}
				}
			}
			// prefeitura is a sibling of NeoGrid under the root element and holds the sent RPS and
			// the municipal NFS-e side by side.
			Element elPrefeitura = docRetorno.createElement("prefeitura");
			elRoot.appendChild(elPrefeitura);

			Element elRPS = docRetorno.createElement("RPS");
			elPrefeitura.appendChild(elRPS);
			
			
			getDadosRpsEnvio(documento, docRetorno, elRPS);
			

			Element elNFSe = docRetorno.createElement("NFSe");
			elPrefeitura.appendChild(elNFSe);

			// The NFS-e XML is turned into a String and back to bytes with the platform default
			// charset. Turning &gt; and &lt; back into angle brackets makes escaped embedded
			// markup parse as real elements.
			byte[] xmlNFSe = XMLUtil.documentNormalizer(((NFSe) documento).getXmlDadosNFSe());
			if (xmlNFSe != null && xmlNFSe.length > 0) {
				String sXml = new String(xmlNFSe);
				// Desfaz o escape de > e <.
				sXml = sXml.replace("&gt;", ">").replace("&lt;", "<");

				Document xml = null;

				try {
					xml = newSafeDocumentBuilder().parse(new ByteArrayInputStream(sXml.getBytes()));
					if (xml != null) {
						// Only the parsed document's root element is imported, deep, so the prolog
						// of the source XML is not carried into the output.
						elNFSe.appendChild(docRetorno.importNode(xml.getDocumentElement(), true));
					}
				} catch (Exception e) {
					LOGGER.error("Erro ao recuperar xml da NFSe", e);
				}
			}

			// The series passed here comes from documento.getSerie(), not the serieDocumento value
			// that may have been replaced from SerieRPS. The completed DOM goes out together with
			// the emitter parameter, the number, the key, the XML extension and the document's
			// queue.
			IntegrationFactory.getFactory().sendDocumentoReturnNFSe(FilaScanner.extractDocument(docRetorno), documento.getEmitente().getParametro(), documento.getSerie(),
					String.valueOf(documento.getNumeroDocumento()), documento.getChave(), IntegrationFactory.EXTENSAO_XML, documento.getFila());

		} catch (ParserConfigurationException e) {
			LOGGER.error(e, e.getCause());
		}
	}

	/**
	 * Fills the RPS element in place. It reads from the offline distribution data when isOffline
	 * is true, otherwise from the lote stored for the document's key. When neither gives usable
	 * data, the element stays empty.
	 */
	private void getDadosRpsEnvio(IDocumento documento, Document docRetorno, Element elRPS) {
		
		if(isOffline){

			// The local variable hides the field of the same name but holds the same value through
			// the getter.
			DadosDistribuicao dadosDistribuicaoOffLine = getDadosDistribuicaoOffLine();
			if(dadosDistribuicaoOffLine.getTipo() == TipoDadoDistribuicao.XML){
				
				Document xml = null;
				
				try {
					// Unlike the lote path, the offline bytes are parsed directly, without turning
					// &gt; and &lt; back into brackets first.
					xml = newSafeDocumentBuilder().parse(new ByteArrayInputStream(dadosDistribuicaoOffLine.getData()));
					if (xml != null) {
						elRPS.appendChild(docRetorno.importNode(xml.getDocumentElement(), true));
					}
				} catch (Exception e) {
					LOGGER.error("Erro ao recuperar xml do RPS do objeto dadosDistribuicao.", e);
				}
			}else{
				// For any non-XML type, the raw bytes become the text of RPS, decoded with the
				// platform default charset, and are escaped on output.
				elRPS.setTextContent(new String(dadosDistribuicaoOffLine.getData()));
			}
		} else {

			// The lote is found by the document key. With no lote, or a lote with empty data, RPS
			// keeps no content.
			Lote<IDocumento> lote = AbstractDAOFactory.getFactory().getLoteDAO().getLoteByDocumento(documento.getChave());
	
			if (lote != null) {
				byte[] xmlLote = lote.getData();
				if (xmlLote != null && xmlLote.length > 0) {
					String sXml = new String(xmlLote);
					// Desfaz o escape de > e <.
					sXml = sXml.replace("&gt;", ">").replace("&lt;", "<");
	
					Document xml = null;
	
					try {
						xml = newSafeDocumentBuilder().parse(new ByteArrayInputStream(sXml.getBytes()));
						if (xml != null) {
							elRPS.appendChild(docRetorno.importNode(xml.getDocumentElement(), true));
						}
	
					} catch (Exception e) {
						LOGGER.error("Erro ao recuperar xml do RPS", e);
					}
				}
			}
		}
	}

	// Parser que nao resolve entidades externas nem DTDs externos.
	private static DocumentBuilder newSafeDocumentBuilder() throws ParserConfigurationException {
		// A new factory is created on every call, so each parse gets its own builder and
		// configuration. The three features and XInclude are switched off before the builder is
		// made.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Serializes the given document as UTF-8 with two-space indentation and prints it to standard
	 * output. Transformer errors are thrown to the caller.
	 */
	public static final void prettyPrint(Document xml) throws Exception {
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
		Writer out = new StringWriter();
		tf.transform(new DOMSource(xml), new StreamResult(out));
		System.out.println(out.toString());
	}

	/**
	 * Builds a detached msgErro element with cErro and msgRet children in that order. The caller
	 * chooses where to append it.
	 */
	private Node createNodeMsgErro(Document document, String codigo, String mensagem) {
		Element elErro = document.createElement("msgErro");

		Element elCodigoErro = document.createElement("cErro");
		elCodigoErro.setTextContent(codigo);
		elErro.appendChild(elCodigoErro);

		Element elMensagemErro = document.createElement("msgRet");
		elMensagemErro.setTextContent(mensagem);
		elErro.appendChild(elMensagemErro);

		return elErro;
	}

	/**
	 * Maps the extended XML into the NeoGrid RPS layout. Each field tries a nested path first and
	 * then a flat tag, moving on when xpath returns an empty string. Fields with no source are
	 * still written as empty elements, because this subtree is never pruned.
	 */
	private Node createNeoGridRPS(Document document, Document xmlExtendido) {

		Element rps = document.createElement("RPS");

		String numeroRPS = xpath(xmlExtendido, "//IdentificacaoRps/Numero");
		if (numeroRPS.isEmpty()) {
			numeroRPS = xpath(xmlExtendido, "//NumeroRPS");
		}
		Element nRPS = document.createElement("nRPS");
		nRPS.setTextContent(numeroRPS);
		rps.appendChild(nRPS);

		String serieRPS = xpath(xmlExtendido, "//IdentificacaoRps/Serie");
		if (serieRPS.isEmpty()) {
			serieRPS = xpath(xmlExtendido, "//SerieRPS");
		}
		Element nSerieRPS = document.createElement("nSerieRPS");
		nSerieRPS.setTextContent(serieRPS);
		rps.appendChild(nSerieRPS);

		Element seriePrestacao = document.createElement("seriePrestacao");
		seriePrestacao.setTextContent(xpath(xmlExtendido, "//SeriePrestacao"));
		rps.appendChild(seriePrestacao);

		String tipoRps = xpath(xmlExtendido, "//IdentificacaoRps/Tipo");
		if (tipoRps.isEmpty()) {
			tipoRps = xpath(xmlExtendido, "//IdentificacaoRps/TipoRPS");
		}
		Element tpRPS = document.createElement("tpRPS");
		tpRPS.setTextContent(tipoRps);
		rps.appendChild(tpRPS);

		String dataEmissao = xpath(xmlExtendido, "//InfRps/DataEmissao");
		if (dataEmissao.isEmpty()) {
			dataEmissao = xpath(xmlExtendido, "//DataEmissaoRPS");
		}
		Element dtEmis = document.createElement("dtEmis");
		dtEmis.setTextContent(dataEmissao);
		rps.appendChild(dtEmis);

		Element natOp = document.createElement("natOp");
		natOp.setTextContent(xpath(xmlExtendido, "//InfRps/NaturezaOperacao"));
		rps.appendChild(natOp);

		Element simplesNac = document.createElement("simplesNac");
		simplesNac.setTextContent(xpath(xmlExtendido, "//InfRps/OptanteSimplesNacional"));
		rps.appendChild(simplesNac);

		Element incentCult = document.createElement("incentCult");
		incentCult.setTextContent(xpath(xmlExtendido, "//InfRps/IncentivadorCultural"));
		rps.appendChild(incentCult);

		String status = xpath(xmlExtendido, "//InfRps/Status");
		if (status.isEmpty()) {
			// Used only when InfRps/Status is missing. SituacaoRPS "C" gives "2", and any other
			// value, including a missing tag, gives "1".
			status = "C".equals(xpath(xmlExtendido, "//SituacaoRPS")) ? "2" : "1";
		}
		Element statusRPS = document.createElement("statusRPS");
		statusRPS.setTextContent(status);
		rps.appendChild(statusRPS);

		Element idERP = document.createElement("idERP");
		idERP.setTextContent(xpath(xmlExtendido, "*//IdERP"));
		rps.appendChild(idERP);

		try {
			// RPSSubst is added only when idERPSubst exists. Its nNFSe child is always left empty,
			// and the imported idERPSubst node follows it.
			Node idERPSubst = XPathAPI.selectSingleNode(xmlExtendido, "*//idERPSubst");

			if (idERPSubst != null) {
				Element rpsSubst = document.createElement("RPSSubst");
				rps.appendChild(rpsSubst);

				Element nNFSe = document.createElement("nNFSe");
				rpsSubst.appendChild(nNFSe);

				rpsSubst.appendChild(document.importNode(idERPSubst, true));
			}

		} catch (TransformerException e) {
			LOGGER.error("Erro ao recuperar a tag 'idERPSubst' do documento extendido padrão G2KA.", e);
		}

		Element item = document.createElement("item");
		rps.appendChild(item);

		Element vlItem = document.createElement("vlItem");
		vlItem.setTextContent(xpath(xmlExtendido, "//ValorTotal"));
		item.appendChild(vlItem);

		Element qtde = document.createElement("qtde");
		qtde.setTextContent(xpath(xmlExtendido, "//Quantidade"));
		item.appendChild(qtde);

		Element vlUnit = document.createElement("vlUnit");
		vlUnit.setTextContent(xpath(xmlExtendido, "//ValorUnitario"));
		item.appendChild(vlUnit);

		Element disServ = document.createElement("disServ");
		disServ.setTextContent(xpath(xmlExtendido, "//DiscriminacaoServico"));
		item.appendChild(disServ);

		Element prestador = document.createElement("prestador");
		rps.appendChild(prestador);

		Element cnpjPrest = document.createElement("cnpjPrest");
		cnpjPrest.setTextContent(xpath(xmlExtendido, "//Prestador/CpfCnpj/Cnpj"));
		prestador.appendChild(cnpjPrest);

		String insMunPrest = xpath(xmlExtendido, "//Prestador/InscricaoMunicipal");
		if (insMunPrest.isEmpty()) {
			insMunPrest = xpath(xmlExtendido, "//InscricaoMunicipalPrestador");
		}
		Element inMunPrest = document.createElement("inMunPrest");
		inMunPrest.setTextContent(insMunPrest);
		prestador.appendChild(inMunPrest);

		Element rSocialPrest = document.createElement("rSocialPrest");
		rSocialPrest.setTextContent(xpath(xmlExtendido, "//RazaoSocialPrestador"));
		prestador.appendChild(rSocialPrest);

		Element nFantasiaPrest = document.createElement("nFantasiaPrest");
		// nFantasiaPrest, cMunPrest and ufPrest are always emitted empty, because no path is read
		// for them.
		prestador.appendChild(nFantasiaPrest);

		Element cMunPrest = document.createElement("cMunPrest");
		prestador.appendChild(cMunPrest);

		Element ufPrest = document.createElement("ufPrest");
		prestador.appendChild(ufPrest);

		Element dddPrest = document.createElement("dddPrest");
		dddPrest.setTextContent(xpath(xmlExtendido, "//DDDPrestador"));
		prestador.appendChild(dddPrest);

		Element telPrest = document.createElement("telPrest");
		telPrest.setTextContent(xpath(xmlExtendido, "//TelefonePrestador"));
		prestador.appendChild(telPrest);

		Element tomador = document.createElement("tomador");
		rps.appendChild(tomador);

		String cnpjTomador = xpath(xmlExtendido, "//Tomador/IdentificacaoTomador/CpfCnpj/Cnpj");
		if (cnpjTomador.isEmpty()) {
			cnpjTomador = xpath(xmlExtendido, "//CPFCNPJTomador");
		}
		Element cnpjTom = document.createElement("cnpjTom");
		cnpjTom.setTextContent(cnpjTomador);
		tomador.appendChild(cnpjTom);

		String razaoSocialTomador = xpath(xmlExtendido, "//Tomador/RazaoSocial");
		if (razaoSocialTomador.isEmpty()) {
			razaoSocialTomador = xpath(xmlExtendido, "//RazaoSocialTomador");
		}
		Element rSocialTom = document.createElement("rSocialTom");
		rSocialTom.setTextContent(razaoSocialTomador);
		tomador.appendChild(rSocialTom);

		Element tpLogrTom = document.createElement("tpLogrTom");
		tpLogrTom.setTextContent(xpath(xmlExtendido, "//TipoLogradouroTomador"));
		tomador.appendChild(tpLogrTom);

		String logradouroTomador = xpath(xmlExtendido, "//Tomador/Endereco/Endereco");
		if (logradouroTomador.isEmpty()) {
			logradouroTomador = xpath(xmlExtendido, "//LogradouroTomador");
		}
		Element endTom = document.createElement("endTom");
		endTom.setTextContent(logradouroTomador);
		tomador.appendChild(endTom);

		String numeroLogradouroTomador = xpath(xmlExtendido, "//Tomador/Endereco/Numero");
		if (numeroLogradouroTomador.isEmpty()) {
			numeroLogradouroTomador = xpath(xmlExtendido, "//NumeroEnderecoTomador");
		}
		Element nTom = document.createElement("nTom");
		nTom.setTextContent(numeroLogradouroTomador);
		tomador.appendChild(nTom);

		String bairroTomador = xpath(xmlExtendido, "//Tomador/Endereco/Bairro");
		if (bairroTomador.isEmpty()) {
			bairroTomador = xpath(xmlExtendido, "//BairroTomador");
		}
		Element bTom = document.createElement("bTom");
		bTom.setTextContent(bairroTomador);
		tomador.appendChild(bTom);

		Element tpBTom = document.createElement("tpBTom");
		tpBTom.setTextContent(xpath(xmlExtendido, "//TipoBairroTomador"));
		tomador.appendChild(tpBTom);

		String codCidadeTomador = xpath(xmlExtendido, "//Tomador/Endereco/Cidade");
		if (codCidadeTomador.isEmpty()) {
			codCidadeTomador = xpath(xmlExtendido, "//Tomador/Endereco/CodigoMunicipio");
		}
		// Only the flat CidadeTomador value goes through the SIAFI to IBGE conversion. The nested
		// paths are used as they are. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException, which escapes this method.
		if (codCidadeTomador.isEmpty()) {
			codCidadeTomador = xpath(xmlExtendido, "//CidadeTomador");
			// Converte o codigo SIAFI da cidade para o codigo IBGE.
			if (!codCidadeTomador.isEmpty()) {
				codCidadeTomador = String.valueOf(Util.deParaCodigoCidades(Integer.valueOf(codCidadeTomador), "SIAFI", "IBGE"));
			}
		}
		Element cMunTom = document.createElement("cMunTom");
		cMunTom.setTextContent(codCidadeTomador);
		tomador.appendChild(cMunTom);

		Element dMunTom = document.createElement("dMunTom");
		dMunTom.setTextContent(xpath(xmlExtendido, "//CidadeTomadorDescricao"));
		tomador.appendChild(dMunTom);

		Element ufTom = document.createElement("ufTom");
		// ufTom is appended before its text is set. Because the DOM node is live, the text set
		// afterwards still appears in the output.
		tomador.appendChild(ufTom);

		String ufTomador = xpath(xmlExtendido, "//Tomador/Endereco/Uf");
		if (ufTomador.isEmpty()) {
			ufTomador = xpath(xmlExtendido, "//Tomador/Endereco/Estado");
		}
		ufTom.setTextContent(ufTomador);

		String cepTomador = xpath(xmlExtendido, "//Tomador/Endereco/Cep");
		if (cepTomador.isEmpty()) {
			cepTomador = xpath(xmlExtendido, "//CEPTomador");

		}
		Element cepTom = document.createElement("cepTom");
		cepTom.setTextContent(cepTomador);
		tomador.appendChild(cepTom);

		String telefoneTomador = xpath(xmlExtendido, "//Tomador/Contato/Telefone");
		if (telefoneTomador.isEmpty()) {
			telefoneTomador = xpath(xmlExtendido, "//TelefoneTomador");
		}
		Element telTom = document.createElement("telTom");
		telTom.setTextContent(telefoneTomador);
		tomador.appendChild(telTom);

		String emailTomador = xpath(xmlExtendido, "//Tomador/Contato/Email");
		if (emailTomador.isEmpty()) {
			emailTomador = xpath(xmlExtendido, "//EmailTomador");
		}
		Element emailTom = document.createElement("emailTom");
		emailTom.setTextContent(emailTomador);
		tomador.appendChild(emailTom);

		Element servico = document.createElement("servico");
		rps.appendChild(servico);

		Element vlServicos = document.createElement("vlServicos");
		vlServicos.setTextContent(xpath(xmlExtendido, "//Valores/ValorServicos"));
		servico.appendChild(vlServicos);

		Element issRet = document.createElement("issRet");
		issRet.setTextContent(xpath(xmlExtendido, "//Valores/IssRetido"));
		servico.appendChild(issRet);

		Element vlISS = document.createElement("vlISS");
		vlISS.setTextContent(xpath(xmlExtendido, "//Valores/ValorIss"));
		servico.appendChild(vlISS);

		Element baseCalculo = document.createElement("baseCalculo");
		baseCalculo.setTextContent(xpath(xmlExtendido, "//Valores/BaseCalculo"));
		servico.appendChild(baseCalculo);

		Element vliquiNFSe = document.createElement("vliquiNFSe");
		vliquiNFSe.setTextContent(xpath(xmlExtendido, "//Valores/ValorLiquidoNfse"));
		servico.appendChild(vliquiNFSe);

		String itemListaServico = xpath(xmlExtendido, "//Servico/ItemListaServico");
		if (itemListaServico.isEmpty()) {
			itemListaServico = xpath(xmlExtendido, "//Servico/CodigoAtividade");
		}
		Element itemListaServ = document.createElement("itemListaServ");
		itemListaServ.setTextContent(itemListaServico);
		servico.appendChild(itemListaServ);

		Element cTributMun = document.createElement("cTributMun");
		cTributMun.setTextContent(xpath(xmlExtendido, "//Servico/CodigoTributacaoMunicipio"));
		servico.appendChild(cTributMun);

		String codMunicipioPrestacao = xpath(xmlExtendido, "//Servico/CodigoMunicipio");
		if (codMunicipioPrestacao.isEmpty()) {
			codMunicipioPrestacao = xpath(xmlExtendido, "//MunicipioPrestacao");
		}
		Element cMunServ = document.createElement("cMunServ");
		cMunServ.setTextContent(codMunicipioPrestacao);
		servico.appendChild(cMunServ);

		String aliquota = xpath(xmlExtendido, "//Valores/Aliquota");
		if (aliquota.isEmpty()) {
			aliquota = xpath(xmlExtendido, "//AliquotaAtividade");
		}
		Element alISS = document.createElement("alISS");
		alISS.setTextContent(aliquota);
		servico.appendChild(alISS);

		Element oper = document.createElement("oper");
		oper.setTextContent(xpath(xmlExtendido, "//Operacao"));
		servico.appendChild(oper);

		Element descricao = document.createElement("descricao");
		rps.appendChild(descricao);

		String discriminacao = xpath(xmlExtendido, "//Servico/Discriminacao");
		if (discriminacao.isEmpty()) {
			discriminacao = xpath(xmlExtendido, "//DescricaoRPS");
		}
		Element desRPS = document.createElement("desRPS");
		desRPS.setTextContent(discriminacao);
		descricao.appendChild(desRPS);

		return rps;
	}

	/**
	 * Removes direct children whose text content is empty and that have no child nodes, so empty
	 * leaves such as cStat or urlImpressao disappear. The children are copied into a list first,
	 * because the live NodeList would shift and skip nodes as they are removed.
	 */
	private void parseNodeIsEmpty(Element parentElement) {

		NodeList nodeList = parentElement.getChildNodes();

		ArrayList<Node> arraylistNodes = new ArrayList<Node>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			arraylistNodes.add(nodeList.item(i));
		}

		for (Node node : arraylistNodes) {
			if (node != null && node.getTextContent().isEmpty() && !node.hasChildNodes()) {
				parentElement.removeChild(node);
			}
		}
	}

	/**
	 * The mapping is 100 for authorized, 101 for cancelled, 105 for received or in lote, and 999
	 * for offline-received, generation error or rejected. Any other status is logged and returns
	 * null. A null status returns null without logging.
	 */
	private String convertStatusToNeoGrid(DocumentoStatus status) {

		if (status == null) {
			return null;
		}
		// Documents with a null status never reach this switch. retornar relies on the null return
		// for an empty cStat.
		switch (status) {
			case AUTORIZADA:
			case AUTORIZADA_OFF_LINE:
				return "100";
			case CANCELADO:
			case CANCELADO_OFFLINE:
				return "101";
			case RECEBIDA:
			case EM_LOTE:
				return "105";
			case RECEBIDA_OFF_LINE:
			case ERRO_GERACAO:
			case REJEITADA:
				return "999";
			default:
				LOGGER.error("Não foi possível converter o status G2KA para o Status NeoGrid");
				return null;
		}
	}

	/**
	 * Returns the text of the first node that matches, in document order, concatenating all
	 * descendant text. A missing node or a failed expression both give "", which lets callers
	 * chain fallbacks with isEmpty and never see null.
	 */
	private String xpath(Document xmlExtendido, String xpath) {

		try {
			Node node = XPathAPI.selectSingleNode(xmlExtendido, xpath);
			if (node == null) {
				return "";
			} else {
				return node.getTextContent();
			}
		} catch (TransformerException e) {
			LOGGER.info("Expressão xpath não encontrada: " + xpath, e);
			return "";
		}
	}

	/**
	 * A null status counts as not authorized, so such documents still get the municipal
	 * error-message handling.
	 */
	private boolean isDocumentoAutorizado(DocumentoStatus status) {

		return status == DocumentoStatus.AUTORIZADA || status == DocumentoStatus.AUTORIZADA_OFF_LINE;
	}

	public Boolean getIsOffline() {
		return isOffline;
	}

	/**
	 * This has to be called before retornar runs. Together with setDadosDistribuicaoOffLine, it
	 * selects the offline path for xMotivo and for the RPS content.
	 */
	public void setIsOffline(Boolean isOffline) {
		this.isOffline = isOffline;
	}

	public DadosDistribuicao getDadosDistribuicaoOffLine() {
		return dadosDistribuicaoOffLine;
	}

	public void setDadosDistribuicaoOffLine(DadosDistribuicao dadosDistribuicao) {
		this.dadosDistribuicaoOffLine = dadosDistribuicao;
	}
}
