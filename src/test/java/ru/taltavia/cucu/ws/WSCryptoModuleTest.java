/*
 * Tests WSCryptoModule directly: init loads the key and trust material, secureSOAP signs, and
 * unsecureSOAP checks and unwraps. Each kind of rejection has its own exception type: a tampered
 * envelope, an envelope signed by a key the trust store doesn't accept, and an envelope without
 * security. A signed SOAP Fault comes back without the SOAP namespace. Other cases cover a JKS key
 * store with a certificate directory, empty directory and store errors, algorithm and layout
 * choice through SignatureParameters, and a key alias that doesn't exist.
 */
package ru.taltavia.cucu.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.taltavia.cucu.SignatureParameters;
import ru.taltavia.cucu.security.CMSecurityException;

class WSCryptoModuleTest {

    private static final String PASSWORD = "changeit";
    private static final String REQUEST = "<m:getPrice xmlns:m=\"urn:example:shop\"><m:item>Чай</m:item></m:getPrice>";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    private static String resource(String name) {
        return new File("src/test/resources", name).getAbsolutePath();
    }

    /**
     * The key file and trust.jks share PASSWORD; most tests pass a null keyAlias.
     */
    private static WSCryptoModule module(String keyFile, String keyAlias) throws Exception {
        WSCryptoModule module = new WSCryptoModule();
        module.init("PKCS12", resource(keyFile), PASSWORD, keyAlias, PASSWORD, resource("trust.jks"), PASSWORD);
        return module;
    }

    @Test
    void unsecureRefusesChangedUntrustedAndUnsecuredEnvelopes() throws Exception {
        WSCryptoModule module = module("signer.p12", null);
        // The text is replaced in the serialized signed XML, so the Body no longer matches its
        // signed digest.
        String changed = module.secureSOAP(REQUEST, null).replace("Чай", "Кофе");
        assertThrows(CMSecurityException.SecurityNotValidException.class, () -> module.unsecureSOAP(changed));

        // untrusted.p12 produces a well-formed signature, so the failure comes from the
        // certificate check against trust.jks, not from the signature check.
        String untrusted = module("untrusted.p12", null).secureSOAP(REQUEST, null);
        assertThrows(CertificateException.class, () -> module.unsecureSOAP(untrusted));

        // This envelope has no security header at all.
        String unsecured = "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + REQUEST + "</soap:Body></soap:Envelope>";
        assertThrows(CMSecurityException.NoSecurityFoundException.class, () -> module.unsecureSOAP(unsecured));
    }

    @Test
    void signedFaultComesBackWithoutSoapNamespace() throws Exception {
        // Elements in the SOAP namespace lose it and its declaration is dropped, but the e
        // namespace stays. "soap:Server" is plain text, so it stays unchanged.
        String fault = "<soap:Fault xmlns:soap=\"" + SOAP + "\" xmlns:e=\"urn:e\"><faultcode>soap:Server</faultcode>"
                + "<detail><e:error>Ошибка</e:error></detail></soap:Fault>";
        WSCryptoModule module = module("signer.p12", null);

        assertEquals("<Fault xmlns:e=\"urn:e\"><faultcode>soap:Server</faultcode><detail><e:error>Ошибка</e:error></detail></Fault>",
                module.unsecureSOAP(module.secureSOAP(fault, null)));
    }

    @Test
    void jksKeyStoreWithCertificateDirectory(@TempDir Path emptyDir) throws Exception {
        WSCryptoModule module = new WSCryptoModule();
        // The six-argument form takes a directory as its last argument; resource("") is
        // src/test/resources itself.
        module.init("JKS", resource("signer.jks"), PASSWORD, null, PASSWORD, resource(""));
        assertEquals(REQUEST, module.unsecureSOAP(module.secureSOAP(REQUEST, null)));

        // A directory with nothing in it fails with a message starting "Empty directory".
        IOException e = assertThrows(IOException.class, () -> new WSCryptoModule().init(emptyDir.toString()));
        assertTrue(e.getMessage().startsWith("Empty directory"), e.getMessage());

        // The two-argument form, given signer.jks and its password, reports it as an empty store.
        e = assertThrows(IOException.class, () -> new WSCryptoModule().init(resource("signer.jks"), PASSWORD));
        assertTrue(e.getMessage().startsWith("Empty store"), e.getMessage());
    }

    @Test
    void signatureParametersChooseAlgorithmsAndLayout() throws Exception {
        SignatureParameters parameters = new SignatureParameters();
        parameters.setMessageDigestAlgorithm("SHA-512");
        parameters.setSignatureAlgorithm("SHA512withRSA");
        parameters.setTimestampBeforeSignature(true);
        String signed = module("signer.p12", null).secureSOAP(REQUEST, parameters);

        // These URIs are the SHA-512 entries of Algorithms. The absence of "#sha256" anywhere
        // shows that no default digest or signature URI remains.
        assertTrue(signed.contains("<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512\"/>"), signed);
        assertTrue(signed.contains("<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha512\"/>"), signed);
        assertFalse(signed.contains("#sha256"), signed);
        // With timestampBeforeSignature set, Timestamp comes before Signature in the output.
        assertTrue(signed.indexOf("<wsu:Timestamp") < signed.indexOf("<ds:Signature"), signed);

        // Any name outside the three signature names of Algorithms ends in
        // IllegalArgumentException.
        parameters.setSignatureAlgorithm("GOST3411withGOST3410");
        assertThrows(IllegalArgumentException.class, () -> module("signer.p12", null).secureSOAP(REQUEST, parameters));
    }

    @Test
    void signKeyAliasMustExist() {
        // init fails for an alias that is not in the key store, and its message names the alias in
        // quotes.
        KeyStoreException e = assertThrows(KeyStoreException.class, () -> module("signer.p12", "nobody"));
        assertTrue(e.getMessage().contains("'nobody'"), e.getMessage());
    }
}
