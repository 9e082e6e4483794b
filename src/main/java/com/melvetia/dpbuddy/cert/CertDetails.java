package com.melvetia.dpbuddy.cert;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.util.DateUtils;

import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jdom2.Element;

/**
 * Cert details for a certificate generated from a DP device.
 */
public class CertDetails {


	private Date notAfter;

	private String subject;

	private String issuer;

	private String name;

	/**
	 * No time zone is given, so the default zone is used and the literal 'Z' does not make parsing
	 * UTC.
	 */
	public static final FastDateFormat CERT_DATE_FORMAT = FastDateFormat
			.getInstance("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Convert certificate details into this class based on the response from DP.
	 * 
	 * @param certElt
	 *            The root element of the parsed response XML
	 * @return this class.
	 */
	public static CertDetails fromDP(Element certElt) {
		String certDetailsEltName = "CertificateDetails";
		String objEltName = "CertificateObject";

		Element detailsElt = JDomUtils.findRequiredElement(certElt, certDetailsEltName);

		CertDetails certDetails = new CertDetails();
		certDetails.subject = detailsElt.getChildText("Subject");
		certDetails.issuer = detailsElt.getChildText("Issuer");
		certDetails.notAfter = parseDate(detailsElt.getChildText("NotAfter"));
		// The object name comes from CertificateObject directly under the root, not from inside
		// CertificateDetails.
		certDetails.name = JDomUtils.findRequiredElement(certElt, objEltName).getTextTrim();

		return certDetails;
	}

	private static Date parseDate(String dateStr) {
		return DateUtils.parseDate(dateStr, CERT_DATE_FORMAT);
	}

	public Date notAfter() {
		return notAfter;
	}

	public String subject() {
		return subject;
	}

	public String issuer() {
		return issuer;
	}

	public String name() {
		return name;
	}
	
	/**
	 * @return the value of the Issuer Common Name.
	 */
	public String issuerCn() {
		return getDnRdn(issuer, "cn");
	}

	/**
	 * @return the value of the Subject Common Name.
	 */
	public String subjectCn() {
		return getDnRdn(subject, "cn");
	}
	
	private static String getDnRdn(String dn, String rdnType) {
		String rdnVal = null;

		LdapName ln;
		try {
			ln = new LdapName(dn);
		} catch (InvalidNameException e) {
			// A malformed DN becomes a DPBuddyException carrying the DN text.
			throw new DPBuddyException("Invalid DN '%s'", dn);
		}

		// LdapName lists RDNs right to left, so the last matching type in the string wins: "CN=a,
		// CN=b" gives "b". The result is null when no RDN has that type.
		for (Rdn rdn : ln.getRdns()) {
			if (rdn.getType().equalsIgnoreCase(rdnType)) {
				rdnVal = rdn.getValue().toString();
				break;
			}
		}
		return rdnVal;
	}

	@Override
	public String toString() {
		return "CertDetails [name=" + name + ", notAfter=" + notAfter + ", subject=" + subject
				+ ", issuer=" + issuer + "]";
	}
}
