// Stand-in for the host platform (com.g2ka), which is not to be had: a short example that plays the
// host's part, so that the plug-in can be started. It lies in the host's retorno package, as the
// host does, to run the protected retornar() of the document returns.
package com.g2ka.sped.retorno;

import br.com.evbenix.layout.unico.command.LayoutUnicoCommand;
import br.com.evbenix.layout.unico.retorno.RetornoCancelamentoLayoutUnicoTextoNFSe;
import br.com.evbenix.layout.unico.retorno.RetornoDocumentoLayoutUnicoTextoNFSe;
import br.com.evbenix.neogrid.layout.unico.retorno.RetornoCancelamentoNeoGridXmlNFSe;
import br.com.evbenix.neogrid.layout.unico.retorno.RetornoDocumentoNeoGridXmlNFSe;

import com.g2ka.nfse.model.NFSe;
import com.g2ka.sped.dao.AbstractDAOFactory;
import com.g2ka.sped.input.typefactory.DadosDistribuicao;
import com.g2ka.sped.input.typefactory.TipoDadoDistribuicao;
import com.g2ka.sped.model.Cancelamento;
import com.g2ka.sped.model.Emitente;
import com.g2ka.sped.model.IDocumento;
import com.g2ka.sped.model.Lote;
import com.g2ka.sped.model.Fila;
import com.g2ka.sped.monitor.fila.FilaScanner;
import com.g2ka.sped.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;

/**
 * fila &lt;file&gt; &lt;queue folder&gt;: the file arrives in the queue and is handed to LayoutUnicoCommand.
 * retorno &lt;class&gt; &lt;file.properties&gt; [key=value ...]: fills a document (and a cancellation) and runs
 * that return class.
 */
public class ExemploHost {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        if (args.length >= 3 && "fila".equals(args[0])) {
            fila(new File(args[1]), new File(args[2]));
        } else if (args.length >= 3 && "retorno".equals(args[0])) {
            retorno(args);
        } else {
            System.out.println("Uso: fila <arquivo> <pasta da fila> | retorno <classe> <arquivo.properties> [chave=valor ...]");
        }
    }

    private static void fila(File arquivo, File pasta) throws Exception {
        pasta.mkdirs();
        File chegada = new File(pasta, arquivo.getName());
        Files.copy(arquivo.toPath(), chegada.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String conteudo = ler(chegada);
        LayoutUnicoCommand command = new LayoutUnicoCommand();

        FilaScanner scanner = command.getScanner(chegada.getName(), conteudo, new Fila(pasta.getPath()));
        if (scanner == null) {
            System.out.println(chegada.getName() + ": não é um arquivo de layout único");
            System.out.println("TypeFactory: " + command.getTypeFactory(chegada.getName(), conteudo));
            return;
        }
        System.out.println("Scanner: " + scanner.getClass().getSimpleName() + ", " + scanner.getArquivos().size() + " arquivo(s)");
        for (File file : scanner.getArquivos()) {
            String texto = ler(file);
            System.out.println("== " + file.getName() + " | TypeFactory: " + command.getTypeFactory(file.getName(), texto));
            System.out.print(texto);
        }
    }

    private static void retorno(String[] args) throws Exception {
        File propriedades = new File(args[2]);
        Properties p = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(propriedades), StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        for (int i = 3; i < args.length; i++) {
            String[] par = args[i].split("=", 2);
            p.setProperty(par[0], par[1]);
        }
        File pasta = propriedades.getAbsoluteFile().getParentFile();

        Emitente emitente = new Emitente();
        preencher(emitente, p, "emitente.", pasta);
        NFSe nfse = new NFSe();
        preencher(nfse, p, "", pasta);
        nfse.setEmitente(emitente);
        Cancelamento<IDocumento> cancelamento = new Cancelamento<IDocumento>();
        preencher(cancelamento, p, "cancelamento.", pasta);
        cancelamento.setDocumento(nfse);
        cancelamento.setEmitente(emitente);

        if (p.getProperty("lote") != null) {
            AbstractDAOFactory.getFactory().getLoteDAO().salvar(nfse.getChave(), new Lote<IDocumento>(arquivo(pasta, p.getProperty("lote"))));
        }

        File destino = new File(emitente.getParametro());
        destino.mkdirs();
        Map<String, Long> antes = new HashMap<String, Long>();
        for (File file : destino.listFiles()) {
            antes.put(file.getName(), file.lastModified());
        }

        String classe = args[1];
        if (classe.equals(RetornoDocumentoLayoutUnicoTextoNFSe.class.getSimpleName())) {
            RetornoDocumento retorno = new RetornoDocumentoLayoutUnicoTextoNFSe(nfse, false);
            retorno.retornar();
        } else if (classe.equals(RetornoDocumentoNeoGridXmlNFSe.class.getSimpleName())) {
            RetornoDocumentoNeoGridXmlNFSe neoGrid = new RetornoDocumentoNeoGridXmlNFSe(nfse, false);
            if (Boolean.parseBoolean(p.getProperty("offline"))) {
                neoGrid.setIsOffline(true);
                neoGrid.setDadosDistribuicaoOffLine(new DadosDistribuicao(
                        TipoDadoDistribuicao.valueOf(p.getProperty("tipoDadosDistribuicao", "XML")), arquivo(pasta, p.getProperty("dadosDistribuicao"))));
            }
            RetornoDocumento retorno = neoGrid;
            retorno.retornar();
        } else if (classe.equals(RetornoCancelamentoLayoutUnicoTextoNFSe.class.getSimpleName())) {
            new RetornoCancelamentoLayoutUnicoTextoNFSe(cancelamento).retornar();
        } else if (classe.equals(RetornoCancelamentoNeoGridXmlNFSe.class.getSimpleName())) {
            new RetornoCancelamentoNeoGridXmlNFSe(cancelamento).retornar();
        } else {
            System.out.println("Classe de retorno desconhecida: " + classe);
            return;
        }

        for (File file : destino.listFiles()) {
            if (!Long.valueOf(file.lastModified()).equals(antes.get(file.getName()))) {
                System.out.println("== Retorno gravado: " + file.getPath());
                if (file.getName().endsWith(".xml")) {
                    RetornoDocumentoNeoGridXmlNFSe.prettyPrint(StringUtil.StringToXmlDocument(ler(file)));
                } else {
                    System.out.println(ler(file));
                }
            }
        }
    }

    /** Sets each property named prefix + field through the object's setter; XML payloads are files. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void preencher(Object alvo, Properties p, String prefixo, File pasta) throws Exception {
        for (Method setter : alvo.getClass().getMethods()) {
            String nome = setter.getName();
            String valor = nome.startsWith("set") ? p.getProperty(prefixo + Character.toLowerCase(nome.charAt(3)) + nome.substring(4)) : null;
            if (valor == null) {
                continue;
            }
            Class<?> tipo = setter.getParameterTypes()[0];
            Object objeto;
            if (tipo == Long.class) {
                objeto = Long.valueOf(valor);
            } else if (tipo == Integer.class || tipo == int.class) {
                objeto = Integer.valueOf(valor);
            } else if (tipo == Date.class) {
                objeto = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(valor);
            } else if (tipo == byte[].class) {
                objeto = arquivo(pasta, valor);
            } else if (tipo.isEnum()) {
                objeto = Enum.valueOf((Class<Enum>) tipo, valor);
            } else {
                objeto = valor;
            }
            setter.invoke(alvo, objeto);
        }
    }

    private static byte[] arquivo(File pasta, String nome) throws Exception {
        return Files.readAllBytes(new File(pasta, nome).toPath());
    }

    private static String ler(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
