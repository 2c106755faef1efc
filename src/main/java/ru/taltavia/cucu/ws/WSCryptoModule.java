package ru.taltavia.cucu.ws;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.taltavia.cucu.CryptoModule;
import ru.taltavia.cucu.SignatureParameters;
import ru.taltavia.cucu.security.CMSecurityException;
import ru.taltavia.cucu.security.KeyStoreManager;
import ru.taltavia.cucu.security.WrappedTrustManager;
import ru.taltavia.cucu.ws.security.SOAPUtils;
import ru.taltavia.cucu.ws.security.WSSigner;
import ru.taltavia.cucu.ws.security.WSVerifier;
import ru.taltavia.cucu.ws.security.XmlUtils;

 /**
 * Implementation of security for WS Request and Response.
 * 
 * Sign outgoing WS request and 
 * verify signature of incoming WS Response.
 * Verify signers trust chain.
 */
 
public class WSCryptoModule implements CryptoModule {
    /**
     * Logging guards around string concatenation keep the work away when the level is off; the log
     * lines name key store paths but never passwords.
     */
    private static final Logger logger = LoggerFactory.getLogger(WSCryptoModule.class);

    /**
     * WS request signer
     */
    private WSSigner signer;

    /**
     * WS response verifier
     */
    private WSVerifier verifier;

    /**
     * Trust manager 
     * to verify signers trust chain against Trusted Store
     */
    private X509TrustManager x509TrustManager;


    // Helper methods --------------------------------

    /**
     * Helper method to construct WS Signer instance
     *
     * @param keyFileType JKS | PKCS12
     * @param keyFile pathname of KeyStore file
     * @param keyStorePassword password to access KeyStore
     * @param keyAlias alias to access signing cert
     * @param keyPassword password to access signing key
     * @return WSSigner
     * @exception Exception on any error
     */

    public static WSSigner getWSSigner(String keyFileType, String keyFile, 
                String keyStorePassword, String keyAlias, String keyPassword) 
                throws Exception {

        // Checked before loading so a missing path fails with a clear message instead of inside
        // File construction.
        if (keyFile == null) {
            throw new RuntimeException("Key file not defined");
        }
        if (logger.isInfoEnabled()) {
            logger.info("getWSSigner: " + keyFileType + " keystore=" + keyFile);
        }

        // Keystore type, file and password go unchanged to the loader; any load failure propagates
        // from here.
        KeyStore ks = KeyStoreManager.loadKeyStore(
                            keyFileType,
                            new File(keyFile), 
                            keyStorePassword);

        // Check if alias to signing cert is explicitely defined
        String signKeyAlias = KeyStoreManager.getSignKeyAlias(
                            ks,
                            keyAlias, 
                            keyPassword);

        // The signer keeps the same keystore for both the private key and the certificate sent in
        // the message.
        return new WSSigner(ks, signKeyAlias, keyPassword);
    }

    /**
     * Helper method to construct X509TrustManager
     *
     * @param trustedCertsDir trusted directory. If NULL, then skip.
     * @return X509TrustManager
     * @exception IOException on any IO error
     */
    
    public static X509TrustManager getTrustManager(String trustedCertsDir) 
                throws IOException, GeneralSecurityException {

        // Null or empty dir yields a null trust manager, and unsecureSOAP then skips the signer
        // trust check entirely.
        if (trustedCertsDir == null || trustedCertsDir.isEmpty()) {
            return null;
        }

        if (logger.isInfoEnabled()) {
            logger.info("getTrustManager: Trust dir=" + trustedCertsDir);
        }

        KeyStore ks = KeyStoreManager.loadStoreDir(
            new File(trustedCertsDir));

        return new WrappedTrustManager(ks);
    }

    /**
     * Helper method to construct X509TrustManager
     *
     * @param storeFile JKS
     * @param storePassword password to KeyStore
     * @return X509TrustManager
     * @exception IOException on any IO error
     */
    
    public static X509TrustManager getTrustManager(String storeFile,
                                    String storePassword) 
                throws IOException, GeneralSecurityException {

        // Same rule as the directory variant: no store file means no trust manager and no trust
        // check.
        if (storeFile == null || storeFile.isEmpty()) {
            return null;
        }

        if (logger.isInfoEnabled()) {
            logger.info("getTrustManager: Trust dir=" + storeFile);
        }

        KeyStore ks = KeyStoreManager.loadJksStore(
            new File(storeFile), storePassword);

        return new WrappedTrustManager(ks);
    }

    // Public methods ---------------------------------
    /**
     * Init module to verify WS response from particular Server
     * using dir containing Trusted server(s) cert
     *
     * @param trustedCertsDir directory with trusted servers certs
     * @exception Exception on any error
     */
    
    @Override
    public void init(String trustedCertsDir) throws Exception {
        // Verifier for WS response
        verifier = new WSVerifier();

        // The verifier is created even when no trust manager results, so unsecureSOAP can still
        // verify signatures.
        x509TrustManager = getTrustManager(trustedCertsDir);
    }

    /**
     * Init module to verify WS response from particular Server
     * using JKS with Trusted server(s)'cert
     *
     * @param storeFile JKS file with Trusted server(s) cert
     * @param storePassword to access storeFile
     * @exception Exception on any error
     */
    
    @Override
    public void init(String storeFile, String storePassword) throws Exception {

        // Verifier for WS response
        verifier = new WSVerifier();

        // Replaces any verifier and trust manager set by an earlier init call.
        x509TrustManager = getTrustManager(storeFile, storePassword);
    }

    /**
     * Init module to sign WS request and verify WS response using separate KeyStores
     *
     * @param keyFileType JKS | PKCS12
     * @param keyFile pathname of KeyStore file
     * @param keyStorePassword password to access KeyStore
     * @param keyAlias optional (NULL) alias to access signing cert
     * @param keyPassword optional ("")password to access signing key
     * @param trustedCertsDir trusted directory. If NULL, then skip.
     * @exception Exception on any error
     */
    
    @Override
    public void init(String keyFileType, String keyFile, 
                String keyStorePassword, String keyAlias, String keyPassword,
                String trustedCertsDir) throws Exception {

        // WS request signer
        this.signer = getWSSigner(keyFileType, keyFile, keyStorePassword, keyAlias, keyPassword);
        // WS response verifier and Trust Manager
        init(trustedCertsDir);

    }

    /**
     * Init module to sign WS request and verify WS response using the same KeyStore.
     *
     * @param keyFileType JKS | PKCS12
     * @param keyFile pathname of KeyStore file
     * @param keyStorePassword password to access KeyStore
     * @param keyAlias optional (NULL) alias to access signing cert
     * @param keyPassword optional ("")password to access signing key
     * @param storeFile JKS file with Trusted server(s) cert
     * @param storePassword to access storeFile
     * @exception Exception on any error
     */
    
    @Override
    public void init(String keyFileType, String keyFile, 
                String keyStorePassword, String keyAlias, String keyPassword,
                String storeFile, String storePassword) throws Exception {

        // WS request signer
        this.signer = getWSSigner(keyFileType, keyFile, keyStorePassword, keyAlias, keyPassword);

        // WS response verifier and Trust Manager
        init(storeFile, storePassword);
    }

    /**
     * Sign WS request
     *
     * @param request WS request goes to Server
     * @param signatureParameters optional algorithms
     * @return signed WS request
     * @exception Exception on any error
     */
    
    @Override
    public String secureSOAP(String request, SignatureParameters signatureParameters)
                        throws Exception {
        // No signer configured
        if (signer == null) {
            // Returns null, not the unsigned request, when no signer was configured; callers must
            // handle null.
            return null;
        }

        if (request == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("secureSOAP: skipped");
            }
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("secureSOAP: <- {}", request);
        }
        // The input may be a full SOAP envelope or a bare payload; createEnvelope wraps either
        // into a fresh envelope.
        Document rawRequestDoc = XmlUtils.parse(request);
        Element soapEnvelope = SOAPUtils.createEnvelope(rawRequestDoc);

        // WS Signer operates with document Node.
        signer.signSOAP(soapEnvelope.getOwnerDocument(), signatureParameters);

        // Serializes the envelope of the re-parsed document, which is the one the signer modified
        // in place.
        String xmlRequest = XmlUtils.nodeToString(soapEnvelope);
        if (logger.isInfoEnabled()) {
            logger.info("secureSOAP: XML request [{}{}{}]", 
                    System.lineSeparator(), xmlRequest, System.lineSeparator());
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("secureSOAP: ->");
        }
        return xmlRequest;
    }

    /**
     * Unsign Server's WS response.
     * Verify signature and verify trust chain of signer.
     *
     * @param response Server's response
     * @return content of soap:Body.
     *         If SOAP Body is /soap:Fault then remove default namespace (soap).
     *         Otherwise just cut Header, keep Namespace(s) as it is.
     * @exception same Exceptions as verifySOAP
     */

    @Override
    public String unsecureSOAP(String response) 
        throws ParserConfigurationException, IOException, SAXException, 
            CMSecurityException, CertificateException {

        if (response == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("unsecureSOAP: skipped");
            }
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("unsecureSOAP: <- {}", response);
        }
        // WS Verifier operates with Document
        // Create Document Node 
        Document rawDoc = XmlUtils.parse(response);

        List<X509Certificate> signers = new ArrayList<X509Certificate>();
        // Requires an init call first, since verifier is only set there. On success, the first
        // signer certificate (if any) is appended to signers.
        verifier.verifySOAP(rawDoc, signers);

        // Only the first signer certificate is checked against the trust store.
        if (signers.size() > 0) {
            checkSignerTrust(x509TrustManager, signers.get(0));
        } else if (x509TrustManager != null) {
            logger.error("unsecureSOAP: No signer certificate found");
            throw new CertificateException("No signer certificate found");
        }

        // getBody detaches the first element child of soap:Body, so rawDoc no longer contains it
        // afterwards.
        Node contentNode = SOAPUtils.getBody(rawDoc);
        if (contentNode == null) {
            throw new RuntimeException("Unexpected state, SOAP:Body is NULL");
        }

        String content;
        // A soap:Fault is recognized only in the SOAP 1.1 envelope namespace.
        if (SOAPUtils.isFault(contentNode.getNamespaceURI(), contentNode.getLocalName())) {
            // Just remove default namespace (soap). Keep other as it is.
            content = XmlUtils.removeNamespace(contentNode);
        } else {
            content = XmlUtils.nodeToString(contentNode);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("unsecureSOAP: -> {}", content);
        }
        return content;
    }

    /**
     * Does nothing when no trust manager is configured; otherwise throws CertificateException when
     * the certificate is not trusted.
     */
    private void checkSignerTrust(X509TrustManager x509TrustManager, X509Certificate x509Certificate) 
            throws CertificateException
    {
        if (x509TrustManager != null) {
        // Use Algorithm for Public Key of End Cert. Must be the same for other cert in chain.
            String authType = x509Certificate.getPublicKey().getAlgorithm();
            // The chain holds only the end certificate; authType is its key algorithm, e.g. "RSA"
            // for an RSA key.
            x509TrustManager.checkClientTrusted(new X509Certificate[] {x509Certificate}, authType);

        }
    }
}
