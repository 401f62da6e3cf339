/*
 * Stand-in for the CryptoPro JCP security provider, which can't be had here. It registers under
 * the name "JCP" the two services that the applet asks for and hands the crypto work on to
 * Bouncy Castle: the GOST R 34.11-94 / GOST R 34.10-2001 signature and the HDImageStore key store.
 */
package ru.CryptoPro.JCP;

import java.security.Provider;

public class JCP extends Provider {

    public JCP() {
        super("JCP", 1.0, "Stand-in for CryptoPro JCP (GOST signature and HDImageStore on Bouncy Castle)");
        put("Signature.GOST3411withGOST3410EL", "org.bouncycastle.jcajce.provider.asymmetric.ecgost.SignatureSpi");
        put("KeyStore.HDImageStore", HDImageStore.class.getName());
    }
}
