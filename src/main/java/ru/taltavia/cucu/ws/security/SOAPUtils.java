package ru.taltavia.cucu.ws.security;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

 /**
 * Utilities to operate with soap:Body
 */
public class SOAPUtils {

    /**
     * Only the SOAP 1.1 envelope namespace is recognized by these checks; other SOAP namespaces
     * never match.
     */
    static final String NS_URI_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    public static boolean isEnvelope(String namespaceURI, String localName) {

        return Objects.equals(NS_URI_SOAP, namespaceURI) && Objects.equals("Envelope", localName);
    }

    public static boolean isBody(String namespaceURI, String localName) {

        return Objects.equals(NS_URI_SOAP, namespaceURI) && Objects.equals("Body", localName);
    }

    public static boolean isFault(String namespaceURI, String localName) {

        return Objects.equals(NS_URI_SOAP, namespaceURI) && Objects.equals("Fault",localName);
    }
    
    /**
     * Find first soap:Body in soap document, detach its first element child and return it
     * @param document SOAP document
     * @return first element child of soap:Body or NULL
     */
    public static Node getBody(Document document) {

        NodeList bodies = document.getElementsByTagNameNS(NS_URI_SOAP, "Body");

        if (bodies != null) {
            Node body = bodies.item(0);
            if (body != null) {

                Node content = body.getFirstChild();
                // Skips whitespace text, comments and other non-element nodes before the payload
                // element.
                while (content != null && content.getNodeType() != Node.ELEMENT_NODE) {
                    content = content.getNextSibling();
                }
                if (content != null) {
                    // The child is detached, not copied; a second call on the same document
                    // returns the next element child, if any.
                    return body.removeChild(content);
                }
            }
        }

        return null;
    }

     /**
     * Create completely new SOAP document,
     * places content node to it to soap:Body and return Envelope element.
     * @param document document
     * @return soap:Envelope element
     */
    public static Element createEnvelope(Document document) {

        Node content = getBody(document);
        // With no soap:Body, the whole document element becomes the payload.
        content = (content == null) ? document.getDocumentElement() : content;

        // Elements are created in the same document so the content can be appended without
        // importing it.
        Element soapEnvelope = document.createElementNS(NS_URI_SOAP, "soap:Envelope");
        Element soapBody = document.createElementNS(NS_URI_SOAP, "soap:Body");

        soapEnvelope.appendChild(soapBody);
        soapBody.appendChild(content);

        try {
            // The serialize and re-parse round trip yields a new document whose root is the
            // envelope, which the signer needs.
            return XmlUtils.parse(XmlUtils.nodeToString(soapEnvelope)).getDocumentElement();
        } catch (Exception e) {
            throw new RuntimeException("Exception while making completely new document", e);
        }
    }

    /**
     * Place Timestamp and it's all children before Signature inside soap:Header
     *
     * @param soapDoc soap document
     * @return {@code true} if found any. Otherwise {@code false}
     */
    public static boolean replaceTimestampBeforeSignature(Document soapDoc) {

        final String TIMESTAMP_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
        final String SIGNATURE_URI = "http://www.w3.org/2000/09/xmldsig#"; 

        NodeList tsNL = soapDoc.getElementsByTagNameNS(TIMESTAMP_URI, "Timestamp");
        NodeList sgNL = soapDoc.getElementsByTagNameNS(SIGNATURE_URI, "Signature");

        // Both a Timestamp and a Signature must exist; otherwise nothing moves and false is
        // returned.
        if (sgNL.getLength() > 0 && tsNL.getLength() > 0)
        {
            // insertBefore moves each Timestamp; the moved nodes stay in the document, so the live
            // list keeps its length, and all end up before the first Signature in their original
            // order.
            for(int i=0; i < tsNL.getLength(); i++) {
                // Move Timestamp
                sgNL.item(0).getParentNode().insertBefore(
                                            tsNL.item(i), sgNL.item(0));
            }

            return true;
        }

        return false;
    }


}
