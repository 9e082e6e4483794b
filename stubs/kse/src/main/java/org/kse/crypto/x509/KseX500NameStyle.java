// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.x509;

import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class KseX500NameStyle extends BCStyle {
    public static final X500NameStyle INSTANCE = new KseX500NameStyle();
}
