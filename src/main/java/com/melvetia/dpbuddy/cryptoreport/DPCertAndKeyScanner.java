/*
 * Lists the crypto material on a DataPower device across one or more domains and reports it.
 * executeDPTask resolves the domains and builds one Report with Certificate, Private Key and
 * Password Alias subreports. Each subreport is filled by its own ReportDpScanner, which is set up
 * with a factory and a column list, and certificates fetched live from extra host:port endpoints
 * can be added. After all domains are scanned, certificate rows are linked into chains, issuers
 * are filtered out and rows are optionally validated. The report is then rendered as text, logged
 * as JSON and optionally written to Excel.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.export.ExportCommand;
import com.melvetia.dpbuddy.status.ObjectStatus;
import com.melvetia.dpbuddy.usage.UsageInspector;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.hocon.HoconAntUtils;
import com.melvetia.reportframework.JsonReportRenderer;
import com.melvetia.reportframework.Report;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.reportframework.Subreport;
import com.melvetia.reportframework.TextCol;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.cert.HostPort;
import com.melvetia.secshared.cert.SetupUtils;
import com.melvetia.secshared.check.BuiltInChecks;
import com.melvetia.secshared.check.Check;
import com.melvetia.secshared.check.certcheck.CryptoItemCheck;
import com.melvetia.secshared.policy.PolicyConfig;
import com.melvetia.secshared.policy.SecurityPolicyValidator;
import com.melvetia.secshared.policy.Violation;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.secshared.ssl.SslCertFetcher;
import com.melvetia.util.StringPatternUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DPCertAndKeyScanner extends BaseDPBuddyTask implements ReportConst
{
  /**
   * logJson writes one JSON object per line to this logger named "crypto". It is separate from the
   * task's ordinary logger.
   */
  public static final String CRYPTO_LOGGER_NAME = "crypto";
  private final Logger jsonLogger = LoggerFactory.getLogger(CRYPTO_LOGGER_NAME);

  /**
   * Raw comma-delimited pattern text. When it is null, only the device's current domain is
   * scanned.
   */
  private String domainPatternsString;

  /**
   * One fetcher is reused for every endpoint in scanEndpoints.
   */
  private final SslCertFetcher certFetcher = new SslCertFetcher();

  @Option(name = "-domains", aliases = "-domainPatterns",
      usage = "Comma-delimited list of regular expression patterns defining what domains to query.")
  public void setDomainPatterns(String domainPatterns)
  {
    this.domainPatternsString = domainPatterns;
  }

  /**
   * Read only when -excel is set, and then passed as the target of the Excel renderer.
   */
  private File reportOutput = new File("./crypto_reports/cryptoReport");

  @Option(name = "-reportOutput",
      usage = "Path to the generated report file in Excel format"
          + " or to a directory for the CSV format. Defaults to './crypto_reports/cryptoReport'.")
  public void setReportOutput(File reportOutput)
  {
    this.reportOutput = reportOutput;
  }

  private boolean isExcel = false;

  @Option(name = "-excel", handler = BoolOptionHandler.class,
      usage = "Produce report in Excel format in addition to printing " + "crypto info to standard out.")
  public void setExcel(boolean isExcel)
  {
    this.isExcel = isExcel;
  }

  /**
   * When set, the whole configuration of each non-empty domain is exported so the scanners can
   * show where each object is used.
   */
  private boolean isUsage = false;

  @Option(name = "-usage", handler = BoolOptionHandler.class, usage = "Print usage of the crypto object.")
  public void setUsage(boolean isUsage)
  {
    this.isUsage = isUsage;
  }

  private boolean isAuditCol = true;

  @Option(name = "-auditCol", handler = BoolOptionHandler.class,
      usage = "Show 'Changed On' and 'Changed By' columns. Defaults to true.")
  public void setAuditCol(boolean isAuditCol)
  {
    this.isAuditCol = isAuditCol;
  }

  private boolean isListKeys = true;

  @Option(name = "-listKeys", aliases = "-keys", handler = BoolOptionHandler.class, usage = "Include information about keys."
      + " The actual keys are not collected and not displayed.")
  public void setListKeys(boolean fetchKeys)
  {
    this.isListKeys = fetchKeys;
  }

  private boolean isListCerts = true;

  @Option(name = "-listCerts", aliases = "-certs", handler = BoolOptionHandler.class, usage = "Include information about certificates.")
  public void setListCerts(boolean isListCerts)
  {
    this.isListCerts = isListCerts;
  }

  /**
   * Off by default, so issuer and CA certificates are dropped from the Certificate subreport in
   * validateCertsAndProcessIssuers.
   */
  private boolean isListIssuers = false;

  @Option(name = "-listIssuers", aliases = "-issuers", handler = BoolOptionHandler.class, usage = "Include certificates from CAs and other issuers."
      + " Default to 'false'")
  public void setListIssuers(boolean isListIssuers)
  {
    this.isListIssuers = isListIssuers;
  }

  private boolean isListPasswords = true;

  @Option(name = "-listPasswordAliases", aliases = {"-passAliases", "-pa"}, handler = BoolOptionHandler.class,
      usage = "Include information about password aliases."
          + " The actual passwords are not collected and not displayed.")
  public void setListPasswordAliases(boolean isListPasswords)
  {
    this.isListPasswords = isListPasswords;
  }

  /**
   * Decides both whether a validator is built and whether each subreport gets a Problems column,
   * so it must be set before executeDPTask runs.
   */
  private boolean runChecks = false;

  @Option(name = "-runChecks", handler = BoolOptionHandler.class, usage = "Validate certificates and keys according to"
      + " the configured checks in crypto.conf. Defaults to false.")
  public void setRunChecks(boolean runChecks)
  {
    this.runChecks = runChecks;
  }

  /**
   * Checked only after the text report and any Excel file have been produced, so a failing run
   * still leaves its output.
   */
  private boolean failOnCheckFailure = false;

  @Option(name = "-failOnCheckFailure", aliases = "-fail", handler = BoolOptionHandler.class, usage = "Fail this command"
      + " (will return -1) if one of the checks failed. Defaults to false.")
  public void setFailOnCheckFailure(boolean failOnCheckFailure)
  {
    this.failOnCheckFailure = failOnCheckFailure;
  }

  private boolean isSerialCol = false;

  @Option(name = "-serialCol", aliases = "-serial", handler = BoolOptionHandler.class,
      usage = "Show the serial number of the certificate. Defaults to false.")
  public void setSerialCol(boolean serialCol)
  {
    this.isSerialCol = serialCol;
  }

  private boolean isIssuerCol = true;
  private String hostPortStrList;
  private static final String EXCEL_REPORT_FILE_NAME = "dp_certificates.xlsx";
  private ReportDpScanner privKeyScanner;

  @Option(name = "-issuerCol", handler = BoolOptionHandler.class, usage = "Show the 'issuer' column. Defaults to true.")
  public void setIssuerCol(boolean issuerCol)
  {
    this.isIssuerCol = issuerCol;
  }

  @Option(name = "-endpoints", aliases = {"-hp", "-hostPort", "-ep"},
      usage = "Endpoints to collect certificates from, in addition to DataPower. "
          + "Format: list of comma-delimited host:port, e.g., my.backend.com:443,192.168.1.12:9443. Port 443 is the default.")
  public void setEndpoints(String hostPortList)
  {
    this.hostPortStrList = hostPortList;
  }

  /**
   * Stays null unless runChecks is on. A null validator makes validateCertsAndProcessIssuers skip
   * validation and is what the password alias scanner receives.
   */
  private SecurityPolicyValidator validator = null;

  static {
    // Runs once when the class loads, before any certificate is fetched or parsed.
    SetupUtils.initSecurity();
  }

  @Override
  public void executeDPTask() throws BuildException
  {
    CertSecretReporter certSecretReporter = new CertSecretReporter(getProject());
    Device device = getDevice();
    Set<String> domains = new HashSet<>();
    // Patterns are split from the comma-delimited string and resolved by the device into domain
    // names. Without patterns, the set holds just the current domain.
    if (domainPatternsString != null) {
      domains = device.fetchRequiredDomains(StringPatternUtils.stringToPatternList(domainPatternsString));
    } else {
      domains.add(device.getCurrentDomain());
    }
    Report report = DpReportHelper.createReport(device);
    // The validator must exist before prepPasswordAliasScanner runs, because that scanner is
    // handed the reference when it is built. Setting it later would leave password aliases
    // unchecked.
    if (runChecks) {
      validator = initializeChecks();
    }
    // All three scanners share the one report and write to their own subreports. Each subreport is
    // created with its columns here, even when its listing flag is off.
    ReportDpScanner dpCertScanner = prepCertScanner(device, report);
    ReportDpScanner privKeyScanner = prepPrivKeyCertScanner(device, report);
    ReportDpScanner passwordAliasScanner = prepPasswordAliasScanner(device, report);
    logger.info(String.format("Obtaining crypto objects from the following domains:\n%s", domains));
    boolean isEndpointsScanned = false;
    for (String curDomain : domains) {
      // Each domain is queried through the device returned by switchDomain. The scanners and the
      // export use that device instead of the original.
      Device curDevice = device.switchDomain(curDomain);
      Set<ObjectStatus> objects = curDevice.fetchObjects();
      // Domains with no objects are skipped entirely, including the usage export and the endpoint
      // scan. Endpoints then wait for the next non-empty domain.
      if (!objects.isEmpty()) {
        if (isUsage) {
          logger.info("Exporting configuration to find how objects are used ...");
          // The domain export is parsed once and the same inspector is handed to all three
          // scanners for this domain.
          XMLInput domainXml = ExportCommand.exportAll(curDevice);
          UsageInspector usageInspector = new UsageInspector(domainXml);
          dpCertScanner.usageInspector(usageInspector);
          privKeyScanner.usageInspector(usageInspector);
          passwordAliasScanner.usageInspector(usageInspector);
        }
        if (isListCerts) {
          dpCertScanner.populateReport(curDevice, curDomain, objects);
          // Endpoints are fetched once, with the first domain scanned.
          if (StringUtils.isNotBlank(hostPortStrList) && !isEndpointsScanned) {
            List<HostPort> endpoints = HostPort.fromStringList(hostPortStrList);
            scanEndpoints(report, endpoints);
            isEndpointsScanned = true;
          }
        }
        if (isListKeys) {
          privKeyScanner.populateReport(curDevice, curDomain, objects);
        }
        if (isListPasswords) {
          passwordAliasScanner.populateReport(curDevice, curDomain, objects);
        }
      }
    }
    // Runs only after every domain and endpoint has been scanned, because chain linking needs all
    // certificates in the subreport at once. An issuer found in one domain can then still match a
    // certificate from another.
    if (isListCerts) {
      validateCertsAndProcessIssuers(report);
    }
    // Rendered before the Excel output and before the failure check, so the text is always logged
    // and can be reused in the exception message.
    String reportText = certSecretReporter.renderText(report);
    logJson(report);
    List<Violation> viols = report.allViolations();
    if (isExcel) {
      certSecretReporter.renderExcelOrCsvReport(report, reportOutput, true);
    }
    // For example, with two violations and -fail on, the task throws "Found 2 validation issue(s)
    // with crypto" with the full text report appended. Without -fail, violations only show in the
    // Problems columns.
    if (!viols.isEmpty() && failOnCheckFailure) {
      throw new DPBuddyException("Found %d validation issue(s) with crypto:\n%s", viols.size(), reportText);
    }
  }

  private void logJson(Report report)
  {
    JsonReportRenderer jsonReportRenderer = new JsonReportRenderer(CRYPTO_LOGGER_NAME);
    List<JsonObject> jsons = jsonReportRenderer.render(report);
    for (JsonObject jsonObject : jsons) {
      jsonLogger.info(jsonObject.toString());
    }
  }

  /**
   * Rebuilds the Certificate subreport. Rows are copied out, all certs are linked into chains, the
   * subreport is cleared and only qualifying rows are added back, so rows without a cert are
   * dropped. A leaf certificate is kept, while a root CA is kept only with -issuers. Returns the
   * violations found, which are also attached to their rows.
   */
  public List<Violation> validateCertsAndProcessIssuers(Report report)
  {
    Subreport certReport = report.subreport("Certificate");
    // Copied because the subreport is cleared below while these rows are still being iterated.
    List<ReportRow> rows = new ArrayList<>(certReport.getRows());
    List<Cert> allCerts = new ArrayList<>();
    for (ReportRow row : rows) {
      if (row.cert() != null) {
        allCerts.add(row.cert());
      }
    }
    // Links certificates from all domains and endpoints into chains. The filter below relies on
    // the issuer status this produces.
    Cert.chainsFromList(allCerts);
    certReport.clear();
    List<Violation> viols = new ArrayList<>();
    for (ReportRow row : rows) {
      if (row.cert() != null && (!row.cert().isIssuer() && !row.cert().isCAExt() || isListIssuers)) {
        Cert cert = row.cert();
        // The row was built before chainsFromList linked the issuers, so Root and Is CA are taken
        // again; adding the row flattens them before violations attach to its cells.
        row.merge(cert.reportRow());
        certReport.addRow(row);

        // Violations set on the row feed the Problems column through violationsShortFormat, and
        // they also feed report.allViolations in executeDPTask.
        if (validator != null) {
          List<Violation> violations = validator.validateCrypto(cert);
          row.setViolations(violations);
          viols.addAll(violations);
        }
      }
    }
    return viols;
  }

  /**
   * Fetches the certificates each endpoint presents and appends one Certificate row per
   * certificate. All fetches finish before any row is added.
   */
  private void scanEndpoints(Report report, List<HostPort> endpoints)
  {
    logger.info("Will fetch certificates from the following endpoints:\n" + endpoints);
    List<ReportHolder> holders = new ArrayList<>();
    for (HostPort endpoint : endpoints) {
      List<Cert> certs = certFetcher.fetch(endpoint).getCerts();
      for (Cert cert : certs) {
        holders.add(fromEndpoint(endpoint, cert));
      }
    }
    for (ReportHolder holder : holders) {
      report.addConfObjRow("Certificate", holder.reportRow());
    }
  }

  /**
   * Tags the cert with the certificate type, the endpoint host and its URL, then merges its own
   * row with the Location and Domain cells. If the cert carries no device name, createRow falls
   * back to its URL string for Location.
   */
  private ReportHolder fromEndpoint(HostPort endpoint, Cert cert)
  {
    cert.cryptoType(CryptoType.CERT).host(endpoint.host()).endpoint(endpoint.toUrl());
    ReportRow commonRow = DpReportHelper.createRow(cert);
    ReportRow row = cert.reportRow();
    row.merge(commonRow);
    return new ReportHolder().cert(cert).reportRow(row);
  }

  /**
   * Builds the certificate column list from the flags, sets it on the subreport, and returns a
   * scanner that turns CryptoCertificate objects into rows via DPCertFactory. The "Exp in Days"
   * width equals its header length, 11. Here Problems comes before Usage, the reverse of the other
   * two subreports.
   */
  private ReportDpScanner prepCertScanner(Device device, Report report)
  {
    String reportName = "Certificate";
    Subreport subreport = DpReportHelper.createSubreport(report, reportName);
    TextCol.ListBuilder colsBuilder = new TextCol.ListBuilder().add("Location", -1).add("Domain", -1).add("Object Name", -1).add("File", -1)
        .add("Subject CN", 20).add("Alt Names", 35).add("Exp in Days", "Exp in Days".length()).add("Key Alg", -1);
    if (isIssuerCol) {
      colsBuilder.add("Issuer", 35);
    }
    if (isSerialCol) {
      colsBuilder.add("Serial", -1);
    }
    if (isAuditCol) {
      colsBuilder.add("Changed On", -1).add("Changed By", -1);
    }
    if (runChecks) {
      // Problems is computed from the row's violations when rendered rather than stored as a cell.
      colsBuilder.add("Problems", 60, this::violationsShortFormat);
    }
    if (isUsage) {
      colsBuilder.add("Usage", -1);
    }
    List<TextCol> cols = colsBuilder.cols();
    subreport.textCols(cols);
    // No validator is passed here, since certificates are validated later in
    // validateCertsAndProcessIssuers once their chains are known.
    return new ReportDpScanner().logger(logger).device(device).cryptoHolderFactory(new DPCertFactory()).cryptoClass("CryptoCertificate")
        .reportName(reportName).report(report).textCols(cols);
  }

  /**
   * Reads policy settings from the Ant project's HOCON configuration, selects the built-in checks
   * for that policy, and logs the list before returning the validator.
   */
  private SecurityPolicyValidator initializeChecks()
  {
    PolicyConfig policyConfig = new PolicyConfig(HoconAntUtils.getConfig(getProject()));
    List<CryptoItemCheck> checks = new BuiltInChecks().getChecks(policyConfig);
    SecurityPolicyValidator validator = new SecurityPolicyValidator(policyConfig, checks);
    logger.info(String.format("The following checks will be used to verify crypto:\n%s", Check.listToString(checks)));
    return validator;
  }

  /**
   * Private keys come from CryptoKey objects via PrivateKeyFactory. The same column list is set on
   * both the subreport and the scanner so they stay aligned.
   */
  private ReportDpScanner prepPrivKeyCertScanner(Device device, Report report)
  {
    String privateKeyReportName = "Private Key";
    Subreport subreport = DpReportHelper.createSubreport(report, privateKeyReportName);

    TextCol.ListBuilder colsBuilder = new TextCol.ListBuilder().add("Location", -1).add("Domain", -1).add("Object Name", -1).add("File", -1)
        .add("Password Alias", -1);
    addCommonCols(colsBuilder);
    List<TextCol> cols = colsBuilder.cols();
    subreport.textCols(cols);
    return new ReportDpScanner().logger(logger).device(device).cryptoHolderFactory(new PrivateKeyFactory()).cryptoClass("CryptoKey")
        .reportName(privateKeyReportName).report(report).textCols(cols);
  }

  /**
   * Unlike the other two, this scanner receives the validator, so password aliases are checked
   * while they are scanned. The validator is null when checks are off.
   */
  private ReportDpScanner prepPasswordAliasScanner(Device device, Report report)
  {
    String reportName = "Password Alias";
    Subreport subreport = DpReportHelper.createSubreport(report, reportName);
    TextCol.ListBuilder colsBuilder = new TextCol.ListBuilder().add("Location", -1).add("Domain", -1).add("Object Name", -1).add("Exp in Days", -1);
    addCommonCols(colsBuilder);

    List<TextCol> cols = colsBuilder.cols();
    subreport.textCols(cols);
    return new ReportDpScanner().logger(logger).device(device).cryptoHolderFactory(new PasswordAliasFactory()).cryptoClass("PasswordAlias")
        .reportName(reportName).report(report).validator(validator).textCols(cols);
  }

  /**
   * Trailing columns shared by keys and password aliases, in the order audit, Usage, Problems.
   * Problems is 50 wide here against 60 for certificates.
   */
  private void addCommonCols(TextCol.ListBuilder colsBuilder)
  {
    if (isAuditCol) {
      colsBuilder.add("Changed On", -1).add("Changed By", -1);
    }
    if (isUsage) {
      colsBuilder.add("Usage", -1);
    }
    if (runChecks) {
      colsBuilder.add("Problems", 50, this::violationsShortFormat);
    }
  }

  /**
   * Reduces a row's violations to their names to fit the Problems column.
   */
  private Object violationsShortFormat(ReportRow row)
  {
    return Violation.namesFromList(row.violations());
  }

  /**
   * Suppresses the base task's domain logging, since executeDPTask logs the list of scanned
   * domains itself.
   */
  @Override
  protected boolean isSuppressDomainLogging()
  {
    return true;
  }

}
