// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.x509;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * One certificate extension. getStringValue gives one entry per line, as "Label: value" where the
 * entry has a value and "Name (OID)" for identifiers.
 */
public class X509Ext {
    private static final String[] NAME_LABELS = { "Other Name", "RFC 822 Name", "DNS Name", "X400 Address",
            "Directory Name", "EDI Party Name", "URI", "IP Address", "Registered ID" };
    private static final int[] KEY_USAGE_BITS = { KeyUsage.digitalSignature, KeyUsage.nonRepudiation,
            KeyUsage.keyEncipherment, KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign,
            KeyUsage.cRLSign, KeyUsage.encipherOnly, KeyUsage.decipherOnly };
    private static final String[] KEY_USAGE_LABELS = { "Digital Signature", "Non Repudiation", "Key Encipherment",
            "Data Encipherment", "Key Agreement", "Certificate Signing", "CRL Signing", "Encipher Only", "Decipher Only" };
    private static final Map<String, String> EKU_NAMES = Map.of(
            "1.3.6.1.5.5.7.3.1", "TLS Web Server Authentication", "1.3.6.1.5.5.7.3.2", "TLS Web Client Authentication",
            "1.3.6.1.5.5.7.3.3", "Code Signing", "1.3.6.1.5.5.7.3.4", "Email Protection",
            "1.3.6.1.5.5.7.3.8", "Time Stamping", "1.3.6.1.5.5.7.3.9", "OCSP Signing", "2.5.29.37.0", "Any Extended Key Usage");

    private final ASN1ObjectIdentifier oid;
    private final byte[] value;
    private final boolean critical;

    /**
     * @param value the extension as returned by X509Certificate.getExtensionValue (a DER OCTET STRING)
     */
    public X509Ext(ASN1ObjectIdentifier oid, byte[] value, boolean critical) {
        this.oid = oid;
        this.value = value;
        this.critical = critical;
    }

    public ASN1ObjectIdentifier getOid() {
        return oid;
    }

    public boolean isCriticalExtension() {
        return critical;
    }

    /** Null for extensions this stand-in does not know. */
    public X509ExtensionType getType() throws IOException {
        return type();
    }

    /** Null for extensions this stand-in does not know. */
    public String getName() {
        X509ExtensionType type = type();
        return type == null ? null : type.friendly;
    }

    private X509ExtensionType type() {
        for (X509ExtensionType type : X509ExtensionType.values()) {
            if (type.oid.equals(oid.getId())) return type;
        }
        return null;
    }

    public String getStringValue() throws IOException {
        X509ExtensionType type = type();
        // Only the five types listed in X509ExtensionType are decoded here, so any other
        // extension, such as Certificate Policies or CRL Distribution Points, gives null in this
        // stub, whereas KeyStore Explorer renders a value for many more extension types.
        if (type == null) return null;
        StringBuilder sb = new StringBuilder();
        try {
            byte[] ext = ASN1OctetString.getInstance(value).getOctets();
            switch (type) {
            case SUBJECT_ALTERNATIVE_NAME:
                for (GeneralName name : GeneralNames.getInstance(ext).getNames()) {
                    sb.append(generalName(name, false)).append('\n');
                }
                break;
            case KEY_USAGE:
                KeyUsage keyUsage = KeyUsage.getInstance(ext);
                for (int i = 0; i < KEY_USAGE_BITS.length; i++) {
                    if (keyUsage.hasUsages(KEY_USAGE_BITS[i])) sb.append(KEY_USAGE_LABELS[i]).append('\n');
                }
                break;
            case EXTENDED_KEY_USAGE:
                for (KeyPurposeId usage : ExtendedKeyUsage.getInstance(ext).getUsages()) {
                    sb.append(named(EKU_NAMES.get(usage.getId()), usage.getId())).append('\n');
                }
                break;
            case BASIC_CONSTRAINTS:
                BasicConstraints bc = BasicConstraints.getInstance(ext);
                sb.append(bc.isCA() ? "Subject is a CA\n" : "Subject is not a CA\n");
                sb.append("Path Length Constraint: ").append(bc.getPathLenConstraint() == null ? "None" : bc.getPathLenConstraint()).append('\n');
                break;
            case AUTHORITY_INFORMATION_ACCESS:
                int i = 1;
                for (AccessDescription ad : AuthorityInformationAccess.getInstance(ext).getAccessDescriptions()) {
                    ASN1ObjectIdentifier method = ad.getAccessMethod();
                    String methodName = AccessDescription.id_ad_ocsp.equals(method) ? "OCSP"
                            : AccessDescription.id_ad_caIssuers.equals(method) ? "CA Issuers" : null;
                    sb.append("Authority Information Access [").append(i++).append("]:\n");
                    sb.append("    Access Method: ").append(named(methodName, method.getId())).append('\n');
                    sb.append("    Access Location:\n");
                    sb.append("        ").append(generalName(ad.getAccessLocation(), true)).append('\n');
                }
                break;
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new IOException("Could not decode extension " + oid.getId(), e);
        }
        return sb.toString();
    }

    private static String named(String name, String oid) {
        return name == null ? oid : name + " (" + oid + ")";
    }

    private static String generalName(GeneralName name, boolean uriAsLink) throws IOException {
        String value = name.getName().toString();
        switch (name.getTagNo()) {
        case GeneralName.iPAddress:
            value = InetAddress.getByAddress(ASN1OctetString.getInstance(name.getName()).getOctets()).getHostAddress();
            break;
        case GeneralName.directoryName:
            value = X500Name.getInstance(name.getName()).toString();
            break;
        case GeneralName.uniformResourceIdentifier:
            if (uriAsLink) value = "<a href=\"" + value + "\">" + value + "</a>";
            break;
        default:
        }
        return NAME_LABELS[name.getTagNo()] + ": " + value;
    }
}
