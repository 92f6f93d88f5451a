/*
 * Builds the pipe-delimited text return for a processed NFS-e document and sends it through the
 * integration layer. The constructor gives the superclass the document, EnNFSeDocumentType.ALL and
 * the sendEmail flag. retornar writes KEY|value lines in the same order as the cancellation
 * return, filling the send and receipt data and leaving the cancellation fields empty. It then
 * substitutes the value placeholders from the stored NFS-e XML and sends the result.
 */
package br.com.evbenix.layout.unico.retorno;

import com.g2ka.nfse.email.EmailProcessNFSeImpl;
import com.g2ka.nfse.input.text.EnNFSeDocumentType;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.integration.IntegrationFactory;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.retorno.RetornoDocumento;
import com.g2ka.sped.retorno.RetornoTextoUtil;
import com.g2ka.sped.util.ERPUtil;
import com.g2ka.sped.util.StringUtil;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class RetornoDocumentoLayoutUnicoTextoNFSe extends RetornoDocumento {

    private static Logger log = Logger.getLogger(RetornoDocumentoLayoutUnicoTextoNFSe.class);

    public RetornoDocumentoLayoutUnicoTextoNFSe(IDocumento documento, boolean sendEmail) {
        super(documento, EnNFSeDocumentType.ALL, sendEmail);
    }

    @Override
    protected void retornar() {
        StringBuilder fileContents = new StringBuilder();
        IDocumento documento = getDocumento();

        fileContents.append("NUMERORPS|");
        fileContents.append(documento.getNumeroDocumento());
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("SERIERPS|");
        fileContents.append(getSerie(documento));
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CHAVERPS|");
        fileContents.append(documento.getChave());
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("NUMERONFSE|");
        // Unlike the cancellation return, the NFS-e number and key are null-checked, and an absent
        // one leaves the value empty.
        if (((NFSe) documento).getNumeroNFSe() != null) {
            fileContents.append(((NFSe) documento).getNumeroNFSe());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CHAVENFSE|");
        if (((NFSe) documento).getChaveNFSe() != null) {
            fileContents.append(((NFSe) documento).getChaveNFSe());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CNPJ|");
        if (documento.getEmitente() != null) {
            String cnpj = documento.getEmitente().getCnpj().toString();

            // Same left-pad to 14 characters as the cancellation return: a 12-character value gets
            // two zeros, and the value must be 3 to 14 characters long.
            cnpj = ("00000000000").substring(0, 14 - cnpj.length()) + cnpj;
            fileContents.append(cnpj);
        }

        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("INSCRICAOMUNICIPAL|");
        fileContents.append(documento.getEmitente().getInscricaoEstadual());
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CODIGOMUNICIPIOIBGE|");
        if (documento.getEmitente().getCodigoMunicipio() != null) {
            fileContents.append(documento.getEmitente().getCodigoMunicipio());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CODIGOSTATUSPREFEITURA|");
        if (documento.getStatusSefaz() != null) {
            fileContents.append(documento.getStatusSefaz());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CODIGOSTATUS|");
        if (documento.getStatus() != null) {
            fileContents.append(documento.getStatus().getCode());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("DESCRICAOSTATUS|");
        if (documento.getStatus() != null) {
            fileContents.append(documento.getStatus().name());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("MOTIVO|");
        if (documento.getMotivo() != null) {
            fileContents.append(documento.getMotivo());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("TIPOAMBIENTE|");
        // Both ambiente lines are empty when the ambiente is null; 1 maps to PRODUÇÃO and any
        // other value to HOMOLOGAÇÃO.
        if (documento.getAmbiente() != null) {
            fileContents.append(documento.getAmbiente().toString());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("AMBIENTE|");
        if (documento.getAmbiente() != null) {
            fileContents.append((documento.getAmbiente() == 1) ? "PRODUÇÃO" : "HOMOLOGAÇÃO");
        }
        RetornoTextoUtil.novaLinha(fileContents);

        // ENVIO
        fileContents.append("DATAHORAENVIO|");
        // DATAHORAENVIO is taken from the emission date; both dates go through ERPUtil.formatDate.
        if (documento.getDataEmissao() != null) {
            fileContents.append(ERPUtil.formatDate(documento.getDataEmissao()));
        }
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("PROTOCOLOENVIO|");
        if (documento.getProtocoloEnvio() != null) {
            fileContents.append(documento.getProtocoloEnvio());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        // RECEBIMENTO
        fileContents.append("DATAHORARECEBIMENTO|");
        if (documento.getDataRecebimento() != null) {
            fileContents.append(ERPUtil.formatDate(documento.getDataRecebimento()));
        }
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("PROTOCOLORECEBIMENTO|");
        if (documento.getProtocoloRecebimento() != null) {
            fileContents.append(documento.getProtocoloRecebimento());
        }

        RetornoTextoUtil.novaLinha(fileContents);
        // Cancellation fields are written as keys with no value, so every line of the shared
        // layout is present.
        fileContents.append("DATAHORACANCELAMENTO|");
        
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("PROTOCOLOCANCELAMENTO|");
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("VALORNFSE|{VALOR_TOTAL_SERVICOS}");
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("VALORDEDUCOES|{VALOR_DEDUCOES}");
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("VALORISS|{VALOR_ISS}");

        String texto = fileContents.toString();
        try {
            byte[] xml = ((NFSe) documento).getXmlDadosNFSe();
            
            // Substitution runs only when XML bytes exist; with null or empty XML the placeholders
            // are sent literally, e.g. 'VALORISS|{VALOR_ISS}'.
            if(xml!=null && xml.length>0) {
                // The bytes are decoded with the platform default charset.
                Document doc = StringUtil.StringToXmlDocument(new String(xml));
                
                EmailProcessNFSeImpl process = new EmailProcessNFSeImpl();
                process.setFormatarValores(false);
    
                texto = process.processContent(fileContents.toString(), doc, documento.getEmitente());
            }
        } catch (TransformerException e) {
            log.error("Não foi possivel converter as variaveis de retorno.");
            log.error(e);
        }

        // Unlike the cancellation return, the send has no catch, so an exception here reaches the
        // caller; the serie goes unstripped, and the order is serie, number, key.
        IntegrationFactory.getFactory().sendDocumentoReturnNFSe(texto, documento.getEmitente().getParametro(),
                documento.getSerie(), String.valueOf(documento.getNumeroDocumento()),
                documento.getChave(), IntegrationFactory.EXTENSAO_TEXTO, documento.getFila());
    }

}
