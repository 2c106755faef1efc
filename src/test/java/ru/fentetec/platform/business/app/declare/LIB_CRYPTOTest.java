/*
 * Tests LIB_CRYPTO through its platform-typed procedures, using the key and trust stores under
 * src/test/resources with password "changeit". One test signs a request and checks it back, both
 * as a bare payload and as a payload already inside an indented SOAP envelope. The other test
 * shows how empty and null inputs are reported as CoreRuntimeException messages.
 */
package ru.fentetec.platform.business.app.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Varchar2;

class LIB_CRYPTOTest {

    /**
     * The non-ASCII item text makes the equality checks below also cover how the signed and
     * checked text is encoded.
     */
    private static final String REQUEST = "<m:getPrice xmlns:m=\"urn:example:shop\"><m:item>Чай</m:item></m:getPrice>";

    private final LIB_CRYPTO lib = new LIB_CRYPTO();

    /**
     * The path is relative to the working directory, so these tests must run from the project
     * root.
     */
    private static Varchar2 resource(String name) {
        return new Varchar2(new File("src/test/resources", name).getAbsolutePath());
    }

    private static Varchar2 value(String value) {
        return new Varchar2(value);
    }

    /**
     * Arguments follow the example's usage order: store type, key file, store password, an empty
     * key alias, key password, trust store, trust password, request.
     */
    private Clob secure(Clob request) {
        return lib.SECURESOAP(value("PKCS12"), resource("signer.p12"), value("changeit"), value(""),
                value("changeit"), resource("trust.jks"), value("changeit"), request);
    }

    @Test
    void secureThenUnsecureGivesBackRequest() {
        String signed = secure(new Clob(REQUEST)).getValue();
        assertTrue(signed.contains("<wsu:Timestamp"), signed);
        assertTrue(signed.contains("<ds:Signature"), signed);

        // Checking returns only the Body payload, without the envelope or security header, so it
        // equals REQUEST exactly.
        Clob content = lib.UNSECURESOAP(resource("trust.jks"), value("changeit"), new Clob(signed));
        assertEquals(REQUEST, content.getValue());

        // An envelope given as input, with whitespace and a comment around the payload, still
        // comes back as just REQUEST, so neither the envelope nor those nodes are kept.
        String indented = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n  <soap:Body>\n"
                + "    <!-- price -->\n    " + REQUEST + "\n  </soap:Body>\n</soap:Envelope>";
        content = lib.UNSECURESOAP(resource("trust.jks"), value("changeit"), secure(new Clob(indented)));
        assertEquals(REQUEST, content.getValue());
    }

    @Test
    void emptyParametersAndTextsAreReported() {
        // The bad values are an empty string, null and a no-argument Varchar2, which holds null.
        // The null key alias is not reported, and the four bad values are listed in parameter
        // order in one message.
        CoreRuntimeException e = assertThrows(CoreRuntimeException.class, () -> lib.SECURESOAP(value(""), null,
                value("changeit"), null, new Varchar2(), resource("trust.jks"), value(""), new Clob(REQUEST)));
        assertTrue(e.getMessage().contains("-45552"), e.getMessage());
        assertTrue(e.getMessage().endsWith(": 'P_KEYFILETYPE' (Тип хранилища), 'P_KEYFILE' (Файл хранилища ключа), "
                + "'P_KEYPASSWORD' (Пароль ключа), 'P_STOREPASSWORD' (Пароль хранилища сертификатов)"), e.getMessage());

        // A Clob holding null is reported as an empty request.
        e = assertThrows(CoreRuntimeException.class, () -> secure(new Clob(null)));
        assertTrue(e.getMessage().endsWith(" В LIB_CRYPTO.SECURESOAP передан пустой запрос для подписания"), e.getMessage());

        // An empty-string response is rejected with the same code -45552.
        e = assertThrows(CoreRuntimeException.class,
                () -> lib.UNSECURESOAP(resource("trust.jks"), value("changeit"), new Clob("")));
        assertTrue(e.getMessage().contains("-45552"), e.getMessage());
        assertTrue(e.getMessage().endsWith(" В LIB_CRYPTO.UNSECURESOAP передан пустой ответ для проверки"), e.getMessage());
    }
}
