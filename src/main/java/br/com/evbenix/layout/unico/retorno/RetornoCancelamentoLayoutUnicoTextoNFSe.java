/*
 * Builds the pipe-delimited text return for an NFS-e cancellation and hands it to the integration
 * layer. retornar reads the Cancelamento held by the superclass and writes one KEY|value line per
 * field in a fixed order. It fills the three value placeholders from the NFS-e XML through
 * EmailProcessNFSeImpl, then sends the text with the emitter parameters, key, number and serie. An
 * optional field that is absent is written as its key with an empty value.
 */
package br.com.evbenix.layout.unico.retorno;

import com.g2ka.nfse.email.EmailProcessNFSeImpl;
import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.integration.IntegrationFactory;
import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.retorno.RetornoCancelamento;
import com.g2ka.sped.retorno.RetornoTextoUtil;
import com.g2ka.sped.util.ERPUtil;
import com.g2ka.sped.util.StringUtil;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class RetornoCancelamentoLayoutUnicoTextoNFSe extends RetornoCancelamento {

    private static Logger log = Logger.getLogger(RetornoCancelamentoLayoutUnicoTextoNFSe.class);

    public RetornoCancelamentoLayoutUnicoTextoNFSe(final Cancelamento<IDocumento> cancelamento) {
        super(cancelamento);
    }

    @Override
    public void retornar() {
        Cancelamento<?> cancelamento = getCancelamento();

        StringBuilder fileContents = new StringBuilder();

        // Keys follow the same order as the document return, so both share one layout; here the
        // send and receipt fields stay empty.
        fileContents.append("NUMERORPS|");
        fileContents.append(cancelamento.getDocumento().getNumeroDocumento());
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("SERIERPS|");
        fileContents.append(getSerie(cancelamento.getDocumento()));
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CHAVERPS|");
        fileContents.append(cancelamento.getDocumento().getChave());
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("NUMERONFSE|");
        // The cancelled document must be an NFSe, since it is cast here and again for the key and
        // the XML.
        fileContents.append(((NFSe) cancelamento.getDocumento()).getNumeroNFSe());
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CHAVENFSE|");
        fileContents.append(((NFSe) cancelamento.getDocumento()).getChaveNFSe());
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CNPJ|");
        if (cancelamento.getEmitente() != null) {
            String cnpj = cancelamento.getEmitente().getCnpj().toString();

            // Left-pads from an 11-zero string to 14 characters, so the value must be 3 to 14
            // characters long; a 13-character CNPJ gets one zero.
            cnpj = ("00000000000").substring(0, 14 - cnpj.length()) + cnpj;

            fileContents.append(cnpj);
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("INSCRICAOMUNICIPAL|");
        fileContents.append(cancelamento.getEmitente().getInscricaoEstadual());
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CODIGOMUNICIPIOIBGE|");
        if (cancelamento.getEmitente().getCodigoMunicipio() != null) {
            fileContents.append(cancelamento.getEmitente().getCodigoMunicipio());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CODIGOSTATUSPREFEITURA|");
        if (cancelamento.getStatusSefaz() != null) {
            fileContents.append(cancelamento.getStatusSefaz());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("CODIGOSTATUS|");
        if (cancelamento.getDocumento() != null && cancelamento.getDocumento().getStatus() != null) {
            fileContents.append(cancelamento.getDocumento().getStatus().getCode());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("DESCRICAOSTATUS|");
        if (cancelamento.getDocumento() != null && cancelamento.getDocumento().getStatus() != null && cancelamento.getDocumento().getStatus().name() != null) {
            fileContents.append(cancelamento.getDocumento().getStatus().name());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("MOTIVO|");
        if (cancelamento.getMotivo() != null) {
            fileContents.append(cancelamento.getMotivo());
        }
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("TIPOAMBIENTE|");
        fileContents.append(cancelamento.getTipoAmbiente());
        RetornoTextoUtil.novaLinha(fileContents);

        fileContents.append("AMBIENTE|");
        // Ambiente 1 is written as PRODUÇÃO and every other value as HOMOLOGAÇÃO.
        fileContents.append((cancelamento.getTipoAmbiente() == 1) ? "PRODUÇÃO" : "HOMOLOGAÇÃO");
        RetornoTextoUtil.novaLinha(fileContents);

        // ENVIO
        fileContents.append("DATAHORAENVIO|");
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("PROTOCOLOENVIO|");
        RetornoTextoUtil.novaLinha(fileContents);

        // RECEBIMENTO
        fileContents.append("DATAHORARECEBIMENTO|");
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("PROTOCOLORECEBIMENTO|");
        RetornoTextoUtil.novaLinha(fileContents);

        // CANCELAMENTO
        fileContents.append("DATAHORACANCELAMENTO|");
        // The cancellation timestamp comes from the receipt date of the Cancelamento, formatted by
        // ERPUtil.
        if (cancelamento.getDataRecebimento() != null) {
            fileContents.append(ERPUtil.formatDate(cancelamento.getDataRecebimento()));
        }
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("PROTOCOLOCANCELAMENTO|");
        if (cancelamento.getProtocolo() != null) {
            fileContents.append(cancelamento.getProtocolo());
        }

        RetornoTextoUtil.novaLinha(fileContents);
        // Placeholders in braces are replaced by processContent using the NFS-e XML; the last
        // line, VALORISS, has no trailing newline.
        fileContents.append("VALORNFSE|{VALOR_TOTAL_SERVICOS}");
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("VALORDEDUCOES|{VALOR_DEDUCOES}");
        RetornoTextoUtil.novaLinha(fileContents);
        fileContents.append("VALORISS|{VALOR_ISS}");

        String texto = fileContents.toString();
        try {
            // The stored XML bytes are decoded with the platform default charset before parsing.
            Document doc = StringUtil.StringToXmlDocument(new String(((NFSe) cancelamento.getDocumento()).getXmlDadosNFSe()));

            EmailProcessNFSeImpl process = new EmailProcessNFSeImpl();
            process.setFormatarValores(false);

            texto = process.processContent(fileContents.toString(), doc, cancelamento.getEmitente());
        } catch (TransformerException e) {
            log.error("Não foi possivel converter as variaveis de retorno.");
            log.error(e);
        }

        try {
            // Envia o retorno de cancelamento
            String numero = String.valueOf(cancelamento.getDocumento().getNumeroDocumento());
            String serie = cancelamento.getDocumento().getSerie();

            // Leading zeros are stripped from the serie before sending: '001' becomes '1', and
            // '000' becomes the empty string, where the loop stops.
            while (serie.startsWith("0")) {
                serie = serie.substring(1);
            }

            // Arguments go as text, emitter parameters, cancellation key, number, serie, text
            // extension and queue.
            IntegrationFactory.getFactory().sendCancelamentoReturnNFSe(texto, cancelamento.getEmitente().getParametro(),
                    cancelamento.getChave(), numero, serie, IntegrationFactory.EXTENSAO_TEXTO, cancelamento.getFila());

        } catch (Exception e) {
            // Any exception while sending, including one from a null serie above, is caught and
            // logged with this message, so this step never throws out of retornar.
            log.error("Não foi possível efetuar retorno de solicitação de cancelamento por arquivo, porque os dados informados no cancelamento não permitem sua localização!", e);
        }
    }

}
