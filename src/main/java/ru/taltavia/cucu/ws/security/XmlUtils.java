package ru.taltavia.cucu.ws.security;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

 /**
 * Utilities to parse and serialize XML
 */
public class XmlUtils {

    /**
     * Parse XML text into namespace aware Document
     *
     * @param xml XML text
     * @return Document
     */
    public static Document parse(String xml) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI and getLocalName return null, and
        // removeSoapNamespace would match no element.
        factory.setNamespaceAware(true);
        // The input arrives as characters through a StringReader, so an encoding named in the XML
        // declaration plays no part in decoding.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Serialize node as it is: no XML declaration, no added whitespace.
     *
     * @param node Document or Element
     * @return XML text
     */
    public static String nodeToString(Node node) {
        try {
            // A plain newTransformer makes an identity copy. INDENT is not set, so whitespace
            // stays as it is in the DOM.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new RuntimeException("Can't serialize XML node", e);
        }
    }

    /**
     * Serialize node with its elements of SOAP envelope namespace moved to no namespace.
     * Other namespaces are kept.
     *
     * @param node e.g. soap:Fault
     * @return XML text
     */
    public static String removeNamespace(Node node) {
        // Only the deep copy is changed, so the caller's node stays as it was. The copy keeps the
        // same owner document, which renameNode needs.
        return nodeToString(removeSoapNamespace(node.cloneNode(true)));
    }

    private static Node removeSoapNamespace(Node node) {
        // Text, comments and other non-elements are left alone, so text such as soap:Server keeps
        // its prefix.
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return node;
        }
        Element element = (Element) node;
        if (SOAPUtils.NS_URI_SOAP.equals(element.getNamespaceURI())) {
            // renameNode may return a new node instead of renaming in place, so its result is used
            // from here on. A null namespace drops the prefix: soap:Fault becomes Fault.
            element = (Element) element.getOwnerDocument().renameNode(element, null, element.getLocalName());
        }
        NamedNodeMap attributes = element.getAttributes();
        // Walks backwards because removing an attribute shifts later indexes in the live map. Only
        // declarations bound to the SOAP URI are removed; xmlns:e and the others stay.
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Attr attr = (Attr) attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
                    && SOAPUtils.NS_URI_SOAP.equals(attr.getValue())) {
                element.removeAttributeNode(attr);
            }
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            removeSoapNamespace(children.item(i));
        }
        return element;
    }
}
