package ru.taltavia.cucu;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;

/**
 * Maps Java algorithm names to XML Signature algorithm URIs.
 */
public class Algorithms {

    /**
     * XML Signature URI of a message digest algorithm
     *
     * @param algorithm SHA-1 | SHA-256 | SHA-512
     * @return DigestMethod URI
     * @throws IllegalArgumentException on unknown algorithm
     */
    public static String getMessageDigestAlgorithmURI(String algorithm) {
        // String.valueOf maps null to "null", so a null name falls to default and throws
        // IllegalArgumentException rather than NullPointerException. Names are matched exactly and
        // case-sensitively.
        switch (String.valueOf(algorithm)) {
            case "SHA-1":
                return MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1;
            case "SHA-256":
                return MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256;
            case "SHA-512":
                return MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA512;
            default:
                throw new IllegalArgumentException("Unknown message digest algorithm " + algorithm);
        }
    }

    /**
     * XML Signature URI of a signature algorithm
     *
     * @param algorithm SHA1withRSA | SHA256withRSA | SHA512withRSA
     * @return SignatureMethod URI
     * @throws IllegalArgumentException on unknown algorithm
     */
    public static String getSignatureAlgorithmURI(String algorithm) {
        // Null is handled as above. Only RSA names are mapped, so a name like GOST3411withGOST3410
        // throws.
        switch (String.valueOf(algorithm)) {
            case "SHA1withRSA":
                return XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1;
            case "SHA256withRSA":
                return XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;
            case "SHA512withRSA":
                return XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512;
            default:
                throw new IllegalArgumentException("Unknown signature algorithm " + algorithm);
        }
    }
}
