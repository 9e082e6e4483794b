/*
 * Collects certificates from TLS endpoints and from files under a local directory, then prints
 * them as a sorted report and can also write it as an Excel file. The option setters only store
 * values. executeDPTask then builds the password holder and the reporter, fetches from the
 * endpoints, scans the directory, and hands the combined list to createReport for rendering.
 * Endpoints come from the -hostPort option plus the optional HOCON path certs.endpoints, in that
 * order.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.UnrecoverableException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.encryption.PasswordUtils;
import com.melvetia.hocon.HoconAntPropertyProvider;
import com.melvetia.hocon.HoconAntUtils;
import com.melvetia.reportframework.Report;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.reportframework.Subreport;
import com.melvetia.reportframework.TextCol;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.cert.HostPort;
import com.melvetia.secshared.cert.SetupUtils;
import com.melvetia.secshared.filescanner.CryptoPasswordHolder;
import com.melvetia.secshared.filescanner.FileScanner;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.ssl.SslCertFetcher;
import com.melvetia.util.HoconUtils;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.kohsuke.args4j.Option;

public class SecScanner extends BaseDPBuddyTask {
    /**
     * One fetcher per task instance, reused for every endpoint in fetchFromEndpoints.
     */
    private final SslCertFetcher certFetcher = new SslCertFetcher();
    /**
     * Null until executeDPTask creates it with the current Ant project.
     */
    private CertSecretReporter certSecretReporter;
    private boolean isExcel = false;
    private boolean isIncludeCA = false;
    /**
     * Relative to the working directory; the Excel report is written inside this folder as
     * certificates.xlsx.
     */
    private File reportOutput = new File("./crypto_reports/cryptoReport");
    private File dir;
    private String includes;
    private String excludes;
    private String hostPortStrList;
    private String passwordStrList;

    private static final String EXCEL_REPORT_FILE_NAME = "certificates.xlsx"; //NOPMD

    static {
        // Runs once when the class is loaded, so it always comes before any instance fetches or
        // scans.
        SetupUtils.initSecurity();
    }

    public SecScanner() {
    }

    @Option(name = "-hostPort", aliases = {"-hp", "-endpoint", "-ep"}, usage = "List of comma-delimited host:port, "
            + "e.g., my.backend.com:443,192.168.1.12:9443. Port 443 is the default.")
    public void setHostPort(final String hostPortList) {
        this.hostPortStrList = hostPortList;
    }

    @Option(name = "-includes", usage = "Comma- or space-separated list of patterns of files that must be included in Ant pattern format,"
            + " e.g, **/*.*")
    public void setIncludes(final String includes) {
        this.includes = includes;
    }

    @Option(name = "-excludes", usage = "Comma- or space-separated list of patterns of files that must be excluded in Ant pattern format,"
            + " e.g, **/*.*")
    public void setExcludes(final String excludes) {
        this.excludes = excludes;
    }

    @Option(name = "-dir", usage = "The root of the directory tree of the local files; use it conjunction with -includes option.")
    public void setDir(final File dir) {
        this.dir = dir;
    }

    @Option(name = "-toDir", usage = "Folder/directory to save the reports and the exported files to.")
    public void setReportOutput(final File dir) {
        this.reportOutput = dir;
    }

    @Option(name = "-passwords", usage = "Comma-delimited list of passwords in the format name:password.")
    public void setPasswords(final String passwordStrList) {
        this.passwordStrList = passwordStrList;
    }

    @Option(name = "-excel", handler = BoolOptionHandler.class, usage = "Produce report in Excel format (CSV is the default).")
    public void setExcel(final boolean isExcel) {
        this.isExcel = isExcel;
    }

    @Option(name = "-includeCA", handler = BoolOptionHandler.class, usage = "Include CA chain certificates "
            + "in the report? Defaults to false")
    public void setIncludeCA(final boolean isIncludeCA) {
        this.isIncludeCA = isIncludeCA;
    }

    @Override
    public void executeDPTask() throws BuildException {     // NOPMD
        CryptoPasswordHolder passwordHolder = new CryptoPasswordHolder();

        // A null or blank option keeps the empty holder, so the file scan still runs, just without
        // passwords.
        if (StringUtils.isNotBlank(this.passwordStrList)) {
            passwordHolder = PasswordUtils.fromPasswordStrLst(this.passwordStrList);
        }

        this.certSecretReporter = new CertSecretReporter(super.getProject());
        List<Cert> certs = new ArrayList<>();

        // Holds both the command-line endpoints and those from config; when both are absent the
        // list is empty and no connection is made.
        List<HostPort> endpoints = getEndpointsFromHocon(super.getProject());

        if (!endpoints.isEmpty()) {
            certs.addAll(fetchFromEndpoints(endpoints));
        }

        // The file scan runs only with -dir; includes and excludes go through as given and may be
        // null.
        if (dir != null) {
            certs.addAll(fetchFromFiles(passwordHolder, dir, includes, excludes));
        }

        Report report = createReport(certs);

        // With no certificates nothing is rendered, and no Excel file is written even when -excel
        // is set.
        if (report.isEmpty()) {
            super.logger.info("Did not find any certificates");
        } else {
            // The text report is always rendered; Excel is written in addition to it, never
            // instead.
            this.certSecretReporter.renderText(report);
            if (isExcel) {
                certSecretReporter.renderExcelOrCsvReport(report, new File(reportOutput, EXCEL_REPORT_FILE_NAME), true);
            }
        }

    }

    private Report createReport(List<Cert> certs) {
        final Report report = new Report(Arrays.asList("Location"));
        // Certificates are first regrouped by Cert.chainsFromList. Only with -includeCA are the
        // chains expanded back into their member certificates, with duplicates dropped.
        certs = Cert.chainsFromList(certs);
        if (isIncludeCA) {
            certs = Cert.dedupe(Cert.expandChains(certs));
        }
        // Rows are ordered by ascending cnOrOu, so each certificate must yield a non-null value
        // here or the sort throws.
        certs = certs.stream().sorted(Comparator.comparing(Cert::cnOrOu)).collect(Collectors.toList());
        String reportName = "Certificate";
        Subreport subreport = report.subreport(reportName, Arrays.asList("Location"));
        // The width of Exp in Days is the length of its own header, 11, so the column is exactly
        // as wide as its title.
        subreport.textCols(new TextCol.ListBuilder().add("Location", -1).add("File", -1).add("Name", -1).add("Subject CN", 20)
                .add("Alt Names", 35).add("Exp in Days", "Exp in Days".length()).add("Key Alg", -1).add("Issuer", 35).cols());
        for (Cert cert : certs) {
            ReportRow row = cert.reportRow();
            // Each row combines the certificate's own columns with those from DpReportHelper
            // before it is added under the Certificate subreport.
            row.merge(DpReportHelper.createRow(cert));
            report.addConfObjRow(reportName, row);
        }
        return report;
    }

    private List<Cert> fetchFromEndpoints(List<HostPort> endpoints) {
        logger.info("Will fetch certificates from the following endpoints:\n" + endpoints);
        List<Cert> certs = new ArrayList<>();
        for (HostPort endpoint : endpoints) {
            // Endpoints are fetched one after another in list order, and every certificate
            // returned for an endpoint is kept.
            certs.addAll(certFetcher.fetch(endpoint).getCerts());
        }
        return certs;
    }

    private List<Cert> fetchFromFiles(CryptoPasswordHolder passwordHolder, File dir, String includes, String excludes) {
        FileScanner fileScanner = new FileScanner(passwordHolder);

        logger.info("Looking for certificates in " + dir.getAbsolutePath());

        List<SecInfo> secInfos = fileScanner.scanFiles(dir, includes, excludes);
        List<Cert> certs = new ArrayList<>();
        for (SecInfo secInfo: secInfos) {
            // Certificates from all scanned files go into one flat list; the file grouping is
            // dropped here.
            certs.addAll(secInfo.certs());
        }
        return certs;
    }

    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    private List<HostPort> getEndpointsFromHocon(Project project) {
        List<HostPort> resolvedHostPorts = new ArrayList<>();
        List<HostPort> hostPortsFromParam = HostPort.fromStringList(this.hostPortStrList);
        List<HostPort> hostPortsFromConfig = hostPortsFromOptionalHoconPath(project, "certs.endpoints");

        // Parameter endpoints come first and config endpoints are appended with no de-duplication,
        // so an endpoint given in both places is fetched twice.
        resolvedHostPorts.addAll(hostPortsFromParam);
        resolvedHostPorts.addAll(hostPortsFromConfig);

        return resolvedHostPorts;
    }

    private List<HostPort> hostPortsFromOptionalHoconPath(Project project, String path) {
        List<HostPort> hostPortsFromConfig = new ArrayList<>();
        ConfigValue hostPorts = valFromOptionalPath(project, path);

        if (hostPorts != null) {
            // Each array element is stringified and parsed as its own comma list, so an element
            // such as "a:443,b:9443" yields two endpoints.
            if (hostPorts instanceof ConfigList) {
                ConfigList hostPortList = (ConfigList)hostPorts;
                for (ConfigValue hpVal: hostPortList) {
                    List<HostPort> hostPortsFromConfigList = HostPort.fromStringList(hpVal.unwrapped().toString());
                    hostPortsFromConfig.addAll(hostPortsFromConfigList);
                }
            } else if (hostPorts instanceof ConfigObject) {
                // An object has no host:port string form, so it stops the task rather than being
                // skipped.
                throw new UnrecoverableException("Expected array or string value, object was provided instead: %s",
                        HoconUtils.configValueToString(hostPorts));
            } else {
                // A single scalar, usually a string, is parsed as a comma-delimited list just like
                // the -hostPort option.
                List<HostPort> hostPortsFromConfigList = HostPort.fromStringList(hostPorts.unwrapped().toString());
                hostPortsFromConfig.addAll(hostPortsFromConfigList);
            }
        }
        return hostPortsFromConfig;
    }

    private ConfigValue valFromOptionalPath(Project project, String path) {
        ConfigValue val = null;
        HoconAntPropertyProvider hoconHolder = HoconAntUtils.getProjectPropertyProvider(project);
        // A missing or invalid path gives null, which the caller turns into an empty endpoint
        // list.
        if (hoconHolder.isPathValidAndExists(path)) {
            val = hoconHolder.getWrappedConfigValue(path);
        }
        return val;
    }

    private FileSet fileSetFromOptionalPath(Project project, String path) {
        //TODO implementation
        return null;
    }

    @Override
    protected boolean isSuppressDomainLogging() {
        return true;
    }
}
