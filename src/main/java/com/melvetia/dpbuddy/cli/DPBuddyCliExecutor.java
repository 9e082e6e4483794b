/*
 * Runs one DPBuddy command from command-line arguments. It builds an Ant project, lets
 * DPBuddyCliParser turn the arguments into a configured task, loads a config file into the
 * project's properties, and then executes the task. execTask drives that whole path and turns any
 * exception into a message on standard error plus a non-zero code. instantiateTask only prepares a
 * task, without parsing or running it. The config file comes from the task's configFile option,
 * then DPBUDDY_CONFIG, then a search for dpbuddy.conf and then dpbuddy.properties.
 */
package com.melvetia.dpbuddy.cli;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.antutil.LoggerConfiguration;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.hocon.HoconAntUtils;
import com.melvetia.util.FilePathUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.kohsuke.args4j.CmdLineException;

public class DPBuddyCliExecutor {
    private final Log  logger   = LogFactory.getLog(getClass());

    /** The command line parser. */
    private DPBuddyCliParser parser;

    /**
     * Constructor.
     *
     * @param cmdDefs the command definitions
     */
    public DPBuddyCliExecutor(CliCommandDefContainer cmdDefs) {
        this.parser = new DPBuddyCliParser(cmdDefs);
    }

    /**
     * execTask returns this on any exception, and DPBuddyMain passes it to System.exit just as it
     * does SUCCESS_EXIT_CODE.
     */
    public final int FAILURE_EXIT_CODE = 12;
    public final int SUCCESS_EXIT_CODE = 0;

    /**
     * Searched for only after DEFAULT_CONF_FILE_NAME is found in no default location, so a
     * dpbuddy.conf wins over a dpbuddy.properties.
     */
    public static final String DEFAULT_PROPERTIES_FILE_NAME = "dpbuddy.properties";
    public static final String DEFAULT_CONF_FILE_NAME = "dpbuddy.conf";
    /**
     * Consulted only when the task has no configFile set; a blank value counts as unset, and the
     * value is trimmed before use.
     */
    public static final String CONFIG_ENV_VAR_NAME = "DPBUDDY_CONFIG";

    /**
     * Also returns SUCCESS_EXIT_CODE when the parser returns null, which happens after printing
     * help or the version, so those runs count as successful.
     */
    public int execTask(String[] args) {
        try {
            // createProject reads the verbose flag straight from the raw args, so the Ant logger
            // level is fixed before the command is even recognized.
            Project project = this.createProject(args);
            BaseDPBuddyTask task = parser.parseCommandLine(args);
            if (task != null) {
                task.setProject(project);
                project.registerThreadTask(Thread.currentThread(), task);
                AntCommonsLogger.setLoggerConfiguration(LoggerConfiguration.CLI_CONFIG);
                BaseDPBuddyTask.setUpLogging(project);
                // Config properties are loaded before resolveArgVars so that ${...} references in
                // the arguments can expand to values from the config file.
                this.setProjectProperties(task);
                // The resolved copy replaces args, so if task.execute fails, processException
                // reports and checks the expanded arguments.
                args = resolveArgVars(project, args);
                task.execute();
            }
            return SUCCESS_EXIT_CODE;
        } catch (Exception e) {
            processException(args, e);
            return FAILURE_EXIT_CODE;
        }
    }

    /**
     * Binds the task to a fresh project with non-verbose logging, but parses no arguments, loads
     * no config file and executes nothing; setting options and calling execute is left to the
     * caller.
     */
    public BaseDPBuddyTask instantiateTask(String commandName) {
        String[] projectArgs = new String[0];
        Project project = this.createProject(projectArgs);
        BaseDPBuddyTask task = parser.getTaskInstance(commandName);
        if (task == null) {
            throw new IllegalArgumentException("Invalid DPBuddy command name "+commandName);
        }
        task.setProject(project);
        project.registerThreadTask(Thread.currentThread(), task);
        AntCommonsLogger.setLoggerConfiguration(LoggerConfiguration.CLI_CONFIG);
        BaseDPBuddyTask.setUpLogging(project);
        return task;
    }

    /**
     * Expands Ant ${name} references in each argument against the project's properties, and Ant
     * leaves undefined ones as written. For example, with dir=/tmp, "${dir}/a.xml" becomes
     * "/tmp/a.xml".
     */
    private String[] resolveArgVars(Project project, String[] args) {
        String[] resolvedArgs = new String[args.length];
        for(int i = 0; i < args.length; i++) {
            resolvedArgs[i] = project.replaceProperties(args[i]);
        }
        if (DPBuddyCliParser.isVerbose(args)) {
            System.err.println("CLI args:\n"+StringUtils.join(resolvedArgs,","));
        }
        return resolvedArgs;
    }

    /**
     * Only a first argument that does not start with "-" is taken as the command name, so with "-v
     * export" no name is reported. For non-syntax failures the message becomes, for example,
     * "Command 'export' failed:" followed by the original message.
     */
    private void processException(String[] args, Exception e) {
        // find command:
        String commandName = null;
        if (args.length >= 1 && !args[0].startsWith("-")) {
            commandName = args[0];
        }

        if (e instanceof CmdLineException) {
            System.err.println(e.getMessage());
            if (commandName != null) {
                System.err.println("Try 'dpbuddy "+commandName+" -h' for more information");
            } else {
                System.err.println("Try 'dpbuddy -h' or 'dpbuddy <command> -h' for more information");
            }
        } else {
            String message = e.getMessage();
            if (commandName != null) {
                message = String.format("Command '%s' failed:\n%s", commandName, message);
            }

            System.err.println(message);
        }

        if (DPBuddyCliParser.isVerbose(args)) {
            e.printStackTrace();
        }
    }

    /**
     * Set project properties from the DPBuddy config file.
     *
     * @param task the DPBuddy command task.
     */
    public void setProjectProperties(BaseDPBuddyTask task) {
        Project project = task.getProject();
        // load the configuration file:
        File configFile = locateConfigFile(task);
        if (configFile != null) {
            logger.debug("Loading configuration file from "+configFile.getAbsolutePath());
            // A name with the .properties extension is handled by Config, and any other name, such
            // as dpbuddy.conf, goes to HoconAntUtils. When no file was found, the project is left
            // unchanged.
            if (FilenameUtils.isExtension(configFile.getName(), "properties")) {
                Config config = new Config(configFile);
                config.addConfigPropsToAntProject(project);
            } else {
                HoconAntUtils.addConfig(project, configFile);
            }
        }
    }

    /**
     * @return Creates a new Ant Project.
     */
    private Project createProject(String[] args) {
        Project project = new Project();
        project.init();

        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(System.out);
        logger.setErrorPrintStream(System.err);

        // Verbose mode uses MSG_VERBOSE; otherwise MSG_INFO drops verbose and debug messages.
        boolean verbose = DPBuddyCliParser.isVerbose(args);

        if (verbose) {
            logger.setMessageOutputLevel(Project.MSG_VERBOSE);
        } else {
            // limit amount of logging to clean the build output:
            logger.setMessageOutputLevel(Project.MSG_INFO);
        }
        project.addBuildListener(logger);

        setAntProps(project);
        // add ant helper:
        ProjectHelper projectHelper = new ProjectHelper();
        // The bridge file is only named, not read, because new File does not touch the disk. The
        // helper is registered under the reference name Ant uses to look up the project helper.
        File bridgeFile = new File("dpbuddy-cli-ant-bridge.xml");
        projectHelper.getImportStack().add(bridgeFile);
        project.addReference("ant.projectHelper", projectHelper);

        return project;
    }

    private void setAntProps(Project project) {
        File baseDir = new File("./");
        project.setBaseDir(baseDir);
    }

    /**
     * An explicit configFile comes first, then DPBUDDY_CONFIG, then the default search. A missing
     * file named by either of the first two is an error, while a failed default search only logs a
     * warning and returns null.
     */
    private File locateConfigFile(BaseDPBuddyTask task) {
        File configFile = null;
        String configFilePath = task.getConfigFile();
        String configEnvVar = System.getenv(CONFIG_ENV_VAR_NAME);

        if (configFilePath != null) {
            configFile = new File(configFilePath);
            if (!configFile.exists()) {
                throw new CliException("The DPBuddy config file path '%s' that you provided does not exist",
                    configFile.getAbsolutePath());
            }
        } else if (StringUtils.isNotBlank(configEnvVar)) {
            configFile = new File(configEnvVar.trim());
            if (!configFile.exists()) {
                throw new CliException("The DPBuddy config file '%s' set by '%s' does not exist",
                    configFile.getAbsolutePath(), CONFIG_ENV_VAR_NAME);
            }
        } else {
            configFile = loadConfigFileFromDefault(DEFAULT_CONF_FILE_NAME);
            if (configFile == null) {
                configFile = loadConfigFileFromDefault(DEFAULT_PROPERTIES_FILE_NAME);
                if (configFile == null) {
                    logger.warn("Did not find DPBuddy config file. The config file could " +
                        "reside in the current directory or in home/$username/.dpbuddy or in /etc or in $DPBUDDY_HOME/conf");
                }
            }
        }
        if (configFile != null) {
            logger.debug("Found DPBuddy config file "+configFile.getAbsolutePath());
        }
        return configFile;
    }

    /**
     * Candidates are tried in order: ./name, a classpath resource, ~/.dpbuddy/name and then
     * /etc/name. The first that exists is returned; otherwise null is returned.
     */
    private File loadConfigFileFromDefault(String defaultConfigFileName) {
        // first look in current directory:
        File configFile = new File("./"+defaultConfigFileName);
        if (!configFile.exists()) {
            // look in classpath resources:
            configFile = FilePathUtils.getOptionalFileFromResource(defaultConfigFileName);
            if (configFile == null || !configFile.exists()) {
                // look in user home
                configFile = new File(getUserHomeLocation(), defaultConfigFileName);
                if (!configFile.exists()) {
                    // look in /etc
                    File etc = getEtcLocation();
                    if (etc.canRead()) {
                        configFile = new File(etc, defaultConfigFileName);
                    }
                }
            }
        }
        // configFile may still hold the last missing candidate, for example
        // ~/.dpbuddy/dpbuddy.conf when /etc is unreadable, and this check turns that into null.
        if (configFile != null && !configFile.exists()) {
            configFile = null;
        }
        return configFile;
    }

    private File getUserHomeLocation() {
        String userHome = System.getProperty("user.home");
        File location = new File(userHome+"/.dpbuddy");
        return location;
    }

    private File getEtcLocation() {
        File location = new File("/etc");
        return location;
    }
}
