/*
 * Creates a GOST R 34.10-2001 key pair through Bouncy Castle, wraps its public key in a
 * self-signed certificate valid for one day, and saves both as one PIN-protected key entry in the
 * HDImageStore key store. Each call loads the store, adds its entry and writes the whole store
 * back, so containers put earlier in the same test are kept.
 */
package ru.welrelin.sir.security.jcp.applet;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Тестовые ключевые контейнеры: пара ключей ГОСТ Р 34.10-2001 и сертификат,
 * записанные в хранилище {@code HDImageStore} (файл из {@code hdimage.store}).
 */
final class Containers {

    /**
     * Key store type shared with tests that open the same store directly.
     */
    static final String STORE = "HDImageStore";

    /**
     * Добавляет в хранилище контейнер с ключом и самоподписанным сертификатом {@code CN=alias, O=Org}.
     *
     * @return  сертификат контейнера.
     */
    static X509Certificate put(String alias, String pin) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        KeyPair keyPair = generator.generateKeyPair();

        X500Name name = new X500Name("CN=" + alias + ", O=Org");
        // The same moment serves as serial number and start of validity; the end is 86400000 ms,
        // or 24 hours, later.
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now), new Date(now + 86400000L), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("GOST3411withECGOST3410").setProvider("BC").build(keyPair.getPrivate())));

        KeyStore store = KeyStore.getInstance(STORE);
        // A null stream reads the file named by hdimage.store, or gives an empty store when there
        // is no file yet.
        store.load(null, null);
        // The chain holds only the self-signed certificate, and the PIN protects only this private
        // key.
        store.setKeyEntry(alias, keyPair.getPrivate(), pin.toCharArray(), new Certificate[] {certificate});
        // Without this write the new entry would stay in this KeyStore object and the applet would
        // not see it.
        store.store(null, null);
        return certificate;
    }
}
