package com.melvetia.hocon;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.typesafe.config.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * This task exports the current configuration to a shell file which has environment variables exported. This file can
 * then be sourced, and then shell variables can be exported.
 * <p/>
 * By default, this task exports to Unix shell scripts, this can be customized with a template.
 */
public class ExportHoconTask extends BaseDPBuddyTask {
    /**
     * String.format fills the first '%s' with the variable name and the second with the value; a
     * template with other format specifiers throws when the task runs.
     */
    private String variableTemplateUnix = "export %s=\"%s\"";
    private String pathDelim = "_"; // as each path element is used in a shell variable, it cannot contain periods (.)

    private File outputFile;

    @Option(name = "-template", usage = "Template for each variable (line). Must contain two '%s' (Java format). "
            + "The first '%s' is the name of the variable, the second '%s' is the value from the config file.")
    public void setTemplate(String template) {
        this.variableTemplateUnix = template;
    }

    @Option(name = "-outFile",
            aliases = "-file",
            required = true,
            usage = "Output file containing shell variables generated based on the current DPBuddy configuration.")
    public void setOutFile(File outputFile) {
        this.outputFile = outputFile;
    }

    @Override
    public void executeDPTask() {
        HoconExporter exporter = new HoconExporter();
        String template = determineTemplate();
        // This is the provider's base configuration, so configurations pushed with pushConfig are
        // not part of the export.
        Config config = HoconAntUtils.getConfig(getProject());
        String exported = exporter.export(config, template, pathDelim);
        logger.info(String.format("Exported current configuration to '%s'", outputFile.getAbsolutePath()));
        logger.debug("Output of export:\n" + exported);

        try {
            // The default charset of the JVM is used, and any existing file content is replaced.
            FileUtils.write(outputFile, exported, Charset.defaultCharset());
        } catch (IOException e) {
            // Wrapped so that Ant reports a failed write as a build failure.
            throw new BuildException(e);
        }
    }

    private String determineTemplate() {
        return variableTemplateUnix;
    }
}
