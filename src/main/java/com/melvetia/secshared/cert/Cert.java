/*
 * Wraps an X509Certificate in a Cert that copies out its subject and issuer DNs, validity dates,
 * signature algorithm, public key algorithm and size, and parsed extensions, and adds issuer links
 * so certs form chains. Lists of certificates become chains by matching each cert's issuer DN
 * string to another cert's subject DN, with the issuer also recording the certs it issued;
 * chain(), rootCert() and isSelfSigned() then walk or test those links. Equality and hashing rest
 * on id(), built from issuer CN/OU, subject CN and serial. The remaining methods turn certs or
 * chains into report rows, file names, location sets and joined text.
 */
package com.melvetia.secshared.cert;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.reportframework.ReportCell;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.util.FilePathUtils;
import com.melvetia.util.UrlUtils;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.kse.crypto.CryptoException;
import org.kse.crypto.KeyInfo;
import org.kse.crypto.keypair.KeyPairUtil;
import org.kse.crypto.x509.X509CertUtil;
import org.kse.crypto.x509.X509ExtensionType;

/**
 * Simple Cert Wrapper.
 */
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
public class Cert extends CryptoItem {
    private static final Log logger = LogFactory.getLog(Cert.class);

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private Date validUntil;
    private Date validFrom;
    private String subject;
    private String issuer;
    private String sigAlgName;
    private String keyAlg;
    private Integer keySize;
    private String label;
    @JsonIgnore
    private X509Certificate x509;
    private List<CertExtension> exts;
    /**
     * Lookup by extension type built from exts in fromX509, which is the only place in this class
     * that creates a Cert; every extension accessor below reads from this map.
     */
    private Map<X509ExtensionType, CertExtension> extByType;

    /**
     * Upward link to the issuing cert, set by linkCerts or by callers through issuerCert(Cert);
     * when null, verifyAndGetException checks the signature against this cert's own key.
     */
    private Cert issuerCert;
    /**
     * Filled only by linkCerts through addIssuedCert; a non-empty list is what makes isIssuer()
     * true, so an issuer attached only through issuerCert(Cert) leaves its own list untouched.
     */
    private final List<Cert> issuedChildren = new ArrayList<>();
    public static final String SELF_SIGNED_HEADER = "Is Self Signed";
    public static final String SUBJECT_HEADER = "Subject";

    /**
     * We use a sorted set so locations always appear in the same order.
     */
    private final SortedSet<String> locations = new TreeSet<>();

    /**
     * Every Cert starts with crypto type CERT; fromX509 fills in the rest.
     */
    private Cert() {
        this.cryptoType(CryptoType.CERT);
    }

    /**
     * Converts an X509Certificate to a Cert.
     * @param x509 An X509 certificate
     * @return The cert wrapper
     */
    public static Cert fromX509(X509Certificate x509) {
        return fromX509(x509, null);
    }

    /**
     * Subject and issuer are set before populateKeyInfo because its warning prints
     * toFriendlyString(), which is id() and parses the issuer DN and reads the serial.
     * CertExtension.obtainExtensions receives the partly built cert after x509 is set. The label
     * may be null.
     */
    public static Cert fromX509(X509Certificate x509, String label) {
        Cert cert = new Cert();
        cert.x509 = x509;
        cert.subject = x509.getSubjectDN().toString();
        cert.issuer = x509.getIssuerDN().toString();
        cert.validUntil = x509.getNotAfter();
        cert.validFrom = x509.getNotBefore();
        cert.sigAlgName = x509.getSigAlgName();

        populateKeyInfo(cert, x509);

        cert.exts = CertExtension.obtainExtensions(cert);
        cert.extByType = CertExtension.extListToMap(cert.exts);

        cert.label = label;
        return cert;
    }
    /**
     * On CryptoException this logs a warning, leaves keyAlg and keySize null, and returns null, so
     * keyAlgAndSize and the report cells then see nulls; fromX509 ignores the return value.
     */
    private static KeyInfo populateKeyInfo(Cert cert, X509Certificate x509) {
        KeyInfo keyInfo = null;
        try {
            keyInfo = KeyPairUtil.getKeyInfo(x509.getPublicKey());
            cert.keyAlg = keyInfo.getAlgorithm();
            cert.keySize = keyInfo.getSize();
        } catch (CryptoException e) {
            logger.warn("Unable to obtain public key information for the certificate " + cert.toFriendlyString());
        }
        return keyInfo;
    }

    /**
     * Reads every certificate in the PEM text as US-ASCII bytes, links them, and returns the end
     * of the longest chain with the label applied. A parse failure becomes
     * UnrecoverableSecException naming the cert, or an empty name when certName is null.
     */
    public static Cert fromPem(String certName, String pemEncodedX509) {
        X509Certificate[] certs;
        try {
            certs = X509CertUtil.loadCertificates(pemEncodedX509.getBytes(StandardCharsets.US_ASCII));
        } catch (CryptoException e) {
            throw new UnrecoverableSecException("Error attempting to read the certificate %s", e, certName == null ? "" : certName);
        }
        Cert cert = longestChainFromX509List(Arrays.asList(certs));
        if (cert != null) cert.label = certName;
        return cert;
    }

    public static Cert fromPem(String pemEncodedX509) {
        return fromPem(null, pemEncodedX509);
    }


    /**
     * Creates a list of certs, where each cert will either be linked to its issuer or have a null issuer if there
     * is no issuer in the list.
     * @param x509Chain
     * @return List of end certs (where each end cert is the end of an issuer chain).
     */
    public static List<Cert> chainsFromX509List(List<X509Certificate> x509Chain) {
        List<Cert> certs = x509sToUnlinkedCerts(x509Chain);
        return chainsFromList(certs);
    }

    public static List<Cert> chainsFromList(List<Cert> certs) {
        linkCerts(certs);
        List<Cert> endCerts = new ArrayList<>();
        for (Cert cert : certs) {
            if (!cert.isIssuer()) endCerts.add(cert);
        }
        return endCerts;
    }

    /**
     * Returns the end cert in the longest certificate chain within the passed chain.
     * @param x509Chain
     */
    public static Cert longestChainFromX509List(List<X509Certificate> x509Chain) {
        if (x509Chain.isEmpty()) return null;

        List<Cert> certs = x509sToUnlinkedCerts(x509Chain);
        linkCerts(certs);
        // chain() counts the cert itself, and only a strictly longer chain replaces the current
        // pick, so ties keep the earliest cert. For example, [R, I, L] with chain sizes 1, 2 and 3
        // returns L.
        Cert maxChainCert = certs.get(0);
        for (Cert cert : certs) {
            if (maxChainCert == null || cert.chain().size() > maxChainCert.chain().size()) {
                maxChainCert = cert;
            }
        }
        return maxChainCert;
    }

    public static List<Cert> x509sToUnlinkedCerts(List<X509Certificate> x509s) {
        List<Cert> certs = new ArrayList<>();
        for (X509Certificate x509 : x509s) certs.add(fromX509(x509));
        return certs;
    }

    public static void linkCerts(List<Cert> certs) {
        // Keyed by the exact subject DN string; when two certs share a subject, the later one
        // overwrites the earlier one.
        Map<String, Cert> subjCert = new HashMap<>();
        for (Cert cert : certs) {
            subjCert.put(cert.subject, cert);
        }

        for (Cert cert : certs) {
            Cert issuerCert = subjCert.get(cert.issuer);
            // A cert whose subject matches its issuer's subject, ignoring case, is not linked, so
            // a cert naming itself as issuer keeps a null issuerCert instead of pointing at
            // itself.
            if (issuerCert != null && !StringUtils.equalsIgnoreCase(cert.subject(), issuerCert.subject())) {
                cert.issuerCert(issuerCert);
                issuerCert.addIssuedCert(cert);
            }
        }
    }

    private void addIssuedCert(Cert cert) {
        issuedChildren.add(cert);
    }

    public X509Certificate x509() {
        return x509;
    }

    /**
     * Builds "issuerCnOrOu|subjectCn|serial". For example, issuer CN "Root CA", subject CN "app"
     * and serial 42 give "Root CA|app|42", and a subject without a CN gives "Root CA||42".
     */
    public String id() {
        String id = "";
        if (issuer != null) id += issuerCnOrOu();
        id += "|";
        if (subjectCn() != null) id += subjectCn();
        id += "|";
        id += serial().toString();
        return id;
    }

    public boolean isIssuer() {
        return !issuedChildren.isEmpty();
    }

    public boolean isRootCA() {
        // A root CA here must have issued at least one linked cert and verify under its own key
        // with no linked issuer, so a lone self-signed cert does not count.
        return !issuedChildren.isEmpty() && isSelfSigned();
    }

    public byte[] derEncoded() {
        try {
            return x509.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new UnrecoverableSecException("Unable to convert certificate '%s' into DER format", e, cnOrOu());
        }
    }

    /**
     * Converts the certificate to PEM.
     * @return PEM encoded certificate
     */
    @Override
    public String asPem() {
        try {
            return X509CertUtil.getCertEncodedX509Pem(x509());
        } catch (CryptoException e) {
            throw new UnrecoverableSecException("Unable to convert certificate '%s' into PEM format", e, cnOrOu());
        }
    }

    @Override
    public String deriveFileName() {
        String name = null;
        // Only non-issuer certs take a name from their location: the file base name, the keystore
        // entry name, the endpoint form or the URL form. Issuers, other location types and null
        // names fall back to the CN/OU with each whitespace character replaced, so "My Root CA"
        // becomes "My_Root_CA".
        if (!isIssuer()) {
            switch (locationType()) {
                case FILE: {
                    name = FilenameUtils.getBaseName(file().getPath());
                } break;
                case KEYSTORE: {
                    name = name();
                } break;
                case ENDPOINT: {
                    name = endpointAsName();
                } break;

                case URL: {
                    name = urlAsName(url());
                    break;
                }
                default: {
                }
            }
        }
        if (name == null) name = fileNameFromCnOu();
        return name;
    }


    private String fileNameFromCnOu() {
        return RegExUtils.replaceAll(this.cnOrOu(), "\\s", "_");
    }

    /**
     * Returns a list of child certs or an empty list if there aren't any.
     */
    public List<Cert> issuedCerts() {
        // Returns the live list rather than a copy, so changes made through it alter isIssuer().
        return issuedChildren;
    }

    public String rootCnOrOu() {
        return getCnOrOu(rootCert());
    }

    public String cnOrOu() {
        return getCnOrOu(this);
    }

    @JsonIgnore
    private static String getCnOrOu(Cert cert) {
        // Prefers the subject CN and falls back to the OU; returns null when neither exists or
        // when cert is null, which rootCnOrOu can pass in.
        if (cert == null) return null;
        String cnOrOu = cert.subjectCn();
        if (cnOrOu == null) cnOrOu = cert.subjectOu();
        return cnOrOu;
    }

    /**
     * Returns the last certificate of the chain.
     */
    public Cert rootCert() {
        // chain() always contains this cert, so the last element is the top-most linked cert,
        // which may be an intermediate when its own issuer was never linked.
        List<Cert> chain = chain();
        if (chain.size() <= 0 && !isSelfSigned()) return null;
        return chain.get(chain.size() - 1);
    }

    /**
     * Returns the list of certificates from the current certificate up to the root CA.
     */
    public List<Cert> chain() {
        List<Cert> certs = new ArrayList<>();
        Cert curCert = this;
        // The do-while puts the starting cert first even when it has no issuer, and the walk stops
        // at the first cert whose issuerCert is null.
        do {
            certs.add(curCert);
            curCert = curCert.issuerCert;
        } while (curCert != null);
        return certs;
    }

    public static List<Cert> expandChains(List<Cert> leafCerts) {
        List<Cert> allCerts = new ArrayList<>();
        // Chains are concatenated without removing repeats, so a root shared by two leaves appears
        // twice.
        for (Cert cert : leafCerts) {
            allCerts.addAll(cert.chain());
        }
        return allCerts;
    }

    @JsonIgnore
    public boolean isValidSig() {
        return verifyAndGetException() == null;
    }

    public Exception verifyAndGetException() {
        Exception verificationEx = null;
        // With no linked issuer the signature is checked against the cert's own public key, which
        // passes only for a self-signed cert. Failures are returned instead of thrown, and null
        // means the signature verified.
        Cert signingCert = this.issuerCert;
        if (signingCert == null) signingCert = this;
        try {
            x509.verify(signingCert.x509.getPublicKey());
        } catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
            verificationEx = e;
        }
        return verificationEx;
    }

    public boolean isSelfSigned() {
        return this.issuerCert == null && isValidSig();
    }

    @Override
    public Date validUntil() {
        return this.validUntil;
    }

    public Date validFrom() {
        return this.validFrom;
    }

    @Override
    @JsonGetter
    public Integer expirationInDays() {
        // Gives the whole days from now until validUntil: positive while valid and negative once
        // expired. For example, validUntil ten days and a few hours ahead makes
        // daysBetween(validUntil, now) equal -10, and the method returns 10.
        DateTime startDate = new DateTime(validUntil);
        DateTime endDate = new DateTime();
        return -Days.daysBetween(startDate, endDate).getDays();
    }

    public int durationInDays() {
        // Stays -1 when either date is missing; otherwise it is the whole days from validFrom to
        // validUntil.
        int duration = -1;
        if (validFrom != null && validUntil != null) {
            Days d = Days.daysBetween(new DateTime(validFrom), new DateTime(validUntil));
            duration = d.getDays();
        }
        return duration;
    }

    @JsonGetter
    public String subject() {
        return subject;
    }

    @JsonGetter
    public String issuer() {
        return issuer;
    }

    @JsonGetter
    public String sigAlgName() {
        return sigAlgName;
    }

    public String keyAlgAndSize() {
        // For example, "RSA" and 2048 give "RSA-2048".
        return StringUtils.joinWith("-", keyAlg, keySize);
    }

    @JsonGetter
    public String algName() {
        return x509.getPublicKey().getAlgorithm();
    }

    @JsonGetter
    public String issuerCn() {
        return getDnRdn(issuer, "cn");
    }

    @JsonGetter
    public String issuerCnOrOu() {
        String cnOrOu = getDnRdn(issuer, "cn");
        if (cnOrOu == null) cnOrOu = getDnRdn(issuer, "ou");
        return cnOrOu;
    }
    
    @JsonGetter
    public String subjectCn() {
        return getDnRdn(subject, "cn");
    }

    public String cnWithSerial() {
        String cnOrOu = cnOrOu();
        String serial = x509.getSerialNumber().toString();

        String id;
        if (StringUtils.isNotBlank(cnOrOu)) {
            id = cnOrOu + " (" + serial + ")"; 
        } else {
            id = serial;
        }
        return id;
    }

    @JsonGetter
    public String subjectOu() {
        return getDnRdn(subject, "ou");
    }

    @JsonGetter
    public BigInteger serial() {
        return x509.getSerialNumber();
    }

    /**
     * Parses the DN with LdapName, which lists RDNs from right to left, and returns the value of
     * the first RDN whose type matches ignoring case. For example, "CN=a,OU=x,OU=y" with "ou"
     * returns "y". It returns null when no RDN matches and throws DPBuddyException for a DN that
     * does not parse.
     */
    public static String getDnRdn(String dn, String rdnType) {
        String rdnVal = null;
        LdapName ln;
        try {
            ln = new LdapName(dn);
        } catch (InvalidNameException e) {
            throw new DPBuddyException("Invalid DN '%s'", dn);
        }
        for (Rdn rdn : ln.getRdns()) {
            if (rdn.getType().equalsIgnoreCase(rdnType)) {
                rdnVal = rdn.getValue().toString();
                break;
            }
        }
        return rdnVal;
    }

    public ReportRow reportRow() {
        ReportRow row = new ReportRow();

        // The Name cell appears only for keystore certs with a non-blank name, the Root cell only
        // when a CN/OU resolves for the root cert, and the File cell uses Unix separators.
        if (isFromKeystore() && StringUtils.isNotBlank(name())) row.addCell("Name", name());
        row.addCell("Exp in Days", expirationInDays());
        row.addCell("Subject", subjectCn());
        row.addCell("subject", "Subject DN", subject());
        row.addCell("subjectCN", "Subject CN", subjectCn());
        row.addCell("Serial", "Serial", serial(), ReportCell.Type.STRING);
        row.addCell("issuerCnOrOu", "Issuer", issuerCnOrOu());
        row.addCell("issuer", "Issuer DN", issuer());

        String root = rootCnOrOu();
        if (root != null) row.addCell("rootCnOrOu", "Root", rootCnOrOu());
        row.addCell(SELF_SIGNED_HEADER, isSelfSigned());
        row.addCell("Is CA", isIssuer());
        row.addCell("Sig Alg", sigAlgName());
        row.addCell("validFrom", "Valid From", validFrom(), ReportCell.Type.DATE_TIME);
        row.addCell("validUntil", "Valid Until", validUntil(), ReportCell.Type.DATE_TIME);
        row.addCell("Key Alg", keyAlgAndSize());
        row.addCell("Key Size", keySize());
        if (file() != null) row.addCell("File", FilePathUtils.toUnixPath(file().getPath()));
        row.merge(extReportRow());

        // The row keeps a reference to this cert after the extension cells are merged in.
        row.setCert(this);

        return row;
    }

    /**
     * Each cell is added only when its extension has data, and key usage and extended key usage
     * lines share one cell separated by newlines.
     */
    public ReportRow extReportRow() {
        ReportRow row = new ReportRow();
        List<String> altNames = subjectAltNames();
        if (altNames != null && !altNames.isEmpty()) row.addCell("Alt Names", StringUtils.join(altNames, ","));
        if (ocspUrl() != null) row.addCell("OCSP URL", ocspUrl());
        List<String> keyUsage = keyUsage();
        keyUsage.addAll(extendedKeyUsage());
        if (!keyUsage.isEmpty()) row.addCell("Key Usage", StringUtils.join(keyUsage, "\n"));
        String basicConstraints = extAsJoinedStr(X509ExtensionType.BASIC_CONSTRAINTS, "\n");
        if (basicConstraints != null) row.addCell("Basic Constraints", basicConstraints);
        return row;
    }

    /**
     * Returns null when the extension is absent or has no lines, which lets extReportRow skip the
     * cell.
     */
    private String extAsJoinedStr(X509ExtensionType extType, String delim) {
        List<String> extLines = extLines(extType);
        if (extLines.isEmpty()) return null;
        return StringUtils.join(extLines, delim);
    }

    /**
     * Returns an empty new list when the extension is absent, otherwise whatever the extension's
     * value() returns.
     */
    private List<String> extLines(X509ExtensionType extType) {
        List<String> extLines = new ArrayList<>();
        CertExtension ext = extension(extType);
        if (ext != null) extLines = ext.value();
        return extLines;
    }

    @JsonGetter
    public Map<X509ExtensionType, CertExtension> extensions() {
        return extByType;
    }

    public List<CertExtension> extensionList() {
        return exts;
    }

    /**
     * Returns the subject alternative names.
     * @return List of subject alternative name entries (which does not include labels) or empty list.
     */
    public List<String> subjectAltNames() {
        List<String> altNames = new ArrayList<>();
        CertExtension altNamesExt = extByType.get(X509ExtensionType.SUBJECT_ALTERNATIVE_NAME);
        // Labels are dropped by valuesWithoutLabels, leaving only the name entries.
        if (altNamesExt != null) altNames = altNamesExt.valuesWithoutLabels();
        return altNames;
    }

    /**
     * Returns the domain names for the certificate (subject CN and subject alternative names).
     */
    public Set<String> domainNames() {
        // A set, so a CN that also appears as a subject alternative name is kept once.
        Set<String> domainNames = new HashSet<>();
        String cn = subjectCn();
        if (StringUtils.isNotBlank(cn)) domainNames.add(cn);
        domainNames.addAll(subjectAltNames());
        return domainNames;
    }

    public List<String> keyUsage() {
        return extLines(X509ExtensionType.KEY_USAGE);
    }

    public List<String> extendedKeyUsage() {
        return extLines(X509ExtensionType.EXTENDED_KEY_USAGE);
    }

    public List<String> basicConstraints() {
        return extLines(X509ExtensionType.BASIC_CONSTRAINTS);
    }

    public boolean isCAExt() {
        List<String> extLines = basicConstraints();
        for (String el : extLines) {
            // Reads the rendered text of the basic constraints lines and looks for "is a CA",
            // ignoring case.
            if (StringUtils.containsIgnoreCase(el, "is a CA")) return true;
        }
        return false;
    }
    

    public CertExtension extension(X509ExtensionType extType) {
        return extByType.get(extType);
    }

    public String ocspUrl() {
        return urlForMethod(X509ExtensionType.AUTHORITY_INFORMATION_ACCESS, "OCSP");
    }
    
    public String issuerUrl() {
        // Picks the Authority Information Access entry whose access method text starts with "CA";
        // AIAUtils follows this URL to download the issuer.
        return urlForMethod(X509ExtensionType.AUTHORITY_INFORMATION_ACCESS, "CA");
    }

    public static List<Cert> dedupe(List<Cert> certs) {
        // Duplicates are judged by id() through equals and hashCode; the HashSet keeps the first
        // of each group and drops the input order.
        Set<Cert> uniqueCerts = new HashSet<>(certs);
        return new ArrayList<>(uniqueCerts);
    }

    private String urlForMethod(X509ExtensionType extType, String method) {
        String url = null;
        CertExtension aiaExt = extByType.get(extType);
        if (aiaExt != null) {
            url = urlForMethodFromExtVals(method, aiaExt.valuesWithoutLabels());
        }
        return url;
    }

    /**
     * Finds the first value that starts with method, ignoring case, and treats the entry right
     * after it as an HTML link. For example, ["OCSP ...", linkA, "CA Issuers ...", linkB] with
     * "CA" returns linkB's href. A match that is the last value is skipped and the scan goes on.
     */
    private String urlForMethodFromExtVals(String method, List<String> values) {
        int i = 0;
        for (String val : values) {
            if (StringUtils.startsWithIgnoreCase(val, method)) {
                if (values.size() > i + 1) {
                    String linkStr = values.get(i + 1);
                    return urlFromHtmlLink(linkStr);
                }
            }
            i++;
        }
        return null;
    }

    private String urlFromHtmlLink(String link) {
        // Returns the text between href=" and the next quote, or null when the link has no href.
        return StringUtils.substringBetween(link, "href=\"", "\"");
    }

    public List<String> locations() {
        // Returns a copy in sorted order, so callers cannot change the stored set.
        return new ArrayList<>(locations);
    }

    public void clearLocations() {
        locations.clear();
    }

    public String location() {
        // Returns the alphabetically first location, or null when there is none.
        return locations.size() > 0 ? locations.first() : null;
    }

    public void addLocation(String location) {
        locations.add(location);
    }

    /**
     * Adds the passed file, in URL format, to the list of locations attached to the certs.
     *
     * @param certs The list of certs to add the files location to.
     * @param file  The file containing the cert.
     */
    public static void addLocation(List<Cert> certs, File file) {
        // UrlUtils turns the file into a URI, and its string form is stored as the location.
        addLocation(certs, UrlUtils.fileToUriHostFragment(file, null).toString());
    }

    /**
     * Adds the passed location to the list of certs locations.
     * @param certs Leaf node certs (chains will be expanded)
     * @param location
     */
    public static void addLocation(List<Cert> certs, String location) {
        // Expanding the chains gives every issuer above each leaf the same location, and the
        // sorted set ignores repeats.
        certs = expandChains(certs);
        for (Cert cert : certs) {
            cert.addLocation(location);
        }
    }

    @Override
    public String toString() {
        return "Cert=[subject=" + subject + ", serial=" + serial()  + ", issuer=" + issuer +
            ", notAfter=" + validUntil + ", sigAlgName=" + sigAlgName + "]";
    }

    @Override
    public String toFriendlyString() {
        return id();
    }

    public static String toStrings(List<Cert> certs) {
        StringBuilder buf = new StringBuilder();
        for (Cert cert : certs) {
            buf.append(cert.toString()).append("\n");
        }
        return buf.toString();
    }

    /**
     * Formats the certs using the passed delimiter.
     * @param certs
     * @param delim
     */
    public static String format(List<Cert> certs, String delim) {
        List<Cert> certsToReport = Cert.expandChains(certs);
        List<String> formattedCerts = new ArrayList<>();
        for (Cert cert : certsToReport) {
            formattedCerts.add(cert.cnOrOu());
        }
        return StringUtils.join(formattedCerts, delim);
    }

    public static String formatIds(List<Cert> certs, boolean isChain, String delim) {
        List<Cert> certsToReport = certs;
        // With isChain false, only the passed certs are formatted and their issuers are left out.
        if (isChain) certsToReport = Cert.expandChains(certs);

        List<String> formattedCerts = new ArrayList<>();
        for (Cert cert : certsToReport) {
            formattedCerts.add(cert.id());
        }
        return StringUtils.join(formattedCerts, delim);
    }

    // Certs are equal when their ids (issuer, subject CN and serial) match
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Cert)) return false;
        Cert other = (Cert) o;
        // canEqual lets a subclass refuse equality with a plain Cert even when the ids match.
        if (!other.canEqual(this)) return false;
        return Objects.equals(id(), other.id());
    }

    protected boolean canEqual(Object other) {
        return other instanceof Cert;
    }

    @Override
    public int hashCode() {
        // Uses the same id() as equals, so two Cert objects parsed from the same certificate
        // compare equal and hash alike.
        String id = id();
        return 59 + (id == null ? 43 : id.hashCode());
    }

    public String keyAlg() {
        return keyAlg;
    }

    public Integer keySize() {
        return keySize;
    }

    public Cert issuerCert() {
        return issuerCert;
    }

    public Cert issuerCert(Cert issuerCert) {
        // Sets only the upward link and returns this for chaining; it does not add this cert to
        // the issuer's issuedChildren, so the issuer's isIssuer() does not change.
        this.issuerCert = issuerCert;
        return this;
    }
}
