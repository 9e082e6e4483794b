/*
 * Collects certificates and private keys from TLS endpoints, a scanned directory tree and a single
 * local file, and deploys them to a DataPower device as crypto objects. executeDPTask gathers the
 * items, then narrows the certificates by subject, optionally adds issuer chains and removes
 * repeats. It passes certificates and then keys to deploySecItems. For each item, copyCryptoItem
 * uploads a PEM file, and importConfig fills an XML template and imports it, creating a password
 * alias first when the item has a password. Identity credentials are built only for keys whose
 * certificate already carries a device object name, as deploySecItems records for deployed
 * certificates. All deployed objects gather in one list that is then checked for the 'up' state
 * before the domain config is saved.
 */
package com.melvetia.dpbuddy.deploycrypto;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.audit.ObjectChangeEvent;
import com.melvetia.dpbuddy.audit.ObjectChangeEventService;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.dpimport.ImportCommand;
import com.melvetia.dpbuddy.encryption.PasswordUtils;
import com.melvetia.dpbuddy.filemanagement.CopyFilesCommand;
import com.melvetia.dpbuddy.inpututil.InputStringWrapper;
import com.melvetia.dpbuddy.status.AssertOperationalStateCommand;
import com.melvetia.dpbuddy.status.OperationalState;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.AIAUtils;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.cert.CertFilter;
import com.melvetia.secshared.cert.HostPort;
import com.melvetia.secshared.filescanner.CryptoPasswordHolder;
import com.melvetia.secshared.filescanner.FileScanner;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.secshared.secret.SecKey;
import com.melvetia.secshared.ssl.SslCertFetcher;
import com.melvetia.secshared.ssl.SslInfo;
import com.melvetia.util.StringPatternUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.jdom2.Element;
import org.kohsuke.args4j.Option;

public class DeployCryptoTask extends BaseDPBuddyTask {
    /**
     * Default value of toDir, and the file store that copyCryptoItem prepends to toDir when it
     * builds the upload directory.
     */
    public static final String CERT_FILESTORE     = "cert:/";
    /**
     * Classpath XML templates for the device configuration: this one for certificate objects, the
     * next one for private keys, and the third for identity credentials.
     */
    public static final String CERT_TEMPLATE_RESOURCE = "/com/melvetia/dpbuddy/deploycrypto/crypto-cert.xml";
    public static final String PRIVATE_KEY_TEMPLATE_RESOURCE = "/com/melvetia/dpbuddy/deploycrypto/crypto-key.xml";
    public static final String IDENT_CRED_TEMPLATE_RESOURCE = "/com/melvetia/dpbuddy/deploycrypto/crypto-ident-cred.xml";
    private File cryptoFile;

    @Option(name="-file", usage = "Crypto file (cert, key) to deploy")
    public void setFile(File certOrKeyFile) {
        this.cryptoFile = certOrKeyFile;
    }

    /**
     * Checked only when at least one object was deployed; the check also covers the password
     * aliases and identity credentials that were created.
     */
    private boolean isAssertObjectsUp = true;
    /**
     * Parsed by PasswordUtils.fromPasswordStrLst into the holder that the file scanner uses; when
     * it is blank, the scanner gets an empty holder.
     */
    private String passwordStrList;
    /**
     * May name several endpoints, parsed by HostPort.fromStringList; only the first certificate
     * from each endpoint is kept.
     */
    private String endpoint;

    @Option(name = "-assertObjectsUp", handler = BoolOptionHandler.class,
        usage = "Validate that the deployed crypto objects are in the 'up' state after the deployment. Defaults to 'true'.")
    public void setAssertObjectsUp(boolean assertObjectsUp) {
        this.isAssertObjectsUp = assertObjectsUp;
    }

    @Option(name = "-passwords",
        usage = "Comma-delimited list of keystore or key pair passwords in the format name:password. Each " +
            "password can be encrypted.")
    public void setPasswords(String passwords) {
        this.passwordStrList = passwords;
    }

    @Option(name = "-endpoint", aliases = {"-hp", "-hostPort", "-ep"}, usage = "A TLS Endpoint to deploy the " +
        "certificate from. Format: host:port, e.g., my.backend.com:443. Port 443 is the default.")
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Relative or file-store path on the device, combined with CERT_FILESTORE through
     * Device.prependFileStore.
     */
    private String toDir = CERT_FILESTORE;

    @Option(name = "-toDir", usage = "The target directory for certificates on the device. Defaults to 'cert:/'")
    public void setToDir(String toDir) {
        this.toDir = toDir;
    }

    /**
     * Affects only items of type CERT in importConfig; keys ignore it.
     */
    private boolean isIgnoreExpiration = false;
    public static final String IGNORE_EXPIRATION_OPTION = "-ignoreExpiration";

    @Option(name = IGNORE_EXPIRATION_OPTION, handler = BoolOptionHandler.class,
        usage = "Set the 'Ignore certificate expiration' configuration parameter for certificates. " +
        "By default, DataPower will fail the import of expired certificate. If " +
        " set to 'true', certificate expiration will be ignored. Defaults to 'false'")
    public void setIgnoreExpiration(boolean isIgnoreExpiration) {
        this.isIgnoreExpiration = isIgnoreExpiration;
    }

    /**
     * Default patterns for the directory scan; used only when -dir is set.
     */
    private String includes = "*.pem *.crt *.cer";
    private String excludes;
    private File dir;

    @Option(name = "-includes",
        usage = "Comma- or space-separated list of patterns of crypto files that must be included in" +
            " Ant pattern format, e.g, **/*.*")
    public void setIncludes(String includes) {
        this.includes = includes;
    }

    @Option(name = "-excludes",
        usage = "Comma- or space-separated list of patterns of crypto file that " +
            "must be excluded in Ant pattern format, e.g, **/*.*")
    public void setExcludes(String excludes) {
        this.excludes = excludes;
    }

    @Option(name = "-dir",
        usage = "The root of the directory tree of the local files; use it conjunction with -includes option.")
    public void setDir(File dir) {
        this.dir = dir;
    }

    /**
     * Does two things: it tells the scanner whether to read keys at all, and it gates key
     * deployment in executeDPTask.
     */
    private boolean deployKeys = true;

    @Option(name = "-keys", handler = BoolOptionHandler.class,
        usage = "Deploy keys from all found crypto files, including keystores. If the key or keypair is " +
            "password-protected, you must provide the password as part of the 'passwords' option")
    public void setKeys(boolean readKeys) {
        this.deployKeys = readKeys;
    }

    private boolean deployIdentCred = true;

    @Option(name = "-identCred", handler = BoolOptionHandler.class,
        usage = "Automatically create Crypto Identity Credential object for the key/certificate pair." +
            " Defaults to true.")
    public void setIdentCred(boolean deployIdentCred) {
        this.deployIdentCred = deployIdentCred;
    }

    private boolean deployCerts = true;

    @Option(name = "-certs", handler = BoolOptionHandler.class,
        usage = "Deploy certs from all found crypto files, including keystores. Default is 'true'")
    public void setCerts(boolean deployCerts) {
        this.deployCerts = deployCerts;
    }

    /**
     * Controls chain expansion; fetchFromAIA has an effect only when this is also true.
     */
    private boolean deployIssuers = true;

    @Option(name = "-issuers", handler = BoolOptionHandler.class,
        usage = "Deploy all CAs and intermediate issuers. Default is 'true'")
    public void setIssuers(boolean deployIssuers) {
        this.deployIssuers = deployIssuers;
    }

    private boolean fetchFromAIA = false;

    @Option(name = "-fromAIA", handler = BoolOptionHandler.class,
        usage = "Pull the issuers and CA from the CA if the cert has the AIA extension. Default is 'false'")
    public void setFromAIA(boolean fetchFromAIA) {
        this.fetchFromAIA = fetchFromAIA;
    }

    private String subjPatternsString;

    @Option(name = "-subjects", aliases = "-subjectPatterns",
        usage = "Comma-delimited list of regular expression patterns defining what subjects (incl. alt domain names) to pick. " +
            "Only certificates with matching subjects will be deployed")
    public void setSubjects(String subjectPatterns) {
        this.subjPatternsString = subjectPatterns;
    }

    /**
     * Passed to the scanner for both the directory scan and the single-file scan, so it limits
     * keystore entries before any subject filter runs.
     */
    private String namePatternsString;

    @Option(name = "-ksNames", aliases = {"-namePatterns", "-names"},usage = "Comma-delimited list of regular expression patterns defining what names (labels) from the keystore to pick. " +
        "Only certificates/keys with matching names will be deployed. Applies only to keystores.")
    public void setKsNames(String namePatterns) {
        this.namePatternsString = namePatterns;
    }

    private boolean isCreatePasswordAliasFromPasswords = false;
    private String dpPasswordsString;
    private String domainPatternsString;

    @Option(name = "-domains", aliases = "-domainPatterns",
        usage = "Comma-delimited list of regular expression patterns defining what domains to deploy to.")
    public void setDomainPatterns(String domainPatterns) {
        this.domainPatternsString = domainPatterns;
    }

    @Override
    public String getDomainPatterns() {
        return this.domainPatternsString;
    }

    @Override
    public void executeDPTask() throws BuildException {
        // An empty holder by default, so scanning still works when no passwords are supplied.
        CryptoPasswordHolder passwordHolder = new CryptoPasswordHolder();

        if (StringUtils.isNotBlank(passwordStrList)) {
            passwordHolder = PasswordUtils.fromPasswordStrLst(passwordStrList);
        }


        List<Cert> collectedCerts = new ArrayList<>();
        List<SecKey> keysToDeploy = new ArrayList<>();

        // Endpoints whose fetch yields no certificate return null and are skipped rather than
        // failing the task.
        if (StringUtils.isNotBlank(endpoint)) {
            List<HostPort> eps = HostPort.fromStringList(endpoint);
            for (HostPort ep: eps) {
                Cert cert = fetchCertsFromEndpoint(ep);
                if (cert != null) {
                    collectedCerts.add(cert);
                }
            }
        }

        // scanner
        FileScanner scanner = new FileScanner(passwordHolder);
        // Must be set before scanning, because it decides whether the scans below return keys.
        scanner.readKeys(deployKeys);


        // The directory and the single file are both optional and can be combined; their results
        // are appended to the same lists as the endpoint certificates.
        if (dir != null) {
            List<SecInfo> secInfos = scanner.scanFiles(dir, includes, excludes, namePatternsString);
            collectedCerts.addAll(SecInfo.collectAllCerts(secInfos));
            keysToDeploy.addAll(SecInfo.collectAllKeys(secInfos));
        }

        if (cryptoFile != null) {
            // A missing file fails the task before anything is uploaded.
            if (!cryptoFile.exists()) {
                throw new DPBuddyException("File '%s' does not exist", cryptoFile.getAbsolutePath());
            }

            SecInfo secInfo = scanner.scanFile(cryptoFile, namePatternsString);
            // A null result from the scanner is skipped without error.
            if (secInfo != null) {
                collectedCerts.addAll(secInfo.certs());
                keysToDeploy.addAll(secInfo.secKeys());
            }
        }

        int deployedCertCount = 0;
        int deployedKeyCount = 0;
        List<DPObject> dpObjects = new ArrayList<>();

        // The pipeline order matters: subject filtering comes first, so issuers added later by AIA
        // lookup or chain expansion are not subject-filtered.
        if (deployCerts && !collectedCerts.isEmpty()) {
            logger.info("Deploying certificates ...");
            List<Cert> filteredCerts = filterCerts(collectedCerts, subjPatternsString);

            if (deployIssuers && fetchFromAIA) {
                for (Cert cert: filteredCerts) {
                    // Only certificates that lack an issuer object but carry an issuer URL are
                    // looked up over AIA.
                    if (cert.issuerCert() == null && cert.issuerUrl() != null) {
                        AIAUtils.populateIssuerChainFromAIA(cert);
                    }
                }
            }

            if (deployIssuers) {
                filteredCerts = Cert.expandChains(filteredCerts);
            }

            // Removes repeats that chain expansion can add when several certificates share an
            // issuer.
            List<Cert> uniqueCerts = Cert.dedupe(filteredCerts);
            // dpObjects is shared by both deploySecItems calls, so the later state check covers
            // certificates and keys together.
            deployedCertCount = deploySecItems(uniqueCerts, dpObjects);
        }

        // Keys are not subject-filtered; only -ksNames, applied during scanning, limits them.
        if (deployKeys && !keysToDeploy.isEmpty()) {
            logger.info("Deploying private keys ...");

            deployedKeyCount = deploySecItems(keysToDeploy, dpObjects);
        }

        // Fails when nothing counted, for example when only symmetric keys were found
        // (deploySecItems skips them), or when both -certs and -keys are false.
        if (deployedCertCount == 0 && deployedKeyCount == 0) {
            throw new DPBuddyException("Didn't find any keys or objects to deploy, adjust your includes/excludes parameters or patterns");
        }

        if (isAssertObjectsUp && !dpObjects.isEmpty()) {
            assertObjectsUp(dpObjects);
        }

        logger.info(String.format("Deployed %d certificate(s) and %d key(s)", deployedCertCount, deployedKeyCount));

        // Runs only after deployment and the state check have passed, since either one throws on
        // failure.
        saveDomainConfigIfEnabled();
    }

    private final CertFilter certFilter = new CertFilter();

    /**
     * With blank patterns the input list is returned as is. An empty result is only logged, and
     * deploySecItems then counts 0 for it.
     */
    private List<Cert> filterCerts(List<Cert> certs, String subjPatternsString) {
        List<Cert> filteredCerts = certs;

        if (StringUtils.isNotBlank(subjPatternsString)) {
            logger.info("Only certificates for these subjects will be deployed: " + subjPatternsString);
            Set<Pattern> subjPatterns = StringPatternUtils.stringToPatternList(subjPatternsString, true);

            filteredCerts =     certFilter.filterBySubject(certs, subjPatterns);

            if (filteredCerts.isEmpty()) {
                logger.info(String.format("Nothing matched the subject filter '%s'", subjPatternsString));
            }
        }
        return filteredCerts;
    }


    private List<? extends CryptoItem> filterByNames(List<? extends CryptoItem> cryptoItems, String namePatternsString) {
        return certFilter.filterByKsName(cryptoItems, namePatternsString);
    }

    /**
     * Returns the size of a set of change events, one per non-symmetric item unless events compare
     * equal. Created objects are appended to objectsToPopulate, and the class and object name are
     * recorded on each item.
     */
    public int deploySecItems(List<? extends CryptoItem> cryptoItems, List<DPObject> objectsToPopulate) {
        Set<ObjectChangeEvent> ocEvents = new HashSet<>();
        List<DPObject> dpObjects = new ArrayList<>();

        for (CryptoItem cryptoItem: cryptoItems) {
            // Symmetric keys are skipped and do not add to the returned count.
            if (cryptoItem.cryptoType() == CryptoType.KEY) {
                // we don't deploy symmetric keys
                logger.info("Currently we do not deploy symmetrical keys, skipping the key " +
                    cryptoItem.friendlyStringSource());
                continue;
            }

            logger.info(String.format("Deploying crypto %s from %s", cryptoItem.toFriendlyString(),
                cryptoItem.friendlyStringSource()));

            // Example: deriveFileName "server" becomes "server.pem", and importConfig later takes
            // the base name "server" as the object name.
            String dpFilePath = copyCryptoItem(cryptoItem.asPem(), cryptoItem.deriveFileName() + ".pem");
            String template = CERT_TEMPLATE_RESOURCE;
            String clazz = "CryptoCertificate";

            // Only PRIVATE_KEY switches to the key template; every other type uses the certificate
            // template.
            if (cryptoItem.cryptoType() == CryptoType.PRIVATE_KEY) {
                template = PRIVATE_KEY_TEMPLATE_RESOURCE;
                clazz = "CryptoKey";
            }
            // Recording the class and object name on the item lets a later key reach its
            // certificate's object name through secKey.cert().
            cryptoItem.dpClass(clazz);
            String objName = importConfig(cryptoItem, template, dpFilePath, cryptoItem.password());
            cryptoItem.dpObjectName(objName);
            dpObjects.add(new DPObject(clazz, objName));

            String passwordAliasMsg = " ";
            // The alias name is set by importConfig only when the item had a password.
            if (cryptoItem.dpPasswordAlias() != null) {
                passwordAliasMsg = " ( password alias '" + cryptoItem.dpPasswordAlias() + "' ) ";
                dpObjects.add(new DPObject("PasswordAlias", cryptoItem.dpPasswordAlias()));
            }

            // Needs the certificate to have been deployed earlier in this run, which holds because
            // executeDPTask deploys certificates before keys.
            if (cryptoItem.cryptoType() == CryptoType.PRIVATE_KEY && deployIdentCred) {
                SecKey secKey = (SecKey) cryptoItem;
                if (secKey.cert() != null && secKey.cert().dpObjectName() != null) {

                    String identCredObjName = deployIdentCred(secKey);
                    logger.info(String.format("Created identity credentials '%s' for key '%s'",
                        identCredObjName, secKey.toFriendlyString()));

                    dpObjects.add(new DPObject("CryptoIdentCred", identCredObjName));
                }
            }

            logger.info(String.format("Deployed %s:%s%sfrom %s to %s", clazz, objName, passwordAliasMsg,
                cryptoItem.friendlyStringSource(), dpFilePath));

            ObjectChangeEvent oce = new ObjectChangeEvent(clazz, objName);
            ocEvents.add(oce);
        }

        // A single upload per call covers all the items, not one upload per item.
        if (!ocEvents.isEmpty()) {
            ObjectChangeEventService oceService = new ObjectChangeEventService();

            oceService.upload(ocEvents, getDevice());
        }

        // Each deploySecItems call produces its own audit event, so a run that deploys both
        // certificates and keys reports twice.
        if (auditEventHandler != null) {
            AuditEvent auditEvent = createAuditEvent("deployCrypto");
            auditEvent.setObjects(dpObjects);
            auditEventHandler.handleAuditEvent(auditEvent, getDevice());
        }

        objectsToPopulate.addAll(dpObjects);

        return ocEvents.size();
    }

    /**
     * The identity credential takes the certificate's object name, so certificate "server" yields
     * credential "server", which links key "server" and certificate "server".
     */
    private String deployIdentCred(SecKey key) {
        Cert cert = key.cert();

        DPConfiguration dpConfig = createDPConfigFromResource(IDENT_CRED_TEMPLATE_RESOURCE, cert.dpObjectName());

        dpConfig.setElementValue("Key", key.dpObjectName());
        dpConfig.setElementValue("Certificate", cert.dpObjectName());

        deployDpConfig(dpConfig, IDENT_CRED_TEMPLATE_RESOURCE);

        return cert.dpObjectName();
    }

    private void assertObjectsUp(List<DPObject> objsToVerify) {
        // Receives every object deployed in this run, including password aliases and identity
        // credentials.
        AssertOperationalStateCommand assertObjectsUpCommand = new AssertOperationalStateCommand(OperationalState.UP);
        assertObjectsUpCommand.addObjectPatterns(objsToVerify);

        assertObjectsUpCommand.execute(getDevice());
    }

    private final SslCertFetcher fetcher = new SslCertFetcher();

    /**
     * Returns the first certificate in the fetched list, or null when the list is empty.
     */
    private Cert fetchCertsFromEndpoint(HostPort endpoint) {
        SslInfo sslInfo = fetcher.fetch(endpoint);

        List<Cert> certs = sslInfo.getCerts();

        if (certs.isEmpty()) {
            logger.warn("No certs obtained from " + endpoint);
            return null;
        }
        if (certs.size() > 1) {
            logger.warn("Downloaded multiple certs from the endpoint " + endpoint + " , will use the first one.");
        }

        return certs.get(0);
    }

    private final PasswordAliasDeployHelper deployer = new PasswordAliasDeployHelper();

    private String importConfig(CryptoItem cryptoItem, String templateFileName, String dpFilePath, String password) {
        String objName = FilenameUtils.getBaseName(dpFilePath);
        DPConfiguration dpConfig = createDPConfigFromResource(templateFileName, objName);

        dpConfig.setElementValue("Filename", dpFilePath);

        if (password != null) {
            String passwordAliasName = objName + "-pwd";
            deployer.deployPasswordAlias(passwordAliasName, password, getDevice(), null);
            Element passwordAliasElt = new Element("Alias");
            passwordAliasElt.setAttribute("class", "PasswordAlias");
            passwordAliasElt.setText(passwordAliasName);
            dpConfig.setElementValue("PasswordAlias", "on");
            dpConfig.addChildElement(passwordAliasElt);
            cryptoItem.dpPasswordAlias(passwordAliasName);
        } else if (cryptoItem.cryptoType() != CryptoType.CERT) {
            logger.warn("Key " + cryptoItem.friendlyStringSource() + " is not password protected, no password alias will be created");
        }
        if (cryptoItem.cryptoType() == CryptoType.CERT && isIgnoreExpiration) {
            dpConfig.setElementValue("IgnoreExpiration", "on");
        }

        deployDpConfig(dpConfig, templateFileName);

        return objName;
    }

    private DPConfiguration createDPConfigFromResource(String templateFileName, String objName) {
        // Template variables are resolved from the environment properties before the name and
        // values are set.
        XMLInput templateXml = XMLInput.fromResource(templateFileName);
        templateXml.resolveVars(envPropSet.getPropExpressionEvaluator());

        DPConfiguration dpConfig = new DPConfiguration(templateXml);

        dpConfig.setName(objName);
        return dpConfig;
    }

    private void deployDpConfig(DPConfiguration dpConfig, String fileName) {
        XMLInput xmlInput = dpConfig.asXmlInput();
        // The input is labelled with the template path before it is imported.
        xmlInput.setName(fileName);

        ImportCommand importCommand = new ImportCommand();
        importCommand.setFile(xmlInput);

        importCommand.setQuiet(true);
        importCommand.setSuperQuiet(true);

        importCommand.execute(getDevice());
    }


    private String copyCryptoItem(String pemStr, String name) {
        // With the default toDir this is the cert:/ store itself; a custom toDir is combined with
        // it.
        String targetDir = Device.prependFileStore(CERT_FILESTORE, toDir);

        CopyFilesCommand copyFilesCommand = new CopyFilesCommand();
        copyFilesCommand.setQuiet(true);
        copyFilesCommand.setSuperQuiet(true);

        // The PEM text is wrapped as an in-memory file, so nothing is written locally.
        InputStringWrapper pseudoFile = new InputStringWrapper(pemStr, name);
        // The device path comes from addFile before the copy runs, and it is returned to become
        // the Filename value in the imported config.
        String dpFilePath = copyFilesCommand.addFile(pseudoFile, targetDir);

        copyFilesCommand.execute(getDevice());

        return dpFilePath;
    }
}
