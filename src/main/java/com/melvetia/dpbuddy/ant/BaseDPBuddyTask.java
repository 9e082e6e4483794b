/*
 * Abstract Ant task base that resolves DataPower connection settings from task attributes or
 * environment-scoped properties, checks a license once per project, and runs the subclass's
 * executeDPTask against one or several environments. execute() builds the property set, device
 * factory and file transformer, then picks the environment prefix. It runs either a single
 * environment or each comma-separated one in turn, collecting failures, optionally rolling back
 * the environments that succeeded, and finally restoring the previously active prefix. For each
 * environment, executeTaskInEnvContext re-reads nested settings, rebuilds the audit handler and
 * currentDevice, and then runs the task, once per matching domain when getDomainPatterns is
 * non-null.
 */
package com.melvetia.dpbuddy.ant;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.antutil.LoggerConfiguration;
import com.melvetia.antutil.TaskParameterValidator;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPConnection;
import com.melvetia.dpbuddy.DPConnectionException;
import com.melvetia.dpbuddy.DeploymentPolicyRequest;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.DeviceFactory;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.audit.AuditEventHandler;
import com.melvetia.dpbuddy.checkpoint.RollbackCheckpointCommand;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.license.DPBuddyLicenseManager;
import com.melvetia.dpbuddy.license.License;
import com.melvetia.dpbuddy.license.LicenseException;
import com.melvetia.dpbuddy.xmltransform.FileTransformer;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.environment.EnvironmentAntTask;
import com.melvetia.propmanagement.ExpressionEvaluator;
import com.melvetia.propmanagement.PropRepository;
import com.melvetia.propmanagement.PropSet;
import com.melvetia.util.AntUtils;
import com.melvetia.util.DecryptionUtils;
import com.melvetia.util.FilePathUtils;
import com.melvetia.util.StringPatternUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;

/**
 * Base class for DPBuddy Ant/Gradle tasks.
 */
public abstract class BaseDPBuddyTask extends Task {

	/**
	 * Created at the start of execute(); it supplies the property repository and device factory
	 * used for the rest of the run.
	 */
	protected ExtensionInitializer extensionInitializer;

	/**
	 * All property sets to be searched for properties expressions.
	 */
	protected PropSet envPropSet;

	/**
	 * Filled from PropRepository.getAll in initProperties; envPropSet starts as this same object,
	 * and every property lookup in this class reads envPropSet.
	 */
	protected PropSet allPropSet;

	/**
	 * Taken from envPropSet in execute() for subclasses that resolve expressions themselves.
	 */
	protected ExpressionEvaluator propExpressionEvaluator;

	/**
	 * Turns a DPConnection into a Device in createDevice; stays null until execute() runs.
	 */
	protected DeviceFactory deviceFactory;
	
	/**
	 * Replaced by a fresh handler for each environment in initAuditEventHandler.
	 */
	protected AuditEventHandler auditEventHandler;

	protected Log logger = AntCommonsLogger.init(ROOT_LOGGER);

	protected void deregisterLogger() {
		AntCommonsLogger.deregister();
	}

	/**
	 * Resolved from the attribute, then dp.continue.on.error, then false, each time attributes are
	 * resolved; the value from the latest resolution decides whether the multi-environment loop
	 * keeps going after a failure.
	 */
	private boolean isContinueOnErrorEffective = false;

	@Option(name = "-save", handler = BoolOptionHandler.class, usage = "Save the domain's configuration after the command is finished.")
	private Boolean isSaveAttr;

	/**
	 * Result of the attribute/property/default chain; read by saveDomainConfigIfEnabled and
	 * isSave.
	 */
	private boolean isSaveEffective = false;

	private String schemaFile;

	@Option(name = "-validate", handler = BoolOptionHandler.class, usage = "Validate all XML SOMA requests against DataPower schema. Defaults to 'false'")
	protected Boolean isValidateAttr;

	@Option(name = "-license", usage = "Path to the license file")
	private String licenseFile;

	@Option(name = "-configFile", aliases = "-confFile", usage = "Path to the configuration file. This could be properties or .conf file.")
	private String configFile;

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	@Option(name = "-v", aliases = "-verbose", usage = "Trigger verbose logging")
	private boolean isVerbose = false;

	public static final String ROOT_LOGGER = "com.melvetia";

	@Option(name = "-h", aliases = "-help", usage = "Show command's usage")
	private boolean isHelpOption = false;

	@Argument
	private List<String> cliArguments = new ArrayList<>();

	public List<String> getCliArguments() {
		return cliArguments;
	}

	public String getConfigFile() {
		return configFile;
	}

	public boolean isVerbose() {
		return isVerbose;
	}

	public boolean isHelpOption() {
		return isHelpOption;
	}

	/**
	 * Explicit attribute values; a null value means the matching dp.* property is used instead in
	 * setFromPropsAndValidateBaseAttributes.
	 */
	private String urlAttr;

	private String usernameAttr;

	private String passwordAttr;

	private String domainAttr;

	private Boolean isTrustAllCertsAttr;

	@Option(name = "-trustAllCerts", handler = BoolOptionHandler.class, usage = "Ignore SSL certificates validation errors when connecting to a device. Defaults to 'false'")
	public void setTrustAllCerts(Boolean ignoreCertError) {
		this.isTrustAllCertsAttr = ignoreCertError;
	}

	@Option(name = "-masterPassword", usage = "Master password to decrypt encrypted properties")
	protected void setMasterPassword(String masterPassword) {
		System.setProperty("dp.master.password",
				masterPassword);
	}

	@Option(name = "-password", aliases = "-p", usage = "Password")
	public void setPassword(String password) {
		this.passwordAttr = password;
	}

	/**
	 * setPasswd, setHost, setUserName, setEnvPrefix and setDevice only forward to the primary
	 * setter, so the alternate attribute names write the same field.
	 */
	public void setPasswd(String password) {
		setPassword(password);
	}

	@Option(name = "-url", aliases = "-host", usage = "URL of the SOAP interface (XML Management interface) or the host name of the target device")
	public void setUrl(String url) {
		this.urlAttr = url;
	}

	public void setHost(String url) {
		setUrl(url);
	}

	@Option(name = "-user", aliases = "-u", usage = "Valid username with administrative privileges.")
	public void setUser(String username) {
		this.usernameAttr = username;
	}

	public void setUserName(String username) {
		setUser(username);
	}

	@Option(name = "-domain", usage = "Target domain")
	public void setDomain(String domain) {
		this.domainAttr = domain;
	}

	public void setSave(Boolean isSave) {
		this.isSaveAttr = isSave;
	}

	public void setSchemaFile(String schemaFile) {
		this.schemaFile = schemaFile;
	}

	public void setValidate(Boolean isValidate) {
		isValidateAttr = isValidate;
	}

	public void setLicense(String licenseFile) {
		this.licenseFile = licenseFile;
	}

	@Option(name = "-env", aliases = {"-device", "-environment"}, usage = "Name of the target environment, which is either the path of a HOCON object or a properties prefix")
	private String envPrefix;

	/**
	 * Trimmed prefix currently active, written only by setEnvironmentPropertyProvider; used as the
	 * device name and in start-of-task logging.
	 */
	protected String currentEnvPrefix;

	/**
	 * Prefix that was active before this task ran; the finally block in execute() restores it.
	 */
	private String savedEnvPrefix;

	protected FileTransformer fileTransformer;

	public static final String ENV_PREFIX_PROP_NAME = "dp.env.prefix";

	public static final String ENV_PROP_NAME = "dp.env";

	/**
	 * Checked first when no env attribute is given, ahead of dp.env.prefix, dp.env and dp.device.
	 */
	public static final String ENV_PARAM_PROP_NAME = "_dpbuddy.env.param";

	public static final String DEVICE_PROP_NAME = "dp.device";

	public static final String USERNAME_PROP_NAME = "dp.username";

	public static final String PASSWORD_PROP_NAME = "dp.password";

	public static final String XML_MGM_URL_PROP_NAME = "dp.xmlmgm.url";

	public static final String URL_PROP_NAME = "dp.url";

	public static final String HOST_PROP_NAME = "dp.host";

	public static final String DOMAIN_PROP_NAME = "dp.domain";

	public static final String TRUST_ALL_CERTS_PROP_NAME = "dp.trust.all.certs";

	public static final String SCHEMA_FILE_PROP_NAME = "dp.schema";

	public static final String VALIDATE_PROP_NAME = "dp.validate";

	public static final String CONTINUE_ON_ERROR_PROP_NAME = "dp.continue.on.error";

	public static final String AUTO_SAVE_PROP_NAME = "dp.auto.save";

	public static final String LICENSE_FILE_PROP_NAME = "dpbuddy.license.file";

	/**
	 * Environment-variable fallback for the license path, consulted after the property and before
	 * the classpath resource.
	 */
	private static final String LICENSE_FILE_ENV_NAME = "DPBUDDY_LICENSE_FILE";

	public static final String GRADLE_LOGGING_PROP_NAME = "dpbuddyGradleLogging";

	public void setEnv(String envPrefix) {
		this.envPrefix = envPrefix;
	}

	public void setEnvPrefix(String envPrefix) {
		this.setEnv(envPrefix);
	}

	public void setDevice(String device) {
		this.setEnv(device);
	}

	/**
	 * Rebuilt for each environment by setFromPropsAndValidateBaseAttributes, and replaced per
	 * domain in the multi-domain loop; null before the first resolution.
	 */
	private Device currentDevice = null;

	protected TaskParameterValidator validator;

	@Option(name = "-continueOnError", handler = BoolOptionHandler.class, usage = "Don't stop if the command failed for one of the devices; attempt to run the command against all the devices regardless of failures.")
	public void setContinueOnError(boolean isContinueOnError) {
		isContinueOnErrorAttr = isContinueOnError;
	}

	/**
	 * Null means not set, so dp.continue.on.error decides.
	 */
	private Boolean isContinueOnErrorAttr;

	/**
	 * Merges attributes with properties from envPropSet, validates the required values, and builds
	 * currentDevice. Each Boolean follows the same chain: attribute, then property, then false. It
	 * also sets isSaveEffective, isContinueOnErrorEffective and the dp.schema system property. It
	 * must run after the environment's property provider is set, because it reads the properties
	 * that are active at that moment.
	 */
	private TaskParameterValidator setFromPropsAndValidateBaseAttributes()
			throws BuildException {

		/*
		 * URL is dp.xmlmgm.url, dp.url or dp.host, in that order of priority
		 */
		String url = urlAttr;
		if (url == null) {
			// Example: with no url attribute and both dp.url and dp.host defined, dp.xmlmgm.url is
			// absent, so dp.url is taken and dp.host is never read.
			url = getPropertyUsingCamelCaseAlias(XML_MGM_URL_PROP_NAME);
		}
		if (url == null) {
			url = getPropertyUsingCamelCaseAlias(URL_PROP_NAME);
		}
		if (url == null) {
			url = getPropertyUsingCamelCaseAlias(HOST_PROP_NAME);
		}

		String username = usernameAttr;
		if (username == null) {
			username = getPropertyUsingCamelCaseAlias(USERNAME_PROP_NAME);
		}

		String password = passwordAttr;
		if (password == null) {
			password = getPropertyUsingCamelCaseAlias(PASSWORD_PROP_NAME);
		}

		String domain = domainAttr;
		if (domain == null) {
			domain = getPropertyUsingCamelCaseAlias(DOMAIN_PROP_NAME);
		}

		Boolean isTrustAllCerts = isTrustAllCertsAttr;
		if (isTrustAllCerts == null) {
			// The helper returns null when the property is absent, so the default below applies
			// only then; a present value is parsed by Project.toBoolean.
			isTrustAllCerts = getBoolPropertyUsingCamelCaseAlias(TRUST_ALL_CERTS_PROP_NAME);
		}
		if (isTrustAllCerts == null) {
			isTrustAllCerts = false;
		}

		Boolean isSave = isSaveAttr;
		if (isSave == null) {
			isSave = getBoolPropertyUsingCamelCaseAlias(AUTO_SAVE_PROP_NAME);
		}
		if (isSave == null) {
			isSave = false;
		}
		isSaveEffective = isSave;

		String schemaFile = this.schemaFile;
		if (schemaFile == null) {
			schemaFile = getPropertyUsingCamelCaseAlias(SCHEMA_FILE_PROP_NAME);
		}
		if (schemaFile != null) {
			// The schema path is published as a system property and is not passed to createDevice.
			System.setProperty(SCHEMA_FILE_PROP_NAME, schemaFile);
		}

		Boolean isValidate = isValidateAttr;
		if (isValidate == null) {
			// The subclass hook sits between the attribute and the property, so a non-null
			// override takes precedence over dp.validate.
			isValidate = isValidateIfNotSet();
		}
		if (isValidate == null) {
			isValidate = getBoolPropertyUsingCamelCaseAlias(VALIDATE_PROP_NAME);
		}
		if (isValidate == null) {
			isValidate = false;
		}

		Boolean isContinueOnError = isContinueOnErrorAttr;
		if (isContinueOnErrorAttr == null) {
			isContinueOnError = getBoolPropertyUsingCamelCaseAlias(CONTINUE_ON_ERROR_PROP_NAME);
		}

		if (isContinueOnError == null) {
			isContinueOnError = false;
		}
		isContinueOnErrorEffective = isContinueOnError;

		/* Validate all parameters */
		this.validator = new TaskParameterValidator(this);
		validator.validateRequired(url, "url", "DataPower url for XML management interface");
		validator.validateRequired(username, "username", "Valid DataPower user name");
		// Tasks that override to the default domain may run with no domain configured.
		if (!isDefaultDomainOverride()) {
			validator.validateRequired(domain, "domain", "Domain name for DataPower request");
		}
		validator.validateRequired(password, "password", "Valid DataPower password");

		// A hint that the environment may be missing, shown only when more than one required value
		// is absent. For example, with url and password both missing there are 2 errors, so the
		// warning is logged.
		if (envPrefix == null && validator.getErrors().getErrors().size() > 1) {
			logger.warn("Environment prefix has not been provided");
		}

		// Throws before createDevice, so a device is never built from missing values.
		validator.throwIfErrors();

		currentDevice = createDevice(url, domain, username,
				DecryptionUtils.decryptIfEncrypted(password), isTrustAllCerts,
				isValidate);
		return validator;
	}

	/**
	 * Hook for subclasses; null means no opinion, so the dp.validate property decides.
	 */
	protected Boolean isValidateIfNotSet() {
		return null;
	}

	/**
	 * Must run before any getPropertyUsingCamelCaseAlias call, since those read envPropSet, which
	 * is null until this point.
	 */
	protected void initProperties(PropRepository propRepository) {
		propRepository.initialize(getProject());
		allPropSet = propRepository.getAll();
		envPropSet = allPropSet;
	}

	private static final String LICENSE_REF_NAME = "com.melvetia.dpbuddy.license";

	/**
	 * Looks for the license file in this order: attribute, dpbuddy.license.file property,
	 * DPBUDDY_LICENSE_FILE environment variable, dpbuddy-license classpath resource, and finally
	 * the manager's default location or trial. The result is stored as a project reference, so
	 * later tasks in the same project skip the check. A LicenseException propagates; execute()
	 * wraps it.
	 */
	protected void validateLicense() {
		/*
		 * Don't validate license more than once.
		 */
		Project project = getProject();
		Object licenseObj = project.getReference(LICENSE_REF_NAME);
		if (licenseObj == null) {
			if (licenseFile == null) {
				// When the property is absent this sets null again, which leaves the next fallback
				// in force.
				setLicense(getPropertyUsingCamelCaseAlias(LICENSE_FILE_PROP_NAME));
				if (licenseFile != null) {
					logger.debug(LICENSE_FILE_PROP_NAME + " was provided. We'll attempt to validate the license file specified using this property.");
				}
			}
			if (licenseFile == null) {
				setLicense(System.getenv(LICENSE_FILE_ENV_NAME));
				if (licenseFile != null) {
					logger.debug(LICENSE_FILE_ENV_NAME + " was provided. We'll attempt to validate the license file specified using this environment variable.");
				}
			}

			if (licenseFile == null) {
				/* Attempt to load dpbuddy-license from the classpath */
				File licenseFileFile = FilePathUtils.getOptionalFileFromResource("dpbuddy-license");
				// The resource is used only if it resolves to a file that exists.
				if (licenseFileFile != null && licenseFileFile.exists()) {
					licenseFile = licenseFileFile.getAbsolutePath();
					logger.debug("Found dpbuddy-license on the classpath at " + licenseFile);
				}
			}

			DPBuddyLicenseManager licenseManager = new DPBuddyLicenseManager();
			String dpBuddyLicenseFilePath = licenseFile;
			License license;
			if (dpBuddyLicenseFilePath != null) {
				license = licenseManager
						.validateLicenseFromFile(new File(dpBuddyLicenseFilePath));
			} else {
				license = licenseManager.validateDefaultLocationOrTrial();
			}
			// A non-null reference from here on makes later calls skip validation entirely.
			project.addReference(LICENSE_REF_NAME, license);
		}
	}

	public final String DP_AUDIT_FILE_LOCAL_LOCATION_PROP_NAME = "dp.audit.local.file";

	public final String DP_AUDIT_FILE_DP_LOCATION_PROP_NAME = "dp.audit.dp.file";

	public final String DP_AUDIT_PROP_NAME = "dp.audit";

	public final String DP_AUDIT_SAVE_TO_DP_PROP_NAME = "dp.audit.save.to.dp";

	public final String DP_AUDIT_FILE_DOMAIN_PROP_NAME = "dp.audit.domain";

	/**
	 * With dp.audit off, only the disabled flag is set. Otherwise the local file, DP file and
	 * domain are applied only when their properties are present. Saving to DataPower defaults to
	 * on; when it is explicitly off, the DP file is cleared to null, and when it is on with no
	 * path, the handler keeps its own setting.
	 */
	private void initAuditEventHandler() {
		auditEventHandler = new AuditEventHandler();
		auditEventHandler.setXmlAuditOn(isAuditOn());
		if (isAuditOn()) {
			String localAuditLogFile = getPropertyUsingCamelCaseAlias(DP_AUDIT_FILE_LOCAL_LOCATION_PROP_NAME);
			if (localAuditLogFile != null) {
				auditEventHandler.setLocalXmlAuditLogFile(new File(localAuditLogFile));
			}

			if (!isSaveAuditToDPOn()) {
				auditEventHandler.setDPAuditLogFile(null);
			} else {
				String dpAuditLogFile = getPropertyUsingCamelCaseAlias(DP_AUDIT_FILE_DP_LOCATION_PROP_NAME);
				if (dpAuditLogFile != null) {
					auditEventHandler.setDPAuditLogFile(dpAuditLogFile);
				}
			}

			String dpAuditDomain = getPropertyUsingCamelCaseAlias(DP_AUDIT_FILE_DOMAIN_PROP_NAME);
			if (dpAuditDomain != null) {
				auditEventHandler.setAuditLogFileDomain(dpAuditDomain);
			}
		}
	}

	public final String DP_RELEASE_INFO = "dp.release.info";

	public final String DP_LOCAL_USER_ID = "dp.local.user";

	private static final String ENVIRONMENT_LABEL_PROP_NAME = "environment";

	/**
	 * Tries the dotted name first, then the form produced by AntUtils.toCamelCase, both against
	 * envPropSet, so values come from the currently active environment provider.
	 */
	protected String getPropertyUsingCamelCaseAlias(String name) {
		String val = envPropSet.get(name);
		if (val == null) {
			val = envPropSet.get(AntUtils.toCamelCase(name));
		}
		return val;
	}

	/**
	 * Returns null when neither name is defined, letting callers tell "unset" apart from "false".
	 */
	protected Boolean getBoolPropertyUsingCamelCaseAlias(String name) {
		Boolean bool = null;
		String val = getPropertyUsingCamelCaseAlias(name);
		if (val != null) {
			bool = Project.toBoolean(val);
		}
		return bool;
	}

	protected String getReleaseInfoForAudit() {
		return getPropertyUsingCamelCaseAlias(DP_RELEASE_INFO);
	}

	/**
	 * A blank or absent dp.local.user falls back to the JVM's user.name system property.
	 */
	protected String getLocalUserIdForAudit() {
		String userId = getPropertyUsingCamelCaseAlias(DP_LOCAL_USER_ID);
		if (StringUtils.isBlank(userId)) {
			userId = System.getProperty("user.name");
		}
		return userId;
	}

	/**
	 * Auditing is off unless dp.audit is present and true.
	 */
	private boolean isAuditOn() {
		String dpAuditOnOff = getPropertyUsingCamelCaseAlias(DP_AUDIT_PROP_NAME);
		if (dpAuditOnOff == null) {
			return false;
		} else {
			return Project.toBoolean(dpAuditOnOff);
		}
	}

	/**
	 * Unlike isAuditOn, an absent property means on.
	 */
	private boolean isSaveAuditToDPOn() {
		String dpAuditOnOff = getPropertyUsingCamelCaseAlias(DP_AUDIT_SAVE_TO_DP_PROP_NAME);
		if (dpAuditOnOff == null) {
			return true;
		} else {
			return Project.toBoolean(dpAuditOnOff);
		}
	}

	/**
	 * Reads getDevice, so it only works after attributes have been resolved for the current
	 * environment.
	 */
	protected AuditEvent createAuditEvent(String action) {
		AuditEvent auditEvent = new AuditEvent(getDevice(), action);
		auditEvent.setReleaseInfo(getReleaseInfoForAudit());
		auditEvent.setLocalUserName(getLocalUserIdForAudit());
		auditEvent.setEnvironmentLabel(getEnvironmentLabel());
		return auditEvent;
	}

	/**
	 * Read directly from the project properties, without the envPropSet lookup or the camel-case
	 * fallback.
	 */
	protected String getEnvironmentLabel() {
		return getProject().getProperty(ENVIRONMENT_LABEL_PROP_NAME);
	}

	/**
	 * Absent means false; a present value is parsed by Project.toBoolean.
	 */
	public static boolean isGradleLogging(Project project) {
		String gradleLoggingString = project.getProperty(GRADLE_LOGGING_PROP_NAME);
		boolean isGradleLogging = false;
		if (gradleLoggingString != null) {
			isGradleLogging = Project.toBoolean(gradleLoggingString);
		}
		return isGradleLogging;
	}

	/**
	 * Binds the shared logger to this project and switches to the Gradle configuration when
	 * dpbuddyGradleLogging is true.
	 */
	public static void setUpLogging(Project project) {
		AntCommonsLogger.setProject(project);
		if (isGradleLogging(project)) {
			AntCommonsLogger
					.setLoggerConfiguration(LoggerConfiguration.GRADLE_CONFIG);
		}
	}

	/**
	 * Read from the package's manifest, so it is null when that manifest gives no implementation
	 * version.
	 */
	public static String getDPBuddyVersion() {
		return BaseDPBuddyTask.class.getPackage().getImplementationVersion();
	}

	/**
	 * The order matters: properties and factories come first because every later step reads
	 * envPropSet; the license is checked before any device work; the prefix is resolved; then one
	 * or many environments run. The finally block always deregisters the logger, even when
	 * execution throws.
	 */
	@Override
	public void execute() throws BuildException {
		extensionInitializer = new ExtensionInitializer(getProject());
		setUpLogging(getProject());
		logger.debug("DPBuddy version: " + getDPBuddyVersion());

		initProperties(extensionInitializer.instantiatePropRepository());
		deviceFactory = extensionInitializer.instantiateDeviceFactory();
		propExpressionEvaluator = envPropSet.getPropExpressionEvaluator();
		fileTransformer = new FileTransformer(getProject(),
				envPropSet.getPropExpressionEvaluator());

		try {
			validateLicense();
		} catch (LicenseException le) {
			throw new BuildException(le.getMessage(), le);
		}

		savedEnvPrefix = EnvironmentAntTask.getCurrentEnvPrefix(getProject());

		/* Try to find the environment prefix using properties */
		if (envPrefix == null) {
			// Priority is _dpbuddy.env.param, then dp.env.prefix, then dp.env, then dp.device; the
			// first one defined wins.
			setEnv(getPropertyUsingCamelCaseAlias(ENV_PARAM_PROP_NAME));
		}
		if (envPrefix == null) {
			setEnv(getPropertyUsingCamelCaseAlias(ENV_PREFIX_PROP_NAME));
		}
		if (envPrefix == null) {
			setEnv(getPropertyUsingCamelCaseAlias(ENV_PROP_NAME));
		}
		if (envPrefix == null) {
			setEnv(getPropertyUsingCamelCaseAlias(DEVICE_PROP_NAME));
		}

		if (envPrefix != null) {
			// Indirection: if the prefix names a project property whose value is a comma list with
			// no braces, that value replaces the prefix. Example: env "prod" with prod="dp1, dp2"
			// becomes "dp1, dp2". A value containing braces is treated as a HOCON object and left
			// alone.
			String envPrefixVarValue = getProject().getProperty(envPrefix);
			if (envPrefixVarValue != null
					&& envPrefixVarValue.contains(",")
					&& !isHoconConfig(envPrefixVarValue)) {
				logger.debug("Environment is pointing to the variable. "
						+ "The environment will be set to the value of this variable, which is "
						+ envPrefixVarValue);
				setEnv(envPrefixVarValue);
			}
		}

		logger.debug("Environment was set to: " + envPrefix);

		try {
			if (envPrefix != null && envPrefix.contains(",")) {
				// Trims the ends and splits on commas with any surrounding whitespace. Example: "
				// a , b " gives ["a","b"], while "a," gives ["a"] because trailing empty strings
				// are dropped.
				String[] envPrefixes = envPrefix.trim().split("\\s*,\\s*");
				executeTaskForMultipleEnvs(envPrefixes);
			} else {
				executeTaskForSingleEnv();
			}
		}
		finally {
			// Restores the previous prefix only when there was one and it differs, ignoring case,
			// from the prefix this task used.
			if (savedEnvPrefix != null && envPrefix != null && !savedEnvPrefix.equalsIgnoreCase(envPrefix)) {
				logger.debug("Restoring env prefix '" + savedEnvPrefix + "'");
				setEnvironmentPropertyProvider(savedEnvPrefix);
			}
			deregisterLogger();
		}
	}

	/**
	 * Any brace anywhere in the string counts as HOCON.
	 */
	private boolean isHoconConfig(String configStr) {
		return StringUtils.containsAny(configStr, new char[] {'{', '}'});
	}

	/**
	 * Checks that every prefix is defined before any environment runs, so a misspelt name fails
	 * before anything changes. onStart runs once for the whole group. A failure stops the loop
	 * unless continue-on-error is in effect. With rollback-all enabled, environments that already
	 * succeeded are reverted and then dropped from the success list, so the final error does not
	 * report them as succeeded. onCompletion runs only when there was no failure.
	 */
	private void executeTaskForMultipleEnvs(String[] envPrefixes) {
		if (isLogStartAndCompletion) {
			logger.info(String.format("Executing '%s' against multiple devices '%s' ...",
					getTaskName(), StringUtils.join(envPrefixes, ",")));
		}

		for (String envPrefix : envPrefixes) {
			validatePrefixDefined(envPrefix);
		}

		List<String> successfulEnvs = new ArrayList<>();
		List<Pair<String, Exception>> failures = new ArrayList<>();
		onStart();
		for (String envPrefix : envPrefixes) {
			setEnvironmentPropertyProvider(envPrefix);
			try {
				executeTaskInEnvContext();
				successfulEnvs.add(envPrefix);

				if (isLogStartAndCompletion) {
					logger.info(String.format("Successfully executed '%s' against the device '%s'.\n",
							getTaskName(), envPrefix));
				}
			} catch (Exception e) {
				// The exception is recorded, not rethrown; handleMultiEnvFailure raises one
				// combined error after the loop.
				failures.add(new ImmutablePair<>(envPrefix, e));
				logger.info(String.format("'%s' failed for the device '%s' with the following error:\n%s",
						getTaskName(), envPrefix, exceptionToString(e)));
				if (!isContinueOnErrorEffective) {
					break;
				}
			}
		}

		if (failures.size() > 0) {
			if (isRollbackAllOnError && successfulEnvs.size() > 0) {
				logger.info(String.format("\nReverting devices/domains '%s' because of failures with other devices/domains ...",
						StringUtils.join(successfulEnvs, ",")));
				// Rollback errors are appended to the same failures list, so they appear in the
				// final message.
				rollbackEnvs(successfulEnvs, failures);
				successfulEnvs.clear();
			}

			handleMultiEnvFailure(failures, successfulEnvs);
		} else {
			onCompletion();
			logSuccessfulCompletion(successfulEnvs);
		}
	}

	/**
	 * With no prefix of its own, this uses whatever environment is already active in the project,
	 * and checks it only when that value is non-blank. A BuildException passes through unchanged;
	 * any other exception becomes a BuildException whose message comes from exceptionToString.
	 * onCompletion runs only on success.
	 */
	private void executeTaskForSingleEnv() {
		if (envPrefix != null) {
			setEnvironmentPropertyProvider(envPrefix);
		}

		onStart();
		try {
			String currEnvPrefix = EnvironmentAntTask.getCurrentEnvPrefix(getProject());
			if (StringUtils.isNotBlank(currEnvPrefix)) {
				validatePrefixDefined(currEnvPrefix);
			}
			executeTaskInEnvContext();
			onCompletion();
			logSuccessfulCompletion(null);
		} catch (Exception e) {
			if (e instanceof BuildException) {
				throw (BuildException)e;
			}

			throw new BuildException(exceptionToString(e), new DPBuddyException(e));
		}
	}

	protected void onCompletion() {
		// do nothing by default
	}

	protected void onStart() {
		// do nothing by default
	}

	/**
	 * Enables a rollback attempt when a DPBuddyException with its rollback flag set reaches
	 * executeTaskInEnvContext.
	 */
	private boolean isRollbackOnError = false;

	/**
	 * Applies only in multi-environment runs, and only if at least one environment succeeded
	 * before a failure.
	 */
	private boolean isRollbackAllOnError = false;

	@Option(name = "-rollbackOnError", handler = BoolOptionHandler.class, usage = "Rollback to the last checkpoint (if exists) in case of any errors.")
	public void setRollbackOnError(boolean isRollbackOnError) {
		this.isRollbackOnError = isRollbackOnError;
	}

	@Option(name = "-rollbackAllOnError", handler = BoolOptionHandler.class, usage = "Rollback all devices to the last checkpoint (if exists) in case if the command failed for at least one other device in the group.")
	public void setRollbackAllOnError(boolean isRollbackAllOnError) {
		this.isRollbackAllOnError = isRollbackAllOnError;
	}

	/**
	 * Rolls back to the checkpoint, then saves only if auto-save is in effect, so the reverted
	 * state persists under the same rule as normal changes.
	 */
	private void performRollback() {
		RollbackCheckpointCommand rollbackCmd = new RollbackCheckpointCommand();
		rollbackCmd.execute(getDevice());
		saveDomainConfigIfEnabled();
		logger.info("Successfully reverted configuration.");
	}

	/**
	 * For each environment, this switches the provider, re-reads nested settings and re-resolves
	 * attributes so that currentDevice points at that environment before rolling back. A failure
	 * is recorded and the loop moves on to the next environment.
	 */
	private void rollbackEnvs(List<String> envs, List<Pair<String, Exception>> failures) {
		for (String envPrefix : envs) {
			setEnvironmentPropertyProvider(envPrefix);
			try {
				AntUtils.reconfigureWithNested(this);
				setFromPropsAndValidateBaseAttributes();
				logger.info(String.format("Reverting configuration of url/host '%s', domain '%s' ...",
						getDevice().getDPConnection().getHost(),
						getActualDomain()));
				performRollback();
			} catch (Exception e) {
				failures.add(new ImmutablePair<>(envPrefix, e));
				logger.info(String.format("Rollback for the device '%s' failed with the following error:\n%s",
						envPrefix, exceptionToString(e)));
			}
		}
	}

	/**
	 * Always throws. Example message: "'deploy' failed with the following error(s):" followed by
	 * one "Device prod: …" line per failure and, if any succeeded, a note listing them. Stack
	 * traces are logged at debug level only.
	 */
	private void handleMultiEnvFailure(List<Pair<String, Exception>> failures, List<String> successfulEnvs) {
		StringBuilder errorMsg = new StringBuilder(
				String.format("'%s' failed with the following error(s):\n", getTaskName()));
		for (Pair<String, Exception> failure : failures) {
			Exception e = failure.getRight();
			errorMsg.append(
					String.format("Device %s: %s\n",
							failure.getLeft(),
							exceptionToString(e)));
			String stackTrace = ExceptionUtils.getStackTrace(e);
			logger.debug(stackTrace);
		}

		if (successfulEnvs.size() > 0) {
			errorMsg.append(String.format("Note that the command succeeded for the following device(s): '%s'\n",
					StringUtils.join(successfulEnvs, ", ")));
		}

		throw new BuildException(errorMsg.toString());
	}

	/**
	 * Nested settings are reconfigured first so that attribute expressions are evaluated against
	 * this environment's properties; only then are audit and the device rebuilt. Only a
	 * DPBuddyException triggers the rollback attempt. A failing rollback is only logged, and the
	 * original exception is always rethrown.
	 */
	private void executeTaskInEnvContext() {
		AntUtils.reconfigureWithNested(this);
		initAuditEventHandler();
		setFromPropsAndValidateBaseAttributes();
		logStartTask();
		printMemory();

		try {
			if (isMultiDomain()) {
				Device device = getDevice();
				Set<String> domains = fetchDomainsForMultiDomainCommand();
				for (String domain : domains) {
					// Each switch starts from the environment's base device rather than the
					// previous domain's device; afterwards currentDevice is left on the last
					// domain, and a rollback targets whichever domain failed.
					currentDevice = device.switchDomain(domain);
					logDomain();
					executeDPTask();
				}
			} else {
				executeDPTask();
			}
		} catch (DPBuddyException e) {
			if (e.isRollback() && isRollbackOnError) {
				logger.info(String.format("'%s' failed with the error:\n%s\nWill try to revert the configuration to the last checkpoint.",
						getTaskName(), exceptionToString(e)));
				try {
					performRollback();
				} catch (Exception rollbackException) {
					logger.warn("Rollback failed with the error:\n"
							+ rollbackException.getMessage());
				}
			}
			throw e;
		}
	}

	/**
	 * The default domain is removed unless the pattern string mentions "default" anywhere,
	 * ignoring case. Example: "*" drops it, while "default,app*" keeps it.
	 */
	private Set<String> fetchDomainsForMultiDomainCommand() {
		String domainPatternsStr = getDomainPatterns();
		Device device = getDevice();
		Set<String> domains = device.fetchRequiredDomains(StringPatternUtils.stringToPatternList(domainPatternsStr));
		if (!StringUtils.containsIgnoreCase(domainPatternsStr, "default")) {
			domains = Device.removeDefaultDomain(domains);
		}
		return domains;
	}

	/**
	 * Tasks that can perform operations across multiple domains must override this
	 * method and return domain patterns.
	 * 
	 * If a task does not require multiple domains, it may not override this method.
	 * 
	 * @return the requested list of domains patterns
	 */
	protected String getDomainPatterns() {
		return null;
	}

	/**
	 * Multi-domain mode is enabled simply by a subclass returning non-null patterns.
	 */
	private boolean isMultiDomain() {
		return getDomainPatterns() != null;
	}

	/**
	 * Off in multi-domain mode because logDomain reports each domain separately.
	 */
	protected boolean isSuppressDomainLogging() {
		return isMultiDomain();
	}

	/**
	 * Fails with a BuildException when the project has no configuration or properties under this
	 * prefix.
	 */
	private void validatePrefixDefined(String envPrefixParam) {
		if (!EnvironmentAntTask.isEnvironmentPrefixValid(getProject(), envPrefixParam)) {
			throw new BuildException(
					"You have not defined any configuration or properties that start with the path '"
							+ envPrefixParam + "'");
		}
	}

	/**
	 * The argument must be non-null because it is trimmed. This keeps currentEnvPrefix and the
	 * project's active environment in step.
	 */
	private void setEnvironmentPropertyProvider(String envPrefix) {
		envPrefix = envPrefix.trim();
		currentEnvPrefix = envPrefix;
		EnvironmentAntTask.setEnvironmentPropertyProvider(getProject(),
				envPrefix);
	}

	protected abstract void executeDPTask();

	protected Device getDevice() {
		return currentDevice;
	}

	/**
	 * The active prefix, when set, becomes the connection's device name; the factory decides which
	 * Device implementation is returned.
	 */
	private Device createDevice(String url, String domain, String username,
			String password, boolean isTrustAllCerts, boolean isValidate) {
		DPConnection connection = new DPConnection(url, domain, username,
				password);

		if (currentEnvPrefix != null) {
			connection.setDeviceName(currentEnvPrefix);
		}

		connection.setSchemaValidation(isValidate);
		connection.setTrustAllCerts(isTrustAllCerts);
		return deviceFactory.getDevice(connection);
	}

	/**
	 * Runs against the current device, so the result depends on which environment and domain are
	 * active.
	 */
	protected void executeRequest(DPCommand<?> command) {
		command.execute(getDevice());
	}

	protected void saveDomainConfigIfEnabled() {
		if (isSaveEffective) {
			saveDomainConfig();
		}
	}

	/**
	 * Under the default-domain override, the save goes to the default domain rather than the
	 * connection's domain.
	 */
	protected void saveDomainConfig() {
		Device device = getDevice();
		if (isDefaultDomainOverride()) {
			device = getDevice().switchDefaultDomain();
		}
		logger.info(String.format("Saving configuration of the domain '%s' ...", device.getCurrentDomain()));
		ActionCommand saveActionCommand = new ActionCommand("SaveConfig");
		saveActionCommand.execute(device);
	}

	protected boolean isSave() {
		return isSaveEffective;
	}

	/**
	 * When false, start, per-domain and success messages are not logged; failure messages still
	 * are.
	 */
	private boolean isLogStartAndCompletion = true;

	public void setLogStartAndCompletion(boolean isLogStartAndCompletion) {
		this.isLogStartAndCompletion = isLogStartAndCompletion;
	}

	/**
	 * Example output: "Executing 'deploy':  Device/env: 'prod', url/host: 'h1', domain: 'd1' ...".
	 * The env part appears only for a non-blank prefix, and the domain part is left out in
	 * multi-domain mode.
	 */
	private void logStartTask() {
		if (isLogStartAndCompletion) {
			String envInfo = "";
			if (StringUtils.isNotBlank(currentEnvPrefix)) {
				envInfo = " Device/env: '" + currentEnvPrefix + "', ";
			}

			String domainInfo = "";
			if (!isSuppressDomainLogging()) {
				domainInfo = ", domain: '" + getActualDomain() + "'";
			}

			logger.info(String.format("Executing '%s': %surl/host: '%s'%s ...", getTaskName(), envInfo, getDevice().getDPConnection().getHost(), domainInfo));
		}
	}

	private void logDomain() {
		if (isLogStartAndCompletion) {
			logger.info(String.format("Domain '%s' ...", getActualDomain()));
		}
	}

	/**
	 * Reports "default" under the override, whatever domain the connection holds.
	 */
	public String getActualDomain() {
		String actualDomain = getDevice().getDPConnection().getDomain();
		if (isDefaultDomainOverride()) {
			actualDomain = "default";
		}
		return actualDomain;
	}

	/**
	 * `true` in case if the task cannot determine domain before execution and must use default
	 * domain without actually supplying that name
	 */
	protected boolean isDefaultDomainOverride() {
		return false;
	}

	/**
	 * Single-environment runs pass null. Multi-environment runs with only one success, for example
	 * env "a,", also get the plain message.
	 */
	private void logSuccessfulCompletion(List<String> successfulEnvs) {
		if (!isLogStartAndCompletion) {
			return;
		}

		if (successfulEnvs != null && successfulEnvs.size() > 1) {
			String successMsg = String.format("'%s' was successfully executed against %d devices: '%s'",
					getTaskName(), successfulEnvs.size(), StringUtils.join(successfulEnvs, ","));
			logger.info(successMsg);
		} else {
			logger.info(String.format("Successfully executed '%s'.", getTaskName()));
		}
	}

	/**
	 * Each argument is applied only when non-null. A policy file must exist; its variables are
	 * resolved with the environment's expression evaluator before it is attached to the request.
	 */
	protected void setDeploymentPolicy(
			DeploymentPolicyRequest deploymentPolicyRequest,
			File deploymentPolicyFile, String deploymentPolicyName,
			String deploymentPolicyVariablesName) {
		if (deploymentPolicyFile != null) {
			if (!deploymentPolicyFile.exists()) {
				throw new BuildException(
						String.format("Deployment policy file '%s' provided to the task '%s'does not exist", deploymentPolicyFile.getAbsolutePath(),
								getTaskName()));
			}
			XMLInput deplPolicy = new XMLInput(deploymentPolicyFile);
			deplPolicy.resolveVars(envPropSet.getPropExpressionEvaluator());
			logger.info("Using deployment policy " + deploymentPolicyFile);
			deploymentPolicyRequest.setDeploymentPolicyFile(deplPolicy);
		}

		if (deploymentPolicyName != null) {
			deploymentPolicyRequest.setDeploymentPolicyName(deploymentPolicyName);
		}

		if (deploymentPolicyVariablesName != null) {
			deploymentPolicyRequest.setDeploymentPolicyVariablesName(deploymentPolicyVariablesName);
		}
	}

	protected void printMemory() {
		// Integer division gives whole megabytes; for example, 536870912 bytes logs as 512.
		int mb = 1024 * 1024;
		Runtime runtime = Runtime.getRuntime();
		logger.debug("Max JVM Memory:" + runtime.maxMemory() / mb);
	}

	/**
	 * For DataPower errors, the result includes the host and, unless the default
	 * domain is overridden, the domain name.
	 */
	private String exceptionToString(Exception e) {
		// The default text includes the exception class via toString; DataPower exceptions are
		// reworded with the host, and connection exceptions use the bare message.
		String message = e.toString();
		Device device = getDevice();
		if (e instanceof DPBuddyException) {
			String domainMsq = "";
			if (!isDefaultDomainOverride() && device != null) {
				domainMsq = ", domain: '" + device.getCurrentDomain() + "' ";
			}
			if (device != null) {
				message = String.format("DataPower host: '%s'%s. %s ",
						device.getDPConnection().getHost(),
						domainMsq, e.getMessage());
			} else {
				message = e.getMessage();
			}
		} else if (e instanceof DPConnectionException) {
			message = e.getMessage();
		}

		// The root cause message is appended only when it differs, ignoring case, from the
		// exception's own message, so a wrapper that repeats the same text adds no extra line.
		Throwable rootCause = ExceptionUtils.getRootCause(e);
		if (rootCause != null
				&& !StringUtils.equalsIgnoreCase(rootCause.getMessage(),
						e.getMessage())) {
			message += '\n' + "Cause: " + rootCause.getMessage();
		}
		return message;
	}
}
