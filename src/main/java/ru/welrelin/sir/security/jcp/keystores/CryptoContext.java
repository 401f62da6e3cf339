package ru.welrelin.sir.security.jcp.keystores;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Контекст подписи: сертификат и приватный ключ ключевого контейнера.
 *
 * @see KeyStoreUtils#loadCryptoContext(String, String, String, String)
 */
public class CryptoContext {

    /**
     * Сертификат ключевого контейнера.
     */
    private final Certificate certificate;

    /**
     * Приватный ключ ключевого контейнера.
     */
    private final PrivateKey privateKey;

    /**
     * Neither part is checked for null. The tests build a context with a certificate and a null
     * key, and verify reads only the certificate.
     */
    public CryptoContext(Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    /**
     * @return  сертификат ключевого контейнера.
     */
    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return  приватный ключ ключевого контейнера.
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
