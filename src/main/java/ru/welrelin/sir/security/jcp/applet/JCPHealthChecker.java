/*
 * Reports whether the GOST signing setup is usable: a security provider named "JCP" must be
 * registered, and a "GOST3411withGOST3410EL" Signature must be obtainable. check() combines both
 * tests.
 */
package ru.welrelin.sir.security.jcp.applet;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JCPHealthChecker {

    /**
     * Messages are logged under the SignApplet class name, so they share that logger.
     */
    private static final Logger logger = Logger.getLogger(SignApplet.class.getName());

    private static boolean checkJCP(){
        boolean ret = false;
        Provider[] provs = Security.getProviders();
        for (Provider prov : provs) {

            if ("JCP".equals(prov.getName())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private static boolean checkJCPwork(){
        boolean ret;

        try {
            // This call only looks up the algorithm, and no key is used. Without a provider name
            // it searches every registered provider, so success need not come from JCP.
            Signature.getInstance("GOST3411withGOST3410EL");
            ret = true;
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, e.getLocalizedMessage());
            ret = false;
        }

        return ret;
    }

    public static boolean check(){
        // The && operator short-circuits, so the algorithm lookup runs only after the "JCP"
        // provider has been found.
        return checkJCP() && checkJCPwork();
    }
}
