/*
 * Checks WS-Security on an incoming SOAP 1.1 document with the WSS4J receiver engine and reports
 * the signer's certificate. The root element must be a soap:Envelope. The security header is then
 * processed, and its results must hold both a Signature and a Timestamp, with the signature
 * covering soap:Body. Certificate trust is not judged here: signature credentials go through a
 * no-op validator, and the certificate found is appended to the caller's list, which
 * WSCryptoModule then checks against its trust manager. Every failure surfaces as a
 * CMSecurityException subtype.
 */
package ru.taltavia.cucu.ws.security;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDataRef;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.handler.WSHandler;
import org.apache.ws.security.util.WSSecurityUtil;
import org.apache.ws.security.validate.NoOpValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.taltavia.cucu.security.CMSecurityException;

 /**
 * Verification of WS-Security signatures in SOAP messages
 */
public class WSVerifier extends WSHandler {
    private static final Logger logger = LoggerFactory.getLogger(WSVerifier.class);

    /**
     * Merlin created without any key store; it is passed to processSecurityHeader as the signature
     * crypto.
     */
    private final Crypto crypto = new Merlin();

    /**
     * Verify signature of soap:Body in soap wrap with Timestamp and Signature
     *
     * @see #unsafe_verifySOAP
     *
     * @param soapDoc SOAP message where all validations are performed
     * @param signers collection of cert(s) are extracted from valid message
     * @throws CMSecurityException on any error
     */
    public void verifySOAP(Document soapDoc, List<X509Certificate> signers) throws CMSecurityException {
        // Delegates with skipTimestampValidation set to false, so this path always validates the
        // Timestamp.
        unsafe_verifySOAP(soapDoc, signers, false);
    }

    /**
     * <p>
     * Verify signature of soap:Body in soap wrap with Timestamp and Signature.
     * Check validity of Timestamp and Signature
     * </p>
     * Timestamp validation can be skipped, e.g. in a test environment.
     *
     * @param soapDoc SOAP message to be verified
     * @param signers out param, collection of cert(s) found in message
     * @param skipTimestampValidation to skip Timestamp check, be careful
     * @throws CMSecurityException on any issue with validity or on WSS exception.
     */
    public void unsafe_verifySOAP(Document soapDoc, List<X509Certificate> signers, boolean skipTimestampValidation) throws CMSecurityException {
        if (logger.isDebugEnabled()) {
            logger.debug("verifySOAP: <- ");
        }
        // A root such as Envelope in the SOAP 1.2 namespace fails this check, because isEnvelope
        // accepts only the SOAP 1.1 envelope namespace.
        Element rawElement = soapDoc.getDocumentElement();
        String namespaceURI = rawElement.getNamespaceURI();
        String localName = rawElement.getLocalName();
        if (!SOAPUtils.isEnvelope(namespaceURI, localName)) {
            String msg = new StringBuilder()
                            .append("Non-SOAP envelope element - ")
                            .append(localName)
                            .append("{").append(namespaceURI).append("}")
                            .toString();

            logger.error("verifySOAP: {}", msg);
            throw new CMSecurityException.SecurityNotValidException(msg);
        }
        try {
            RequestData reqData = new RequestData();
            reqData.setMsgContext(new Properties());
            // secEngine is the engine inherited from WSHandler; it gets a fresh WSSConfig on each
            // call.
            WSSConfig wssConfig = WSSConfig.getNewInstance();
            secEngine.setWssConfig(wssConfig);
            String action = "Signature Timestamp";
            if (logger.isDebugEnabled()) {
                logger.debug("verifySOAP: Action={}", action);
            }
            List<Integer> actions = new ArrayList<Integer>();
            // The same decodeAction call fills the expected actions list, which
            // checkReceiverResultsAnyOrder uses later.
            int doAction = WSSecurityUtil.decodeAction(action, actions);
            doReceiverAction(doAction, reqData);
            reqData.setSoapConstants(WSSecurityUtil.getSOAPConstants(soapDoc.getDocumentElement()));
            decodeSignatureParameter(reqData);
            // NoOpValidator accepts the signing credential without checking it against any store;
            // signer trust is left to the caller, which receives the certificate through signers.
            reqData.getWssConfig().setValidator(WSSecurityEngine.SIGNATURE, NoOpValidator.class);
            if (skipTimestampValidation) {
                if (logger.isDebugEnabled()) {
                    logger.debug("verifySOAP: skipTimestampValidation");
                }
                // The replacement validator logs a warning and returns the credential unchanged,
                // so an expired or not-yet-valid Timestamp is accepted.
                reqData.getWssConfig().setValidator(WSSecurityEngine.TIMESTAMP, (credential, data) -> {
                    logger.warn("verifySOAP: Skipped Timestamp validation");

                    return credential;
                });
            }

            // A null result means the document had no wsse:Security header for the engine to
            // process.
            List<WSSecurityEngineResult> wsResult = secEngine.processSecurityHeader(soapDoc, null, null, crypto, null);
            if (wsResult == null) {
                logger.error("verifySOAP: No security headers found");
                throw new CMSecurityException.NoSecurityFoundException("No security headers found");
            }
            // Passes only if the results match the expected Signature and Timestamp actions in any
            // order; for example, a header with a Signature but no Timestamp fails here.
            if (!checkReceiverResultsAnyOrder(wsResult, actions)) {
                logger.error("verifySOAP: Actions mismatch");
                throw new CMSecurityException.SecurityNotValidException("Actions mismatch");
            }
            // Signature action result
            WSSecurityEngineResult actionResult = WSSecurityUtil.fetchActionResult(wsResult, WSConstants.SIGN);
            if (actionResult == null) {
                logger.error("verifySOAP: No signature result");
                throw new CMSecurityException.SecurityNotValidException("No signature result");
            }
            // Each data ref names an element covered by the signature; a signature over only the
            // Timestamp leaves bodySigned false and is rejected below.
            List<?> refs = (List<?>) actionResult.get("data-ref-uris");
            boolean bodySigned = false;
            for (int i = 0; refs != null && i < refs.size(); i++) {
                WSDataRef ref = (WSDataRef) refs.get(i);
                QName qName = ref.getName();
                if (SOAPUtils.isBody(qName.getNamespaceURI(), qName.getLocalPart())) {
                    bodySigned = true;
                    break;
                }
            }
            if (!bodySigned) {
                logger.error("verifySOAP: Unsigned soap:Body");
                throw new CMSecurityException.SecurityNotValidException("Unsigned soap:Body");
            }
            // Only the certificate of the first signature result is reported; if it is absent,
            // signers stays empty and WSCryptoModule rejects the response whenever a trust manager
            // is configured.
            X509Certificate returnCert = (X509Certificate) actionResult.get("x509-certificate");
            if (returnCert != null) {
                if (logger.isInfoEnabled()) {
                    logger.info("verifySOAP: Signer serial={}, issuer=[{}], subject=[{}]", 
                        returnCert.getSerialNumber(), returnCert.getIssuerDN(), returnCert.getSubjectDN());
                }
                if (signers != null) {
                    signers.add(returnCert);
                }
            }
        } catch (WSSecurityException ex) {
            logger.error("verifySOAP: ", ex);
            throw new CMSecurityException.SecurityNotValidException("WSSecurityException", ex);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("verifySOAP: -> ");
        }
    }

    /**
     * The receiver handler callbacks supply no options, properties or passwords for any key or
     * context.
     */
    public Object getOption(String key) {
        return null;
    }

    public Object getProperty(Object msgContext, String key) {
        return null;
    }

    public void setProperty(Object msgContext, String key, Object value) {
    }

    public String getPassword(Object msgContext) {
        return null;
    }

    public void setPassword(Object msgContext, String password) {
    }
}
