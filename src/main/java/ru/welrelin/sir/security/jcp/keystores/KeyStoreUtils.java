/*
 * Opens a key store of the requested type for each call, then returns what it holds for the given
 * aliases. That can be a private key and a certificate wrapped in a CryptoContext, the certificate
 * alone, or that certificate's encoded form as Base64. Each method builds its own KeyStore
 * instance, so no state is shared between calls.
 */
package ru.welrelin.sir.security.jcp.keystores;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.apache.commons.codec.binary.Base64;

public class KeyStoreUtils {

    public static CryptoContext loadCryptoContext(String store, String certAlias, String keyAlias, String keyPassword) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException,
            IOException,
            UnrecoverableKeyException {

        KeyStore keystore = KeyStore.getInstance(store);
        // No input stream or password is given. A store type that reads no stream takes its
        // entries from its provider; otherwise the store starts empty.
        keystore.load(null, null);
        // keyPassword must not be null, because toCharArray is called on it. An unknown keyAlias
        // gives null from getKey, and that null then goes into the context.
        PrivateKey privateKey = (PrivateKey)keystore.getKey(keyAlias, keyPassword.toCharArray());
        Certificate certificate = keystore.getCertificate(certAlias);

        return new CryptoContext(certificate, privateKey);
    }

    public static Certificate loadCertificate(String store, String certAlias) throws KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException,
            IOException {
        KeyStore keystore = KeyStore.getInstance(store);
        keystore.load(null, null);
        return keystore.getCertificate(certAlias);
    }

    public static String getEncodedCertificate(String store, String certAlias) throws CertificateException,
            NoSuchAlgorithmException,
            KeyStoreException,
            IOException {
        Certificate cert = loadCertificate(store, certAlias);
        // An alias with no certificate makes loadCertificate return null, so getEncoded then
        // throws a NullPointerException.
        return Base64.encodeBase64String(cert.getEncoded());
    }
}
