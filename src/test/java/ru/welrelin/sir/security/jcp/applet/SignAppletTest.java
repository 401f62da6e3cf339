/*
 * Drives SignApplet through its public methods as a page would, against a key store file that each
 * test fills through Containers. Results are checked against the certificates Containers returns,
 * and signatures are checked with CMSSigner and XMLSigner. Failed calls return null or an empty
 * string and leave a message in getErrorCode, which stays null after a successful call.
 */
package ru.welrelin.sir.security.jcp.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.welrelin.sir.security.jcp.keystores.CryptoContext;
import ru.welrelin.sir.security.jcp.keystores.KeyStoreUtils;
import ru.welrelin.sir.security.jcp.signer.impl.CMSSigner;
import ru.welrelin.sir.security.jcp.signer.impl.XMLSigner;

/**
 * Работы апплета так, как их вызывает страница.
 */
public class SignAppletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SignApplet applet;

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder gives each test a new folder, so every test starts with no store file;
        // the property is set before the applet is created.
        System.setProperty("hdimage.store", folder.getRoot() + "/keys.p12");
        applet = new SignApplet();
    }

    @Test
    public void healthCheckNeedsJcpProvider() {
        assertTrue(applet.isValid());

        Provider jcp = Security.getProvider("JCP");
        // getProviders is 0-based while insertProviderAt is 1-based, hence the +1: JCP at index 2
        // goes back at position 3.
        int position = Arrays.asList(Security.getProviders()).indexOf(jcp) + 1;
        Security.removeProvider("JCP");
        try {
            assertFalse(JCPHealthChecker.check());
        } finally {
            // Restored in finally so later tests in the same JVM still find the provider even if
            // the assertion fails.
            Security.insertProviderAt(jcp, position);
        }
    }

    @Test
    public void keysListsEveryContainer() throws Exception {
        KeyStore store = KeyStore.getInstance(Containers.STORE);
        store.load(null, null);
        // A secret-key entry with no chain; the expected output leaves it out, and the two
        // containers are numbered 0 and 1.
        store.setKeyEntry("no certificate", new SecretKeySpec(new byte[32], "AES"), "0000".toCharArray(), null);
        store.store(null, null);
        X509Certificate first = Containers.put("first", "1111");
        X509Certificate second = Containers.put("second", "2222");

        String firstInfo = keyInfo(0, "first", first);
        String secondInfo = keyInfo(1, "second", second);
        // getKeysInfo is expected to be the getKeyList entries joined with commas.
        assertEquals(firstInfo + "," + secondInfo, applet.getKeysInfo());
        assertEquals(Arrays.asList(firstInfo, secondInfo), applet.getKeyList());
        assertNull(applet.getErrorCode());
    }

    @Test
    public void keysOfEmptyStore() {
        // Without a store file the store loads empty, which is not an error.
        assertEquals("", applet.getKeysInfo());
        assertEquals(Collections.emptyList(), applet.getKeyList());
        assertNull(applet.getErrorCode());
    }

    @Test
    public void certificateOfContainer() throws Exception {
        X509Certificate certificate = Containers.put("first", "1111");

        String encoded = applet.getCertificate("first");
        assertArrayEquals(certificate.getEncoded(), Base64.getDecoder().decode(encoded));
        assertEquals(encoded, KeyStoreUtils.getEncodedCertificate(Containers.STORE, "first"));
        assertNull(applet.getErrorCode());
    }

    @Test
    public void certificateErrors() throws Exception {
        Containers.put("first", "1111");

        assertNull(applet.getCertificate("unknown"));
        assertNotNull(applet.getErrorCode());

        assertNull(applet.getCertificate(""));
        // The exact message text is compared, so changing it in the applet breaks this test.
        assertEquals("Argument [alias] mast be not empty", applet.getErrorCode());
    }

    @Test
    public void signCmsVerifies() throws Exception {
        X509Certificate certificate = Containers.put("first", "1111");
        byte[] data = "платёж 42".getBytes("UTF-8");

        String sign = applet.signCMS("first", "1111", Base64.getEncoder().encodeToString(data));
        assertNull(applet.getErrorCode());

        // Verification uses only the certificate, so no private key is needed.
        CryptoContext context = new CryptoContext(certificate, null);
        CMSSigner signer = new CMSSigner();
        assertTrue(signer.verify(Base64.getDecoder().decode(sign), data, context));
        // The signature carries no data, so a changed payload must make verification fail.
        assertFalse(signer.verify(Base64.getDecoder().decode(sign), "платёж 43".getBytes("UTF-8"), context));
    }

    @Test
    public void signCmsErrors() throws Exception {
        Containers.put("first", "1111");
        String data = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3});

        // A wrong PIN yields an empty string, not null, with the error code set.
        assertEquals("", applet.signCMS("first", "0000", data));
        assertNotNull(applet.getErrorCode());

        assertEquals("", applet.signCMS("first", "1111", "not base64!"));
        assertNotNull(applet.getErrorCode());
    }

    @Test
    public void signXmlVerifies() throws Exception {
        X509Certificate certificate = Containers.put("first", "1111");
        String xml = "<doc><sum>42</sum></doc>";

        String sign = applet.signXml("first", "1111", xml);
        assertNull(applet.getErrorCode());

        CryptoContext context = new CryptoContext(certificate, null);
        XMLSigner signer = new XMLSigner();
        assertTrue(signer.verify(Base64.getDecoder().decode(sign), xml.getBytes(), context));
        assertFalse(signer.verify(Base64.getDecoder().decode(sign), "<doc><sum>43</sum></doc>".getBytes(), context));
    }

    @Test
    public void signXmlNeedsData() throws Exception {
        // No container exists here, yet the error names signInfo, so the empty data is rejected
        // before the store is read.
        assertEquals("", applet.signXml("first", "1111", ""));
        assertEquals("Argument [signInfo] mast be not empty", applet.getErrorCode());
    }

    private static String keyInfo(int index, String alias, X509Certificate certificate) {
        // For index 0 and alias first this gives 0::first::first Org::first Org:::::::: followed
        // by the two validity dates, each as month, day, time, year and GMT with the zone offset,
        // in the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd HH:mm:ss yyyy 'GMT'Z");
        return index + "::" + alias + "::" + alias + " Org::" + alias + " Org::::::::"
                + format.format(certificate.getNotBefore()) + "::" + format.format(certificate.getNotAfter());
    }
}
