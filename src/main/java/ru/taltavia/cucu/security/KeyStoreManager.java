/*
 * Static helpers that open key stores and trust stores from the file system and choose the signing
 * key entry. loadKeyStore reads a store of the given type from a file, or creates an empty one.
 * PKCS12 is the default type and is opened through a shared Bouncy Castle provider.
 * getSignKeyAlias then picks a key entry in that store and checks that it opens with the key
 * password. loadStoreDir builds an in-memory JKS trust store from .cer/.crt files, and
 * loadJksStore opens a JKS file that must hold at least one trusted certificate. Failures are
 * logged at error level and rethrown as IOException or KeyStoreException.
 */
package ru.taltavia.cucu.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Управление хранилищем ключей
 */
public class KeyStoreManager {

    private static final Logger logger = LoggerFactory.getLogger(KeyStoreManager.class);

    /**
     * PKCS12 is the fallback type in loadKeyStore and the only type routed to BC_PROVIDER; the
     * type is compared case-insensitively.
     */
    public static final String PKCS12 = "PKCS12";
    public static final String JKS = "JKS";

    /**
     * One provider instance is passed directly to KeyStore.getInstance for every PKCS12 load,
     * rather than being looked up by name.
     */
    private static final Provider BC_PROVIDER = new BouncyCastleProvider();

    /**
     * Используемый псевдоним ключа с сертификатом
     *
     * @param ks         источник
     * @param keyAlias   предпочтительное имя псевдонима
     * @param keyPassword пароль ключа
     * @return псевдоним ключа для подписи
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public static String getSignKeyAlias(KeyStore ks, String keyAlias, String keyPassword)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        String alias = null;
        // Without a preferred alias, the first key entry in the store's enumeration order is used,
        // and that order depends on the KeyStore implementation. A given alias is accepted as is;
        // whether it names a key is checked through getKey below.
        if (keyAlias == null || keyAlias.isEmpty()) {
            for (String aAlias : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(aAlias)) {
                    alias = aAlias;
                    break;
                }
            }
            // An empty alias name in the store is rejected just like finding no key entry at all.
            if (alias == null || alias.isEmpty()) {
                String msg = "Can't get sign key alias";
                logger.error("getSignKeyAlias: {}", msg);
                throw new KeyStoreException(msg);
            }
        } else {
            alias = keyAlias;
        }

        if (logger.isInfoEnabled()) {
            logger.info("getSignKeyAlias: Use key&cert entry " + alias);
        }

        try {
            // Reading the key with the key password checks both that the alias names a key entry
            // and that the password opens it. A wrong password surfaces as
            // UnrecoverableKeyException, which is logged and rethrown by the catch below. A null
            // password is passed as a null array, not an empty one.
            Key key = ks.getKey(alias,
                    keyPassword == null ? null : keyPassword.toCharArray());
            if (key == null) {
                String msg = "The given alias '" + alias + "' does not exist or does not identify a key-related entry, " + ks.getProvider().getName();
                logger.error("getSignKeyAlias: {}", msg);
                throw new KeyStoreException(msg);
            }
            ks.getCertificate(alias);
            return alias;

        } catch (NoSuchAlgorithmException |  UnrecoverableKeyException ex) {
            logger.error("getSignKeyAlias: Get key|cert error for alias {}, {}:{}",
                    alias, ex.getClass(), ex.getMessage());
            throw ex;
        }
    }

    /**
     * Считываем ключи из файла
     *
     * @param storeType тип хранилища
     * @param file      файл может быть пустым
     * @param password  пароль может быть пустым
     * @return хранилище ключей
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static KeyStore loadKeyStore(String storeType, File file, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // A null or empty type falls back to PKCS12. For example, "" becomes "PKCS12" and uses
        // BC_PROVIDER, while "JKS" goes through the default provider lookup.
        String type = storeType == null || storeType.isEmpty() ? PKCS12 : storeType;
        if (logger.isDebugEnabled()) {
            logger.debug("loadKeyStore: <- type={}", type);
        }

        KeyStore ks = type.equalsIgnoreCase(PKCS12) ?
                KeyStore.getInstance(type, BC_PROVIDER) :
                KeyStore.getInstance(type);
        if (logger.isDebugEnabled()) {
            Provider provider = ks.getProvider();
            logger.debug("loadKeyStore: KeyStore provider={}", provider.getName());
        }

        // With no file, the store is initialized empty. A KeyStore must be loaded before any entry
        // can be read or written, which is why load is still called.
        if (file == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("loadKeyStore: Empty store");
            }
            ks.load(null, password == null ? null : password.toCharArray());
        } else if (!file.isFile()) {
            String msg = file.getAbsolutePath() + " is not file";
            logger.error("loadKeyStore: {}", msg);
            throw new IOException(msg);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("loadKeyStore: path={}", file.getAbsolutePath());
            }
            // try-with-resources closes the stream even when load fails, for example on a wrong
            // store password.
            try (FileInputStream fis = new FileInputStream(file)) {
                ks.load(fis, password == null ? null : password.toCharArray());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("loadKeyStore: -> ");
        }
        return ks;
    }

    /**
     * Считываем ключи из каталога
     *
     * @param dir каталог
     * @return открытое хранилище доверенных, не может быть null
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static KeyStore loadStoreDir(File dir) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The trust store is always an in-memory JKS from the default provider, whatever format
        // the certificate files are in.
        String type = JKS;
        if (logger.isDebugEnabled()) {
            logger.debug("loadStoreDir: <- type={}", type);
        }

        if (dir == null || !dir.isDirectory()) {
            String msg = dir == null ? "Directory can't be NULL" : dir.getAbsolutePath() + " is not directory";
            logger.error("loadStoreDir: {}", msg);
            throw new IOException(msg);
        }

        KeyStore ks = KeyStore.getInstance(type);
        // Loading with nulls creates an empty, usable store so that setCertificateEntry can be
        // called.
        ks.load(null, null);
        if (logger.isDebugEnabled()) {
            Provider provider = ks.getProvider();
            logger.debug("loadStoreDir: KeyStore provider={}", provider.getName());
        }

        // File.listFiles returns null when the directory cannot be read, which is handled
        // separately from the case where no file matches.
        File[] files = listFiles(dir);
        if (files == null) {
            String msg = "Can't list directory '" + dir.getAbsolutePath() + "'";
            logger.error("loadStoreDir: {}", msg);
            throw new IOException(msg);
        }

        // One X.509 factory is reused for every file in the directory.
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        boolean was = false;
        if (logger.isInfoEnabled()) {
            logger.info("loadStoreDir: path={}", dir);
        }
        for (File file : files) {
            // A sub-directory whose name ends in .cer or .crt passes the filter, so it is skipped
            // here.
            if (file.isDirectory()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("loadStoreDir: skip sub-directory, {}", file.getName());
                }
            } else
                try (FileInputStream fis = new FileInputStream(file)) {
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
                    ks.setCertificateEntry(file.getName(), cert);

                    if (logger.isDebugEnabled()) {
                        logger.debug("loadStoreDir: Add trusted cert {}", cert);
                    } else if (logger.isInfoEnabled()) {
                        logger.info("loadStoreDir: Add trusted cert, serial={}, issuer=[{}], subject=[{}]",
                                cert.getSerialNumber(), cert.getIssuerDN(), cert.getSubjectDN());
                    }
                    was = true;
                }
        }
        // was stays false when no file matched or only matching sub-directories were found, and
        // that case is reported as an empty directory.
        if (!was) {
            String msg = "Empty directory " + dir.getAbsolutePath();
            logger.error("loadStoreDir: {}", msg);
            throw new IOException(msg);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("loadStoreDir: -> ");
        }
        return ks;
    }

    /**
     * Suffixes are compared against the lower-cased file name, so "ROOT.CER" and "ca.Crt" both
     * match.
     */
    private static final String[] FILTER_PATTERNS = {
            ".cer",
            ".crt"
    };

    private static File[] listFiles(File dir) {
        return dir.listFiles((srcDir, fileName) -> {
            boolean match = false;
            for (String extension : FILTER_PATTERNS) {
                if (fileName.toLowerCase().endsWith(extension)) {
                    match = true;
                    break;
                }
            }
            return match;
        });
    }

    /**
     * Считываем ключи из файла JKS, только доверенные сертификаты
     *
     * @param file     файл
     * @param password пароль
     * @return открытое хранилище доверенных, не может быть null
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static KeyStore loadJksStore(File file, String password) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        String type = JKS;
        if (logger.isDebugEnabled()) {
            logger.debug("loadJksStore: <- type={}", type);
        }

        // A null path or a directory is rejected up front; a file that does not exist fails when
        // FileInputStream opens it.
        if (file == null || file.isDirectory()) {
            String msg = file == null ? "JKS store can't be NULL" : file.getAbsolutePath() + " is directory";
            logger.error("loadJksStore: {}", msg);
            throw new IOException(msg);
        }

        KeyStore ks = KeyStore.getInstance(type);
        try (FileInputStream fis = new FileInputStream(file)) {
            ks.load(fis, password == null ? null : password.toCharArray());
        }

        if (logger.isDebugEnabled()) {
            Provider provider = ks.getProvider();
            logger.debug("loadJksStore: KeyStore provider={}", provider.getName());
        }
        boolean was = false;
        // Only certificate entries count. A store that loads correctly but holds only private-key
        // entries is still rejected as empty.
        for (Enumeration<String> it = ks.aliases(); it.hasMoreElements(); ) {
            String alias = it.nextElement();
            if (ks.isCertificateEntry(alias)) {
                if (logger.isInfoEnabled()) {
                    logger.info("loadJksStore: alias={}", alias);
                }
                // The cast requires every trusted entry to be an X.509 certificate.
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                if (logger.isDebugEnabled()) {
                    logger.debug("loadJksStore: Add trusted cert {}", cert);
                } else if (logger.isInfoEnabled()) {
                    logger.info("loadJksStore: Add trusted cert, serial={}, issuer=[{}], subject=[{}]",
                            cert.getSerialNumber(), cert.getIssuerDN(), cert.getSubjectDN());
                }
                was = true;
            }
        }
        if (!was) {
            String msg = "Empty store " + file.getAbsolutePath();
            logger.error("loadJksStore: {}", msg);
            throw new IOException(msg);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("loadJksStore: -> ");
        }
        return ks;
    }

}
