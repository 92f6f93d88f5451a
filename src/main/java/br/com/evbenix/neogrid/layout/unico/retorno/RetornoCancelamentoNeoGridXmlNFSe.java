/*
 * Builds the NeoGrid XML return message for an NFSe cancellation and hands it to the integration
 * layer. retornar assembles a DOM whose root holds a NeoGrid section and a prefeitura section. The
 * NeoGrid section holds the request data, built by createNeoGridCanc, and a retNeoGridCancNFSe
 * status block. The prefeitura section holds re-parsed copies of the stored request and response
 * XML. The stored request is parsed once up front and shared with createNeoGridCanc, which reads
 * the cancellation reason through xpath. Failures while reading embedded XML are logged and leave
 * the related element empty instead of stopping the message.
 */
package br.com.evbenix.neogrid.layout.unico.retorno;

import com.g2ka.commons.formatter.CNPJFormatter;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.integration.IntegrationFactory;
import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.model.Emitente;
import com.g2ka.sped.model.status.CancelamentoStatus;
import com.g2ka.sped.monitor.fila.FilaScanner;
import com.g2ka.sped.retorno.RetornoCancelamento;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RetornoCancelamentoNeoGridXmlNFSe extends RetornoCancelamento {

	/**
	 * Written to both versao attributes, then replaced when the NFSe extended document has a
	 * VersaoXML element.
	 */
	private static final String DEFAULT_NEOGRID_XML_VERSION = "2.01";

	private static Logger LOGGER = Logger.getLogger(RetornoCancelamentoNeoGridXmlNFSe.class);

	public RetornoCancelamentoNeoGridXmlNFSe(Cancelamento cancelamento) {
		super(cancelamento);
	}

	/**
	 * A ParserConfigurationException from building the output document is caught at the end,
	 * logged, and then nothing is sent.
	 */
	public void retornar() {
		Cancelamento<NFSe> cancelamento = getCancelamento();
		NFSe documento = cancelamento.getDocumento();
		Emitente emitente = cancelamento.getEmitente();

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document docRetorno = docBuilder.newDocument();

			// Tag root
			Element elRoot = docRetorno.createElement("procNeoGridCancNFSe");
			// The default is set first so the attribute exists even when the VersaoXML lookup
			// below fails.
			elRoot.setAttribute("versao", DEFAULT_NEOGRID_XML_VERSION);
			elRoot.setAttribute("tpMsg", "retCancNFSe");
			docRetorno.appendChild(elRoot);

			// Abre a tag neogrid
			Element elNeoGrid = docRetorno.createElement("NeoGrid");
			elRoot.appendChild(elNeoGrid);

			// Abre a tag NeoGridCanc
			Element elNeoGridCancNFSe = docRetorno.createElement("NeoGridCancNFSe");
			elNeoGridCancNFSe.setAttribute("versao", DEFAULT_NEOGRID_XML_VERSION);
			elNeoGrid.appendChild(elNeoGridCancNFSe);

			// recuperando xml do evento (pedido de cancelamento)
			Document xmlExtendido = null;
			// These bytes are used twice: parsed as-is here for the reason lookup, and later
			// re-parsed after unescaping for embedding. Null or empty bytes leave xmlExtendido
			// null, so createNeoGridCanc writes its fixed reason text.
			byte[] xmlEnvioCancelamentoExtendido = cancelamento.getXmlEnvioExtendido();
            try {
    			if (xmlEnvioCancelamentoExtendido != null && xmlEnvioCancelamentoExtendido.length > 0) {
					xmlExtendido = newDocumentBuilderFactory()
							.newDocumentBuilder()
							.parse(new ByteArrayInputStream(xmlEnvioCancelamentoExtendido));
                }
            } catch (Exception e) {
				LOGGER.error("Erro ao recuperar documento extendido do cancelamento padrão G2KA.", e);
            }
			
			try {
				// With the document as context, "*" picks the root element and "//VersaoXML" its
				// descendants, so the first VersaoXML below the root wins. Any exception is logged
				// and the default version stays on both attributes.
				Node nodeVersao = XPathAPI.selectSingleNode(documento.getDocumentoExtendido(), "*//VersaoXML");
				if (nodeVersao != null) {
					elRoot.setAttribute("versao", nodeVersao.getTextContent());
					elNeoGridCancNFSe.setAttribute("versao", nodeVersao.getTextContent());
				}
			} catch (Exception e) {
				LOGGER.error("Erro ao recuperar a tag 'VersaoXML' do documento extendido padrão G2KA.", e);
			}
			
			// Abre a tag NeoGridcanc
			Node rps = createNeoGridCanc(docRetorno, xmlExtendido, cancelamento, documento, emitente);
			if (rps != null) {
				elNeoGridCancNFSe.appendChild(rps);
			}

			// Abre a tag retNeoGridCanc
			Element retNeoGridCancNFSe = docRetorno.createElement("retNeoGridCancNFSe");
			// This is a sibling of NeoGridCancNFSe under NeoGrid, so the request echo and the
			// status block sit side by side.
			elNeoGrid.appendChild(retNeoGridCancNFSe);

			/*
			 * Copia informações existentes no documento de autorização (NFSE)
			 */

			// Adiciona a tag nNFSe
			Element nNFSe = docRetorno.createElement("nNFSe");
			nNFSe.setTextContent(String.valueOf(documento.getNumeroNFSe()));
			retNeoGridCancNFSe.appendChild(nNFSe);

			// Adiciona a tag cnpjPrest
			Element elCnpjPrest = docRetorno.createElement("cnpjPrest");
			elCnpjPrest.setTextContent(CNPJFormatter.formatCNPJ(emitente.getCnpj()));
			retNeoGridCancNFSe.appendChild(elCnpjPrest);

			// Adiciona a tag inMunPrest
			Element elinMunPrest = docRetorno.createElement("inMunPrest");
			elinMunPrest.setTextContent(emitente.getInscricaoEstadual());
			retNeoGridCancNFSe.appendChild(elinMunPrest);

			// Adiciona a tag cMunPrest
			Element elcMunPrest = docRetorno.createElement("cMunPrest");
			elcMunPrest.setTextContent(String.valueOf(emitente.getCodigoMunicipio()));
			retNeoGridCancNFSe.appendChild(elcMunPrest);

			/*
			 * Adiciona informações complementares ao retorno neogrid
			 */

			// Adiciona a tag cStat -- 999 por padrão, 101 quando o cancelamento foi autorizado
			Element elcStat = docRetorno.createElement("cStat");
			elcStat.setTextContent("999");
			// equals is called on the status itself, so the cancellation must have a status set.
			if (cancelamento.getStatus().equals(CancelamentoStatus.CANCELAMENTO_AUTORIZADO)) {
				elcStat.setTextContent("101");
			}
			retNeoGridCancNFSe.appendChild(elcStat);

			// Adiciona a tag xMotivo
			Element elxMotivo = docRetorno.createElement("xMotivo");
			// A null reason still appends an empty xMotivo, so the element is always present.
			if (cancelamento.getMotivo() != null) {
				elxMotivo.setTextContent(cancelamento.getMotivo());
			}
			retNeoGridCancNFSe.appendChild(elxMotivo);

			// Adiciona a prefeitura
			Element prefeitura = docRetorno.createElement("prefeitura");
			// prefeitura hangs directly under the root, next to NeoGrid, not inside it.
			elRoot.appendChild(prefeitura);

			Element cancNFSe = docRetorno.createElement("cancNFSe");
			prefeitura.appendChild(cancNFSe);

			// Adiciona o xml do pedido de cancelamento
			if (xmlEnvioCancelamentoExtendido != null && xmlEnvioCancelamentoExtendido.length > 0) {
				String sXml = new String(xmlEnvioCancelamentoExtendido);
				// Turns escaped markup back into real tags so it parses as elements, e.g.
				// "&lt;a&gt;x&lt;/a&gt;" becomes "<a>x</a>". Only these two entities are replaced,
				// and text that is already unescaped passes through unchanged. Decoding and
				// re-encoding both use the platform default charset.
				sXml = sXml.replace("&gt;", ">").replace("&lt;", "<");
				try {
					Document xml = newDocumentBuilderFactory().newDocumentBuilder()
							.parse(new ByteArrayInputStream(sXml.getBytes()));
					if (xml != null) {
						// importNode with deep set to true copies the parsed root and all its
						// descendants into docRetorno, because a node owned by another Document
						// cannot be appended directly. A parse failure is logged and leaves
						// cancNFSe empty.
						cancNFSe.appendChild(docRetorno.importNode(xml.getDocumentElement(), true));
					}
				} catch (Exception e) {
					LOGGER.error("Erro ao recuperar xml da NFSe", e);
				}
			}

			Element retCancNFSe = docRetorno.createElement("retCancNFSe");
			prefeitura.appendChild(retCancNFSe);

			// Adiciona o xml de retorno da nfse
			byte[] xmlRetorno = cancelamento.getXmlRetorno();
			// The authority response gets the same unescape, parse and import treatment. On
			// failure retCancNFSe stays empty.
			if (xmlRetorno != null && xmlRetorno.length > 0) {
				String sXml = new String(xmlRetorno);
				sXml = sXml.replace("&gt;", ">").replace("&lt;", "<");
				try {
					Document xml = newDocumentBuilderFactory().newDocumentBuilder()
							.parse(new ByteArrayInputStream(sXml.getBytes()));
					if (xml != null) {
						retCancNFSe.appendChild(docRetorno.importNode(xml.getDocumentElement(), true));
					}
				} catch (Exception e) {
					LOGGER.error("Erro ao recuperar xml de retorno do cancelamento", e);
				}
			}

			// Envia o documento de retorno
			IntegrationFactory.getFactory().sendCancelamentoReturnNFSe(FilaScanner.extractDocument(docRetorno),
					cancelamento.getEmitente().getParametro(), cancelamento.getChave(),
					String.valueOf(documento.getNumeroNFSe()), documento.getSerie(), IntegrationFactory.EXTENSAO_XML,
					cancelamento.getFila());

		} catch (ParserConfigurationException e) {
			LOGGER.error(e, e.getCause());
		}

	}

	// Fábrica de parser que não resolve entidades externas nos XMLs recebidos
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		// The three features turn off external general entities, external parameter entities and
		// external DTD loading. Each one goes through setFeature, so a parser that lacks one still
		// yields a factory.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory;
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			// An unsupported feature is logged at info level and skipped. The remaining settings
			// still apply.
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			LOGGER.info("Recurso do parser nao suportado: " + feature, e);
		}
	}

	/**
	 * Builds the canc element inside the given output document; nodes must come from that same
	 * document to be appended there. Its first four fields match those in retNeoGridCancNFSe, and
	 * it adds the verification code and the reason.
	 */
	private Node createNeoGridCanc(Document document, Document xmlExtendido, Cancelamento<NFSe> cancelamento, NFSe documento, Emitente emitente) {
		Element canc = document.createElement("canc");

		Element nNFSe = document.createElement("nNFSe");
		nNFSe.setTextContent(String.valueOf(documento.getNumeroNFSe()));
		canc.appendChild(nNFSe);

		Element cnpjPrest = document.createElement("cnpjPrest");
		cnpjPrest.setTextContent(CNPJFormatter.formatCNPJ(emitente.getCnpj()));
		canc.appendChild(cnpjPrest);

		Element inMunPrest = document.createElement("inMunPrest");
		inMunPrest.setTextContent(emitente.getInscricaoEstadual());
		canc.appendChild(inMunPrest);

		Element cMunPrest = document.createElement("cMunPrest");
		cMunPrest.setTextContent(String.valueOf(emitente.getCodigoMunicipio()));
		canc.appendChild(cMunPrest);

		Element cVerificaNFSe = document.createElement("cVerificaNFSe");
		// The verification code is taken from the NFSe's protocoloRecebimento.
		cVerificaNFSe.setTextContent(documento.getProtocoloRecebimento());
		canc.appendChild(cVerificaNFSe);

		Element xMotivoCanc = document.createElement("xMotivoCanc");
		// With a parsed request, the reason is the text of the first MotivoCancelamento, or ""
		// when that tag is missing. Only when the request was absent or failed to parse does the
		// fixed message appear.
		xMotivoCanc.setTextContent(xmlExtendido != null ? this.xpath(xmlExtendido, "//MotivoCancelamento") : "Motivo do cancelamento nao informado!");
		canc.appendChild(xMotivoCanc);

		return canc;
	}

	private String xpath(Document xmlExtendido, String xpath) {
		try {
			// Returns the text of the first match, including any descendant text. Both no match
			// and a TransformerException give "", so the caller never has to check for null.
			Node node = XPathAPI.selectSingleNode(xmlExtendido, xpath);
			if (node == null) {
				return "";
			}
			return node.getTextContent();
		} catch (TransformerException e) {
			LOGGER.info("Expressão xpath não encontrada: " + xpath, e);
			return "";
		}
	}

}
