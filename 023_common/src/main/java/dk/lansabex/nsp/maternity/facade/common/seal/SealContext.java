/*
 * Holds the SEAL setup shared by the STS-facing services: JVM crypto providers, a namespace-aware
 * XML parser factory, signing credentials from a JKS keystore, and a SOSI federation chosen by
 * environment. The constructor does all loading once, so a bad keystore password or alias fails at
 * construction. jwt2IDWSRequest serializes a prepared request document, posts it as SOAP to the
 * STS JWT2Idws endpoint and parses the reply into a DOM, turning each failure along the way into a
 * RuntimeException.
 */
package dk.lansabex.nsp.maternity.facade.common.seal;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.pki.SOSIFederation;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.CredentialVault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SealContext {
Logger LOGGER = Logger.getLogger(SealContext.class);
    /**
     * Shared across calls; jwt2IDWSRequest asks it for a new DocumentBuilder on each call rather
     * than reusing one builder.
     */
    public final DocumentBuilderFactory documentBuilderFactory;
    public final TransformerFactory transformerFactory;
    public final CredentialVault credentialVault;
    public final Federation sosiFederation;
    private final SOSIFactory sosiFactory;
    /**
     * The configured STS base URL with /services/JWT2Idws appended, fixed at construction.
     */
    private String jwt2IdwsUrl;
    final OIOIDWSFactory oioidwsFactory;

    public SealContext(AppConfiguration appConfiguration) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, javax.security.cert.CertificateException, IOException {
        // Runs first because the returned properties configure both the federation and the
        // SOSIFactory below.
        Properties props = SignatureUtil.setupCryptoProviderForJVM();
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);


        transformerFactory = TransformerFactory.newInstance();

        credentialVault = getVaultFromFile(appConfiguration.keystorePath(), appConfiguration.getKeystorePassword(), appConfiguration.getKeystoreAlias());

        jwt2IdwsUrl = appConfiguration.getSOSISTSUrl() + "/services/JWT2Idws";
        // Boolean.parseBoolean accepts only "true", ignoring case, so an unset variable or any
        // other value selects the production federation.
        if (Boolean.parseBoolean(System.getenv("NSP_TEST_FEDERATION"))) {
            sosiFederation = new SOSITestFederation(props);
        } else {
            sosiFederation = new SOSIFederation(props);
        }

        sosiFactory = new SOSIFactory(sosiFederation, credentialVault, props);
        oioidwsFactory = new OIOIDWSFactory(null, null);
    }

    private void documentToOutputStream(Document doc, OutputStream out) throws TransformerFactoryConfigurationError, TransformerException {
        DOMSource domSource = new DOMSource(doc);
        // Creates a new factory and transformer on each call instead of using the
        // transformerFactory field.
        Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.toString());
        transformer.transform(domSource, new StreamResult(out));
    }

    public Document jwt2IDWSRequest(Document requestDoc) throws TransformerFactoryConfigurationError {
        // A new client is built per request and closed in the finally block. useSystemProperties
        // makes it take proxy and TLS settings from JVM system properties.
        CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
        try {
            HttpPost post = new HttpPost(jwt2IdwsUrl);

            // Marks the post as a WS-Trust Issue request in SOAP 1.1 style.
            post.setHeader("SOAPAction", "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue");
            post.setHeader("Content-Type", "text/xml; charset=utf-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                documentToOutputStream(requestDoc, out);
            } catch (TransformerException e) {
                throw new RuntimeException("Could not transform document", e);
            }

            post.setEntity(new ByteArrayEntity(out.toByteArray()));

            final HttpResponse httpResponse;
            try {
                LOGGER.debug("posting request to: " + jwt2IdwsUrl);
                // The body carries the JWT, so only its size is logged
                LOGGER.debug("posting body of " + out.size() + " bytes");
                httpResponse = client.execute(post);
            } catch (IOException e) {
                throw new RuntimeException("Problem contacting STS", e);
            }

            final InputStream is;
            try {
                is = httpResponse.getEntity().getContent();
            }
            catch (IOException e) {
                throw new RuntimeException("Could not open response", e);
            }


            final DocumentBuilder responseBuilder;
            try {
                responseBuilder = documentBuilderFactory.newDocumentBuilder();
            }
            catch (ParserConfigurationException e) {
                throw new RuntimeException("Unable to create new Document", e);
            }

            InputSource inputSource = new InputSource(is);
            // Forces the reply bytes to be decoded as UTF-8.
            inputSource.setEncoding(StandardCharsets.UTF_8.toString());
            try {
                // The response stream is parsed here, before the finally block closes the client
                // that owns it.
                return responseBuilder.parse(inputSource);
            }
            catch (SAXException e) {
                throw new RuntimeException("SAX\u2026", e);
            } catch (IOException e) {
                throw new RuntimeException("IO", e);
            }
        } finally {
            try {
                // A close failure is only logged, so it cannot replace the parsed result or an
                // exception already in flight.
                client.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close HTTP client", e);
            }
        }
    }

    /**
     * Reads the keystore as a classpath resource through the context class loader, using the same
     * password for the store and the key. If no resource exists at path, the stream is null and
     * KeyStore.load initialises an empty store. In that case the certificate and key come back
     * null instead of failing here. Crypto errors are rethrown as an IOException naming the path.
     */
    private CredentialVault getVaultFromFile(String path, String pw, String alias) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
                ks.load(in, pw.toCharArray());
            }

            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, pw.toCharArray());

            return new CredentialVaultWrapper(cert, privateKey);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
            throw new IOException("Error loading certificate and private key from " + path, e);
        }
    }

    /**
     * Built in the constructor from the chosen federation, the keystore credentials and the crypto
     * properties.
     */
    public SOSIFactory getSosiFactory() {
        return sosiFactory;
    }

    public CredentialVault getCredentialVault() {
        return credentialVault;
    }

    public OIOIDWSFactory getOioidwsFactory() {
        return oioidwsFactory;
    }

    public DocumentBuilderFactory getDocumentBuilderFactory() {
        return documentBuilderFactory;
    }
}
