/*
 * Signs an outgoing SOAP request and processes an incoming SOAP response by handing the text to a
 * WSCryptoModule, after checking the platform-typed inputs. Each routine first gathers every empty
 * required parameter into one comma-separated list, so a caller sees all gaps in a single error.
 * It then rejects an empty body, builds and initializes a fresh module, and wraps the returned
 * string in a Clob. Any exception, whether from validation or from the crypto calls, is rethrown
 * as CoreRuntimeException with code -45552 and the original message. Nothing is kept between
 * calls.
 */
package ru.fentetec.platform.business.app.declare;

import ru.fentetec.platform.business.runtime.annotation.CompilerInfo;
import ru.fentetec.platform.business.runtime.annotation.Redirect;
import ru.fentetec.platform.business.runtime.method.BusinessPackage;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.taltavia.cucu.SignatureParameters;
import ru.taltavia.cucu.ws.WSCryptoModule;

@CompilerInfo(compiler = "plp2java", version = 1)
public class LIB_CRYPTO extends BusinessPackage {

	/**
	 * Requires key store type, file and password, key password, certificate store file and
	 * password, plus a non-empty request. P_KEYALIAS is the only input that is not checked: a null
	 * alias passes the value of a newly constructed Varchar2 to init instead.
	 */
	@Redirect(proc = "SECURESOAP")
	public Clob SECURESOAP(Varchar2 P_KEYFILETYPE, Varchar2 P_KEYFILE, Varchar2 P_KEYSTOREPASSWORD, Varchar2 P_KEYALIAS, Varchar2 P_KEYPASSWORD, Varchar2 P_STOREFILE, Varchar2 P_STOREPASSWORD, Clob P_REQUESTTEXT) {
		try {
			// The ternary adds ", " only when the list already holds an entry. For example, if
			// P_KEYFILE and P_STOREPASSWORD are both missing, the message ends with "'P_KEYFILE'
			// (...), 'P_STOREPASSWORD' (...)" and has no leading separator.
			String wrongParams = "";
			// A value counts as missing when it is a Java null, a SQL null (isNull_booleanValue)
			// or an empty string. Testing for Java null first keeps the later calls from failing
			// with NullPointerException.
			if (P_KEYFILETYPE == null || P_KEYFILETYPE.isNull_booleanValue() || P_KEYFILETYPE.isEmptyString()) {
				wrongParams = (wrongParams.isEmpty() ? wrongParams : (wrongParams + ", ")) + "'P_KEYFILETYPE' (Тип хранилища)";
			}
			if (P_KEYFILE == null || P_KEYFILE.isNull_booleanValue() || P_KEYFILE.isEmptyString()) {
				wrongParams = (wrongParams.isEmpty() ? wrongParams : (wrongParams + ", ")) + "'P_KEYFILE' (Файл хранилища ключа)";
			}
			if (P_KEYSTOREPASSWORD == null || P_KEYSTOREPASSWORD.isNull_booleanValue() || P_KEYSTOREPASSWORD.isEmptyString()) {
				wrongParams = (wrongParams.isEmpty() ? wrongParams : (wrongParams + ", ")) + "'P_KEYSTOREPASSWORD' (Пароль хранилища ключа)";
			}
			if (P_KEYPASSWORD == null || P_KEYPASSWORD.isNull_booleanValue() || P_KEYPASSWORD.isEmptyString()) {
				wrongParams = (wrongParams.isEmpty() ? wrongParams : (wrongParams + ", ")) + "'P_KEYPASSWORD' (Пароль ключа)";
			}
			if (P_STOREFILE == null || P_STOREFILE.isNull_booleanValue() || P_STOREFILE.isEmptyString()) {
				wrongParams = (wrongParams.isEmpty() ? wrongParams : (wrongParams + ", ")) + "'P_STOREFILE' (Файл хранилища сертификатов)";
			}
			if (P_STOREPASSWORD == null || P_STOREPASSWORD.isNull_booleanValue() || P_STOREPASSWORD.isEmptyString()) {
				wrongParams = (wrongParams.isEmpty() ? wrongParams : (wrongParams + ", ")) + "'P_STOREPASSWORD' (Пароль хранилища сертификатов)";
			}
			// Throwing only after every check runs means all missing parameters are reported
			// together; the catch at the end converts this into the platform exception.
			if (!wrongParams.isEmpty()) {
				throw new Exception(" В LIB_CRYPTO.SECURESOAP переданы некорректные (пустые) параметры: " + wrongParams);				
			}
			
			
			// The body is checked after the parameter list, so missing parameters are reported
			// before an empty request. Clob.isEmpty returns a wrapped boolean, hence the
			// booleanValue call.
			if (P_REQUESTTEXT == null || P_REQUESTTEXT.isNull_booleanValue() || P_REQUESTTEXT.isEmpty().booleanValue()) {
				throw new Exception(" В LIB_CRYPTO.SECURESOAP передан пустой запрос для подписания");
			}

			// Passed to secureSOAP exactly as constructed; nothing is set on it here.
			SignatureParameters parameters = new SignatureParameters();
			// A new module is created for each call and initialized with all key and
			// certificate-store settings before secureSOAP runs on it.
			WSCryptoModule crM = new WSCryptoModule();
			crM.init(P_KEYFILETYPE.getValue(),
					 P_KEYFILE.getValue(), 
					 P_KEYSTOREPASSWORD.getValue(), 
					 P_KEYALIAS != null ? P_KEYALIAS.getValue() : new Varchar2().getValue(), 
					 P_KEYPASSWORD.getValue(), 
					 P_STOREFILE.getValue(), 
					 P_STOREPASSWORD.getValue());
			
			String xmlRequest = crM.secureSOAP(P_REQUESTTEXT.getValue(), parameters);
			crM = null;
			return new Clob(xmlRequest);
		} catch (Exception e) {
			// Only the message of the caught exception is carried over; the cause object is not
			// attached to the new exception.
			throw new CoreRuntimeException("DECLARE.LIB_CRYPTO", -45552, e.getMessage());
		}
	}

	/**
	 * Needs only the certificate store file and password plus a non-empty response, and follows
	 * the same collect-then-throw validation as SECURESOAP.
	 */
	@Redirect(proc = "UNSECURESOAP")
	public Clob UNSECURESOAP(Varchar2 P_STOREFILE, Varchar2 P_STOREPASSWORD, Clob P_RESPONSETEXT) {
		try {

			String wrongParams = "";
			if (P_STOREFILE == null || P_STOREFILE.isNull_booleanValue() || P_STOREFILE.isEmptyString()) {
				wrongParams = (wrongParams.isEmpty() ? wrongParams : (wrongParams + ", ")) + "'P_STOREFILE' (Файл хранилища сертификатов)";
			}
			if (P_STOREPASSWORD == null || P_STOREPASSWORD.isNull_booleanValue() || P_STOREPASSWORD.isEmptyString()) {
				wrongParams = (wrongParams.isEmpty() ? wrongParams : (wrongParams + ", ")) + "'P_STOREPASSWORD' (Пароль хранилища сертификатов)";
			}
			if (!wrongParams.isEmpty()) {
				throw new Exception(" В LIB_CRYPTO.UNSECURESOAP переданы некорректные (пустые) параметры: " + wrongParams);				
			}

			if (P_RESPONSETEXT == null || P_RESPONSETEXT.isNull_booleanValue() || P_RESPONSETEXT.isEmpty().booleanValue()) {
				throw new Exception(" В LIB_CRYPTO.UNSECURESOAP передан пустой ответ для проверки");
			}
			
			WSCryptoModule crM = new WSCryptoModule();
			// The two-argument init takes only store settings, because no signing key is involved
			// on this path.
			crM.init(P_STOREFILE.getValue(), 
					 P_STOREPASSWORD.getValue());
			
			String content = crM.unsecureSOAP(P_RESPONSETEXT.getValue());
			crM = null;
			
			return new Clob(content);
			
		} catch (Exception e) {
			throw new CoreRuntimeException("DECLARE.LIB_CRYPTO", -45552, e.getMessage());
		}
	}
	

	/**
	 * The package keeps no fields, so there is nothing to set up.
	 */
	@Override
	public void initialize() {
	}

	/**
	 * "DECLARE" together with the short name below gives the same "DECLARE.LIB_CRYPTO" text used
	 * as the source in the thrown errors.
	 */
	@Override
	public String getClassId() {
		return "DECLARE";
	}

	@Override
	public String getShortName() {
		return "LIB_CRYPTO";
	}


}
