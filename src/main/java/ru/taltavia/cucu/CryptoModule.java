/*
 * Declares a SOAP crypto component: several init overloads take key store, key alias and password,
 * and trusted-certificate settings as a directory or a store file, then secureSOAP and
 * unsecureSOAP transform request and response text.
 */
package ru.taltavia.cucu;

public interface CryptoModule {

    void init(String trustedCertsDir) throws Exception;

    void init(String storeFile, String storePassword) throws Exception;

    void init(String keyFileType, String keyFile, String keyStorePassword, String keyAlias, String keyPassword, String trustedCertsDir) throws Exception;

    void init(String keyFileType, String keyFile, String keyStorePassword, String keyAlias, String keyPassword, String storeFile, String storePassword) throws Exception;

    String secureSOAP(String requestText, SignatureParameters parameters) throws Exception;

    String unsecureSOAP(String responseText) throws Exception;


}
