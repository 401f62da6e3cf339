/*
 * Stand-in for the HDImageStore key store of CryptoPro JCP, which can't be had here. Its key
 * containers are the entries of one PKCS#12 file named by the system property "hdimage.store",
 * kept without a store password; each private key is protected by its own PIN. Loading with a null
 * stream reads that file (no file: an empty store), storing with a null stream writes it back; the
 * rest is handed on to the JDK's own PKCS12 key store.
 */
package ru.CryptoPro.JCP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

public class HDImageStore extends KeyStoreSpi {

    private final KeyStore store;

    public HDImageStore() throws KeyStoreException {
        store = KeyStore.getInstance("PKCS12");
    }

    private static File file() {
        return new File(System.getProperty("hdimage.store"));
    }

    /**
     * The JDK's store throws KeyStoreException only when it is not loaded, and KeyStore calls these
     * methods only after load.
     */
    private static <T> T call(Callable<T> action) {
        try {
            return action.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (stream != null || !file().exists()) {
            store.load(stream, password);
            return;
        }
        try (InputStream in = new FileInputStream(file())) {
            store.load(in, null);
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            if (stream != null) {
                store.store(stream, password);
                return;
            }
            try (OutputStream out = new FileOutputStream(file())) {
                store.store(out, null);
            }
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store.getKey(alias, password);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return call(() -> store.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return call(() -> store.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return call(() -> store.getCreationDate(alias));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        store.setCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        store.deleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return call(() -> store.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return call(() -> store.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return call(() -> store.size());
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return call(() -> store.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return call(() -> store.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return call(() -> store.getCertificateAlias(cert));
    }
}
