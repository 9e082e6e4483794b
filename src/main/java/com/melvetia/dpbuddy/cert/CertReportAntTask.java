/*
 * Builds a certificate report by resolving the domains to scan, fetching matching objects in each
 * one and running a view-certificate-details command for every CryptoCertificate found. Domains
 * come from the comma-delimited patterns when set, otherwise only the device's current domain is
 * used. Rows of device, domain, name, expiry date, subject CN and issuer CN are collected across
 * all domains, then logged under a header through TabularReport. The option setters only store or
 * accumulate settings, so they must be called before executeDPTask runs; with no include patterns
 * given, CryptoCertificate objects are the default.
 */
package com.melvetia.dpbuddy.cert;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.status.ObjectStatus;
import com.melvetia.dpbuddy.status.TabularReport;
import com.melvetia.util.StringPatternUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Generate a report of the CryptoCertificates found on the DP.
 */
public class CertReportAntTask extends BaseDPBuddyTask {


	public static final int NAME_WIDTH = 19;

	public static final int CN_WIDTH = 20;

	static final String CN_FORMAT = getStringFormat(CN_WIDTH);

	static final String OBJ_NAME_FORMAT = getStringFormat(NAME_WIDTH);

	static final String ENV_FORMAT = getStringFormat(9);

	static final String DOMAIN_FORMAT = getStringFormat(16);

	static final String DATE_HEADER_FORMAT = getStringFormat(10);

	static final String DATE_FORMAT = "%tF";

	/**
	 * Data-row formats in column order; "%tF" prints a Date as yyyy-MM-dd, 10 characters, and the
	 * literal " " after it brings the column to 11 characters to match the width-10 header format.
	 */
	static final List<String> FORMATS = Arrays.asList(ENV_FORMAT, DOMAIN_FORMAT, OBJ_NAME_FORMAT,
			DATE_FORMAT, " ", CN_FORMAT, CN_FORMAT);

	static final List<String> HEADER_FORMATS = Arrays.asList(ENV_FORMAT, DOMAIN_FORMAT,
			OBJ_NAME_FORMAT, DATE_HEADER_FORMAT, CN_FORMAT, CN_FORMAT);

	public static final List<String> HEADERS = Arrays.asList("Device", "Domain", "Name", "Not After", "Subject CN", "Issuer CN");
	
	public static final int TOTAL_LENGTH = 125;

	/**
	 * Left-pads to width+1 and truncates at width, so a column always keeps one trailing space;
	 * for example, width 20 gives "%-21.20s".
	 */
	public static String getStringFormat(int width) {
		int totalWidth = width + 1;
		return "%-" + totalWidth + "." + width + "s";
	}

	private List<DPObject> includeObjects = new ArrayList<DPObject>();

	private List<DPObject> excludeObjects = new ArrayList<DPObject>();

	private String domainPatternsString;
	
	static final String CRYPTO_CERT_OBJ_NAME = "CryptoCertificate";

	/**
	 * @param domainPatterns
	 *            The comma-delimited list of domain patterns
	 */
	@Option(name = "-domainPatterns", aliases = { "-domains" }, usage = "Comma-delimited list of regular expression patterns defining what domains to query.")
	public void setDomainPatterns(String domainPatterns) {
		this.domainPatternsString = domainPatterns;
	}

	@Option(name = "-objects", usage = "Comma-delimited list of object patterns to include in the report in the format 'classPatter:namePattern, classPatter:namePattern'.")
	public void setObjects(String includeObjectsList) {
		// Each call appends parsed patterns, so repeating the option adds to the list rather than
		// replacing it.
		List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
		includeObjects.addAll(objs);
	}

	@Option(name = "-exclude", usage = "Comma-delimited list of object patterns to exclude in the format 'classPatter:namePattern, classPatter:namePattern'.")
	public void setExclude(String excludeObjectsList) {
		List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
		excludeObjects.addAll(objs);
	}

	@Override
	public void executeDPTask() throws BuildException {
		Device device = this.getDevice();
		
		Set<String> domains = new HashSet<String>();
		if (domainPatternsString != null) {		
			// Without patterns, the set holds only the current domain.
			domains = device.fetchRequiredDomains(StringPatternUtils.stringToPatternList(domainPatternsString));
		} else {
			domains.add(device.getCurrentDomain());
		}

		// default to certificates
		if (includeObjects.isEmpty()) {
			includeObjects.add(new DPObject(CRYPTO_CERT_OBJ_NAME, null));
		}
		boolean failIfNoObjects = false;

		List<List<Object>> data= new ArrayList<List<Object>>();
		for (String domain : domains) {
			// Each domain is queried through the Device that switchDomain returns, and that
			// device's name fills the first column.
			Device curDevice = device.switchDomain(domain);
			Set<ObjectStatus> objects = curDevice.fetchObjects(includeObjects, excludeObjects,failIfNoObjects);			
			// Domains with no matching objects add no rows.
			if (!objects.isEmpty()) {
				List<List<Object>> domainData = produceCertReportRows(curDevice, curDevice.getName(), domain ,objects);
				data.addAll(domainData); 
			}
		}
		
		// Formats are joined with no separator because each pattern already carries its own
		// trailing padding.
		String headerFormat = StringUtils.join(HEADER_FORMATS,"");
		String dataRowFormat = StringUtils.join(FORMATS,"");
		
		logger.info(TabularReport.genHeader(HEADERS, headerFormat, TOTAL_LENGTH));
		logger.info(TabularReport.genRows(data, dataRowFormat));
	}

	/**
	 * The six values per row follow HEADERS order; the fourth must be a Date, since the "%tF"
	 * conversion needs one.
	 */
	private List<List<Object>> produceCertReportRows(Device device, String deviceName, String domain, Set<ObjectStatus> objects) {
		List<List<Object>> data= new ArrayList<List<Object>>();
		List<CertDetails> certs = fetchCertDetails(device, objects);
		for (CertDetails cert : certs) {
			List<Object> row = new ArrayList<>();			
			row.add(deviceName);
			row.add(domain);	
			row.add(cert.name());
			row.add(cert.notAfter());
			row.add(cert.subjectCn());
			row.add(cert.issuerCn());
			data.add(row);
		}
		return data;
	}

	private List<CertDetails> fetchCertDetails(Device device, Set<ObjectStatus> dpObjects) {
		List<CertDetails> certDetails = new ArrayList<CertDetails>();
		for (ObjectStatus dpo : dpObjects) {
			// Only objects that are up and whose class equals CryptoCertificate, ignoring case,
			// get a details request, costing one device call each; other included classes add no
			// rows.
			if (dpo.isUp() && StringUtils.equalsIgnoreCase(CRYPTO_CERT_OBJ_NAME,dpo.getClazz())) {
				String certObjName = dpo.getName();
				logger.info(String.format("Fetching certificate details for the certificate object '%s', domain '%s'", certObjName, device.getCurrentDomain()));
				ViewCertDetailsCommand command = new ViewCertDetailsCommand(certObjName);
				CertDetails certDetail = command.execute(device);
				certDetails.add(certDetail);
			} 
		}		
		return certDetails;
	}

	@Override
	protected boolean isSuppressDomainLogging() {
		return true;
	}
	
}
