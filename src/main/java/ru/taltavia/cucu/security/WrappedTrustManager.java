/*
 * X509TrustManager that delegates each trust decision to the first manager produced by a PKIX
 * TrustManagerFactory initialized from the given KeyStore. It adds debug logging of the
 * certificates and auth type passed in and the issuers returned. A rejected chain is logged at
 * error level with its stack trace and rethrown unchanged, so callers see the delegate's own
 * exception. The decisions themselves are made entirely by the delegate.
 */
package ru.taltavia.cucu.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrappedTrustManager implements X509TrustManager {

    private static final Logger logger = LoggerFactory.getLogger(WrappedTrustManager.class);

    /**
     * Fixed at construction; every method below forwards to it.
     */
    private final X509TrustManager delegate;

    public WrappedTrustManager(KeyStore store) throws GeneralSecurityException {
        if (logger.isDebugEnabled()) {
            logger.debug("WrappedTrustManager: <- ");
        }
        // Requesting "PKIX" by name throws NoSuchAlgorithmException, a GeneralSecurityException,
        // if no installed provider offers it.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        if (logger.isDebugEnabled()) {
            Provider provider = tmf.getProvider();
            logger.debug("WrappedTrustManager: TrustManagerFactory provider={} ({})", provider.getName(), provider.getInfo());
        }
        tmf.init(store);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        // A factory that yields no managers is turned into a GeneralSecurityException instead of
        // failing later on an index or null access.
        if (        trustManagers == null ||
                    trustManagers.length == 0)  {
            logger.error("WrappedTrustManager: No trust manager.");
            throw new GeneralSecurityException("No trust manager");
        }
        // Only the first manager is kept; the cast throws ClassCastException if it is not an
        // X509TrustManager.
        this.delegate = (X509TrustManager) trustManagers[0];
        if (logger.isDebugEnabled()) {
            logger.debug("WrappedTrustManager: -> ");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        if (logger.isDebugEnabled()) {
            // The concatenated certificate dump is built only inside the debug guard, so its cost
            // is paid only when debug logging is on.
            logger.debug("checkClientTrusted: <- certs=" + Arrays.toString(certs) + " authType=" + authType);
        }
        try {
            delegate.checkClientTrusted(certs, authType);
        } catch (CertificateException e) {
            logger.error("checkClientTrusted: ", e);
            throw e;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("checkClientTrusted: -> ");
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        if (logger.isDebugEnabled()) {
            logger.debug("checkServerTrusted: <- certs=" + Arrays.toString(certs) + " authType=" + authType);
        }
        try {
            delegate.checkServerTrusted(certs, authType);
        } catch (CertificateException e) {
            logger.error("checkServerTrusted: ", e);
            throw e;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("checkServerTrusted: -> ");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (logger.isDebugEnabled()) {
            logger.debug("getAcceptedIssuers: <- ");
        }
        // The delegate's array is returned directly, with no copy made here.
        X509Certificate[] acceptedIssuers = delegate.getAcceptedIssuers();
        if (logger.isDebugEnabled()) {
            logger.debug("getAcceptedIssuers: -> " + Arrays.toString(acceptedIssuers));
        }
        return acceptedIssuers;
    }
}
