/*
 * Turns DPBuddy command-line arguments into a configured Ant task. The first argument, or the
 * second after -v, selects a command definition, and args4j fills the task's options from the full
 * argument array. General help, command help and version requests print to standard output and
 * yield no task. Arguments containing ${ are also recorded as attributes on the task's runtime
 * configurable. A parser built from NoOpTask supplies the common options, which are listed in
 * general help and filtered out of per-command help.
 */
package com.melvetia.dpbuddy.cli;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.ant.NoOpTask;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Task;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.NamedOptionDef;
import org.kohsuke.args4j.OptionHandlerFilter;
import org.kohsuke.args4j.spi.OptionHandler;

public class DPBuddyCliParser {
    private CliCommandDefContainer cmdDefs;

    public DPBuddyCliParser(CliCommandDefContainer cmdDefs) {
        this.cmdDefs = cmdDefs;
    }

    /**
     * The checks run in order. With no arguments or a leading help flag, it prints general help.
     * With a leading -version, it prints the version. Otherwise a help flag anywhere prints that
     * command's usage. In all three cases null is returned.
     */
    public BaseDPBuddyTask parseCommandLine(String[] args)
        throws CmdLineException {
        BaseDPBuddyTask task = null;

        if (isGeneralHelp(args)) {
            printGeneralHelp();
        } else if (isVersionArg(args[0])) {
            System.out.println("DPBuddy version "+BaseDPBuddyTask.getDPBuddyVersion());
        } else {
            task = determineTask(args);
            CmdLineParser parser = new CmdLineParser(task);
            if (isHelp(args)) {
                printCommandHelp(parser, task);
                task = null;
            } else {
                // task determined, parse the CLI:
                parser.parseArgument(args);

                List<String> cliArguments = task.getCliArguments();
                // Anything after the first collected argument is rejected; for example, collected
                // arguments [a, b, c] are reported as not recognized "b,c".
                if (cliArguments.size() > 1) {
                    String unrecognizedArgs = StringUtils.join(cliArguments.subList(1, cliArguments.size()), ",");
                    String errorMessage = "You provided too many arguments. The following arguments were not recognized: "+unrecognizedArgs;
                    throw new CmdLineException(parser, errorMessage);
                }

                // add attributes to runtime configurable to allow undefined attributes:
                RuntimeConfigurable runtimeconfigurable = task.getRuntimeConfigurableWrapper();
                // Only a value directly following an option of two or more characters is recorded,
                // under the option's name (an alias is mapped to it) minus its dash. Example:
                // "-file ${dir}/a.xml" sets attribute "file" to "${dir}/a.xml", and "-p ${pwd}" sets
                // attribute "password".
                int i = 0;
                for (String arg : args) {
                    // i tracks the index of arg so the preceding element can be checked. i > 0
                    // keeps args[i-1] in bounds, and the length check skips a bare "-".
                    if (arg.contains("${") && i > 0 && args[i-1].startsWith("-") && args[i-1].length() > 1) {
                        String attrName = optionName(parser, args[i-1]).substring(1);
                        runtimeconfigurable.setAttribute(attrName, arg);
                    }
                    i++;
                }
            }
        }
        return task;
    }

    /**
     * Returns the definition's canonical name when typedName exactly matches one of its aliases.
     * Otherwise typedName comes back unchanged, so a typed canonical name passes through as is.
     */
    private static String optionName(CmdLineParser parser, String typedName) {
        for (OptionHandler option : parser.getOptions()) {
            NamedOptionDef def = (NamedOptionDef) option.option;
            if (Arrays.asList(def.aliases()).contains(typedName)) {
                return def.name();
            }
        }
        return typedName;
    }

    static boolean isHelp(String[] args) {
        for (String arg : args) {
            if (isHelpArg(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every argument starts with "-", and also for an empty array.
     */
    static boolean isAllOptions(String[] args) {
        for(String arg : args) {
            if (!arg.startsWith("-")) {
                return false;
            }
        }
        return true;
    }

    static boolean isGeneralHelp(String[] args) {
        return args.length < 1 || isHelpArg(args[0]);
    }

    private BaseDPBuddyTask determineTask(String[] args) {
        String taskName = getTaskNameFromArgs(args);
        BaseDPBuddyTask task = getTaskInstance(taskName);
        return task;
    }

    /**
     * An unknown name raises CliException listing the supported commands; otherwise the result is
     * whatever the definition's getAntTask yields.
     */
    public BaseDPBuddyTask getTaskInstance(String taskName) {
        CliCommandDef cmdDef = cmdDefs.get(taskName);
        if (cmdDef == null) {
            throw new CliException("Command '%s' is not a valid DPBuddy command. Following is the list of supported commands:\n%s",
                    taskName, getSupportedCommandStrList());
        }
        BaseDPBuddyTask task = cmdDef.getAntTask();
        return task;
    }

    /**
     * The options declared on NoOpTask are the ones treated as common to all commands.
     */
    private static final CmdLineParser COMMON_OPTIONS_PARSER = new CmdLineParser(new NoOpTask());

    private void printGeneralHelp() {
        System.out.println("Usage: dpbuddy <command> [options]");
        System.out.println("\nDPBuddy supports the following commands:\n"+ getSupportedCommandStrList());
        System.out.println("\nThe following options are common for all commands:\n");
        printCommonOptions();
    }

    private void printCommandHelp(CmdLineParser parser, Task task) {
        System.out.println(String.format("Usage: dpbuddy %s [options]\n", task.getTaskName()));
        // Prints with autoflush and skips the common options through COMMAND_OPTIONS_FILTER.
        parser.printUsage(new PrintWriter(System.out, true), null, COMMAND_OPTIONS_FILTER);
    }

    private void printCommonOptions() {
        COMMON_OPTIONS_PARSER.printUsage(System.out);
    }

    private String getTaskNameFromArgs(String[] args) {
        String taskNameCandidate = args[0];
        // A verbose flag may come before the command, as in "dpbuddy -v status"; any other leading
        // option is rejected below.
        if (args.length > 1 && isVerboseArg(args[0])) {
            taskNameCandidate = args[1];
        }
        if (taskNameCandidate.startsWith("-")) {
            throw new CliException("DPBuddy command cannot start with '-'. All options must follow the command name. You provided: '%s'",
                taskNameCandidate);
        }
        return taskNameCandidate;
    }

    private String getSupportedCommandStrList() {
        return cmdDefs.getSupportedCommandStrList();
    }

    /**
     * Matching ignores case, so "-H" and "--HELP" also count.
     */
    static boolean isHelpArg(String arg)  {
        return ("-h".equalsIgnoreCase(arg)
            ||  "--help".equalsIgnoreCase(arg)
            ||  "-help".equalsIgnoreCase(arg));
    }

    static boolean isVersionArg(String arg)  {
        return ("-version".equalsIgnoreCase(arg)
            ||  "--version".equalsIgnoreCase(arg));
    }

    /**
     * Scans every argument, so -v anywhere on the line turns on verbose output, even when it is an
     * option value.
     */
    static boolean isVerbose(String[] args) {
        for (String arg : args) {
            if (isVerboseArg(arg)) {
                return true;
            }
        }
        return false;
    }
    static boolean isVerboseArg(String arg) {
        return ("-v".equalsIgnoreCase(arg) || "-verbose".equalsIgnoreCase(arg));
    }

    static final CommandOptionsFilter COMMAND_OPTIONS_FILTER = new CommandOptionsFilter();

    public static final String[] COMMON_OPTIONS = new String[] {
        "-h",
        "-v",
        "-configFile"
    };

    static class CommandOptionsFilter implements  OptionHandlerFilter {
        @Override
        public boolean select(OptionHandler optionHandler) {
            // An option stays in command help unless its name-and-meta string equals, ignoring
            // case, that of some option on the common-options parser.
            String optionName = optionHandler.getNameAndMeta(null);
            return !isCommon(optionName);
        }

        private boolean isCommon(String optionName) {
            List<OptionHandler> commonOptions = COMMON_OPTIONS_PARSER.getOptions();
            for(OptionHandler option : commonOptions) {
                String commonOptionName = option.getNameAndMeta(null);
                if (optionName.equalsIgnoreCase(commonOptionName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
