package com.melvetia.secshared.cert;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.IOException;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kse.crypto.x509.X509Ext;
import org.kse.crypto.x509.X509ExtensionType;

/**
 * Adapter around the X509Ext extension.
 */
public class CertExtension {
    private Log logger = LogFactory.getLog(getClass());
    private X509Ext kseExtension;
    private Cert cert;

    /**
     * Create a new extension
     *
     * @param kseExtension the wrapped extension
     * @param cert the certificate the extension belongs to
     */
    public CertExtension(X509Ext kseExtension, Cert cert) {
        this.kseExtension = kseExtension;
        this.cert = cert;
    }

    /**
     * OID string
     *
     * @return OID string
     */
    @JsonGetter
    public String oid() {
        return kseExtension.getOid().toString();
    }

    /**
     * Human readable name of the extension
     *
     * @return name
     */
    @JsonGetter
    public String name() {
        return kseExtension.getName();
    }

    /**
     * Null when the extension data cannot be read; the failure is only logged, never thrown.
     */
    @JsonGetter
    public X509ExtensionType type() {
        X509ExtensionType type = null;
        try {
            type = kseExtension.getType();
        } catch (IOException e) {
            processException(e);
        }
        return type;
    }

    /**
     * Return true if this extension has a critical bit
     *
     * @return true if the extension is critical
     */
    public boolean isCritical() {
        return kseExtension.isCriticalExtension();
    }

    /**
     * One or more values associated with this extension.
     * They represented as "name: value" pairs
     *
     * @return a list containing the extension's values. It may have one or more elements, or if no values,
     * then an empty list is returned
     */
    @JsonGetter
    public List<String> value() {
        String rawVal = null;
        try {
            rawVal = kseExtension.getStringValue();
        } catch (IOException e) {
            processException(e);
        }
        // An unreadable or absent value gives an empty list rather than null.
        if (rawVal == null) {
            return new ArrayList<>();
        }

        // Trailing newlines are stripped first so the split does not end with an empty entry;
        // adjacent newlines inside the value count as one separator.
        rawVal = StringUtils.stripEnd(rawVal, "\n");
        List<String> vals = Arrays.asList(StringUtils.splitByWholeSeparator(rawVal, "\n"));

        return vals.stream()
                .map(this::stripOid)
                .collect(Collectors.toList());
    }

    /**
     * Return a list of values without their labels, in case they were in the "name: value" format
     *
     * @return a list of values without labels or an empty list if no values found
     */
    public List<String> valuesWithoutLabels() {
        List<String> nameValues = value();
        List<String> values = new ArrayList<>();
        for (String nameVal : nameValues) {
            // Entries without ": " give an empty string and are dropped as blank. For "a: b: c"
            // only "c" is kept, since the split is at the last ": ".
            String val = StringUtils.substringAfterLast(nameVal, ": ");
            val = StringUtils.strip(val);
            if (StringUtils.isNotBlank(val)) {
                values.add(val);
            }
        }
        return values;
    }

    /**
     * Removes a trailing parenthesised suffix and the spaces before it, e.g. "abc (x)" becomes
     * "abc". Values not ending in ")" are returned unchanged.
     */
    private String stripOid(String val) {
        if (val.endsWith(")")) {
            val = StringUtils.substringBeforeLast(val, "(");
            val = StringUtils.stripEnd(val, " ");
        }
        return val;
    }

    private void processException(IOException e) {
        logger.warn(String.format("Unable to read extension '%s', the certificate '%s' could be corrupt",
                kseExtension.getName(), cert.cnOrOu()));
    }

    /**
     * Joins values and appends criticality, e.g. "v1; v2 (crit)". With no values the result is "
     * (non-crit)", with a leading space.
     */
    String formatVal() {
        String s = StringUtils.join(value(), "; ");
        s += " " + formatCriticality();
        return s;
    }

    private String formatCriticality() {
        String crit = isCritical() ? "crit" : "non-crit";
        return "(" + crit + ")";
    }

    /**
     * Factory method for obtaining extensions of the specified certificate
     *
     * @return A list of extensions, it may be empty if no extensions are found
     */
    static List<CertExtension> obtainExtensions(Cert cert) {

        // Either OID set can be null when the certificate has no extensions; extFromOids treats
        // null as empty.
        X509Extension extensions = cert.x509();
        Set<String> critExts = extensions.getCriticalExtensionOIDs();
        Set<String> nonCritExts = extensions.getNonCriticalExtensionOIDs();
        List<CertExtension> exts = new ArrayList<>();

        // Critical extensions come before non-critical ones in the result.
        exts.addAll(extFromOids(cert, extensions, critExts, true));
        exts.addAll(extFromOids(cert, extensions, nonCritExts, false));

        return exts;
    }

    /**
     * Create a map of extensions by extension's type
     */
    static Map<X509ExtensionType, CertExtension> extListToMap(List<CertExtension> exts) {
        // Extensions sharing a type collapse to the last one in list order; a null type is a valid
        // key in this map.
        Map<X509ExtensionType, CertExtension> extByType = new HashMap<>();
        for (CertExtension ext : exts) {
            extByType.put(ext.type(), ext);
        }
        return extByType;
    }

    private static List<CertExtension> extFromOids(Cert cert, X509Extension extensions, Set<String> oids, boolean isCritical) {
        List<CertExtension> exts = new ArrayList<>();
        if (oids != null) {
            for (String extOid : oids) {
                byte[] value = extensions.getExtensionValue(extOid);
                X509Ext kseExt = new X509Ext(new ASN1ObjectIdentifier(extOid), value, isCritical);
                // Extensions whose name is blank are left out of the result.
                if (StringUtils.isNotBlank(kseExt.getName())){
                    exts.add(new CertExtension(kseExt, cert));
                }
            }
        }
        return exts;
    }
}
