package ru.taltavia.cucu;

/**
 * Algorithms and layout used to sign a SOAP request.
 *
 * Defaults: SHA-256 digest, SHA256withRSA signature, Timestamp left where WS-Security puts it.
 */
public class SignatureParameters {

    /**
     * Java name of the message digest algorithm, see {@link Algorithms}
     */
    private String messageDigestAlgorithm = "SHA-256";

    /**
     * Java name of the signature algorithm, see {@link Algorithms}
     */
    private String signatureAlgorithm = "SHA256withRSA";

    /**
     * Place Timestamp before Signature inside wsse:Security
     */
    private boolean timestampBeforeSignature = false;

    public String getMessageDigestAlgorithm() {
        return messageDigestAlgorithm;
    }

    /**
     * Not checked here: Algorithms rejects an unknown name only when a request is signed.
     */
    public void setMessageDigestAlgorithm(String messageDigestAlgorithm) {
        this.messageDigestAlgorithm = messageDigestAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * Also unchecked. Digest and signature names are mapped separately, so nothing makes them use
     * the same hash.
     */
    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public boolean isTimestampBeforeSignature() {
        return timestampBeforeSignature;
    }

    public void setTimestampBeforeSignature(boolean timestampBeforeSignature) {
        this.timestampBeforeSignature = timestampBeforeSignature;
    }

    @Override
    public String toString() {
        return "SignatureParameters [messageDigestAlgorithm=" + messageDigestAlgorithm
                + ", signatureAlgorithm=" + signatureAlgorithm
                + ", timestampBeforeSignature=" + timestampBeforeSignature + "]";
    }
}
