/*
 * Signs a SOAP DOM document in place with WS-Security by driving the WSS4J sender handler. The
 * constructor wraps the key store in a Merlin crypto, and signSOAP builds a RequestData that asks
 * for a Timestamp plus a Signature over that Timestamp and the soap:Body content. During
 * doSenderAction the handler calls back into the overrides here to get the crypto, options,
 * message properties and the key password. The signing key alias and password are fixed at
 * construction and shared by every call, so one instance signs with one key.
 */
package ru.taltavia.cucu.ws.security;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.handler.WSHandler;
import org.apache.ws.security.util.WSSecurityUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import ru.taltavia.cucu.Algorithms;
import ru.taltavia.cucu.SignatureParameters;
import ru.taltavia.cucu.security.CMSecurityException;

 /**
 * Implementation of Signature for SOAP Request with WS
 */
public class WSSigner extends WSHandler {
    private static final Logger logger = LoggerFactory.getLogger(WSSigner.class);

    /**
     * Merlin built over the caller's key store; WSS4J gets it back for every signing request
     * through loadSignatureCrypto.
     */
    private final Crypto crypto;
    private final String keyAlias;
    private final String keyPassword;

    /**
     * Constructs WSSigner instance.
     *
     * @param ks where signing key+certs are stored
     * @param keyAlias to access signing cert and key
     * @param keyPassword to access signing key
     */
    public WSSigner(KeyStore ks, String keyAlias, String keyPassword) {
        Merlin sigCrypto = new Merlin();
        sigCrypto.setKeyStore(ks);
        this.crypto = sigCrypto;

        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
    }

    /**
     * Override the handler consults when it needs the signing crypto; it returns the same instance
     * whatever the request data.
     */
    public Crypto loadSignatureCrypto(RequestData requestData) {
        return crypto;
    }

    /**
     * Signs SOAP document by adding Timestamp and Signature into soap:Header.
     *
     * @param soapDoc initial SOAP envelope.
     * @param parameters digest and signature algorithms
     * @exception CMSecurityException on any error
     */
    public void signSOAP(Document soapDoc, SignatureParameters parameters) throws CMSecurityException {
        if (logger.isDebugEnabled()) {
            logger.debug("signSOAP: <- soap={}", XmlUtils.nodeToString(soapDoc));
        }
        // A null parameters object falls back to the SignatureParameters defaults, so callers may
        // pass null; the reassignment is local and does not touch the caller's reference.
        if (parameters == null) {
            parameters = new SignatureParameters();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("signSOAP: {}", parameters);
        }
        try {
            String mdAlgURI = Algorithms.getMessageDigestAlgorithmURI(parameters.getMessageDigestAlgorithm());
            String sigAlgURI = Algorithms.getSignatureAlgorithmURI(parameters.getSignatureAlgorithm());
            RequestData reqData = new RequestData();
            // Direct reference puts the signer's certificate in the header as a
            // BinarySecurityToken, and the signature's key info points at it.
            reqData.setSigKeyId(WSConstants.BST_DIRECT_REFERENCE);
            Properties cfgProperties = new Properties();
            cfgProperties.setProperty("signatureDigestAlgorithm", mdAlgURI);
            cfgProperties.setProperty("signatureAlgorithm", sigAlgURI);
            // Properties is a Map, so getProperty below can hand these two algorithm URIs back to
            // the handler when it reads its signature settings.
            reqData.setMsgContext(cfgProperties);
            String action = "Timestamp Signature";
            // Timestamp is signed as a whole element, while Body is signed by content only, so the
            // soap:Body tag itself stays outside the digest.
            reqData.getSignatureParts().add(new WSEncryptionPart("Timestamp",
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Element"));
            reqData.getSignatureParts().add(new WSEncryptionPart("Body", "http://schemas.xmlsoap.org/soap/envelope/", "Content"));
            List<Integer> actions = new ArrayList<Integer>();
            // decodeAction turns the space-separated action names into the returned bitmask and
            // fills actions with the ordered action codes that doSenderAction then runs.
            int doAction = WSSecurityUtil.decodeAction(action, actions);
            if (doAction == WSConstants.NO_SECURITY) {
                logger.warn("signSOAP: No security configured");
                return;
            }
            // Actions that need the signing key alias as user name
            if ((doAction & (WSConstants.UT | WSConstants.SIGN | WSConstants.UT_SIGN)) != 0) {
                reqData.setUsername(keyAlias);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("signSOAP: Action=[{}], Alias={}", action, reqData.getUsername());
            }
            doSenderAction(doAction, soapDoc, reqData, actions, true);
            // The reordering runs only after the header has been built, moving each Timestamp in
            // front of the first Signature element.
            if (parameters.isTimestampBeforeSignature()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("signSOAP: search");
                }
                if (SOAPUtils.replaceTimestampBeforeSignature(soapDoc)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("signSOAP: rearrange");
                    }
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("signSOAP: Signed");
            }
        } catch (WSSecurityException ex) {
            logger.error("signSOAP: ", ex);
            throw new CMSecurityException("WS-Security Exception", ex);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("signSOAP: -> soap={}", XmlUtils.nodeToString(soapDoc));
        }
    }

    /**
     * Only mustUnderstand is answered, with "true"; every other handler option is null.
     */
    public Object getOption(String key) {
        return Objects.equals(key, "mustUnderstand") ? "true" : null;
    }

    public Object getProperty(Object msgContext, String key) {
        return msgContext instanceof Map ? ((Map) msgContext).get(key) : null;
    }

    public void setProperty(Object msgContext, String key, Object value) {
    }

    /**
     * Returns the same key password for any context; it unlocks the private key under keyAlias.
     */
    public String getPassword(Object msgContext) {
        return keyPassword;
    }

    public void setPassword(Object msgContext, String password) {
    }
}
