/*
 * Registers the Bouncy Castle provider, makes the KSE style the default for rendering X500 names,
 * and sets a Bouncy Castle ASN.1 integer system property, all JVM-wide.
 */
package com.melvetia.secshared.cert;

import java.security.Security;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kse.crypto.x509.KseX500NameStyle;

/**
 * Utility methods for setting up the security environment
 */
public class SetupUtils {

    public static void initSecurity() {
        Security.addProvider(new BouncyCastleProvider());
        X500Name.setDefaultStyle(KseX500NameStyle.INSTANCE);

        System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer", "true");
    }
}
