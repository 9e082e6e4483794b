/*
 * Runs the example HOCON file and build file from README.md in Ant against the device. readmeBlock
 * cuts a fenced block out of README.md, and readmeProject writes both blocks into the temp folder,
 * points the HOCON file at the device's url, sets the master password system property and builds
 * the Ant project through antProject. One test runs the default target and expects the checkpoint
 * the example makes; the other overrides the site value and expects the build's equality check to
 * stop the run before any checkpoint.
 */
package com.melvetia.dpbuddy.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvetia.dpbuddy.StandInTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Test;

/** Runs the example build file of README.md, with its HOCON file, in Ant against the stand-in. */
public class ReadmeBuildFileTest extends StandInTest {

    /**
     * Returns the text between the first "```" + lang line and the next "```"; README.md is read
     * from the working directory, and if the opening marker is missing, substringAfter gives ""
     * and the block is empty.
     */
    private static String readmeBlock(String lang) throws Exception {
        String readme = new String(Files.readAllBytes(Paths.get("README.md")), "UTF-8");
        return StringUtils.substringBefore(StringUtils.substringAfter(readme, "```" + lang + "\n"), "```");
    }

    private static Project readmeProject() throws Exception {
        // Replacing the example url points the build at the device; the file lands in the temp
        // folder, which antProject sets as the project's base directory.
        writeFile("dpbuddy.conf", readmeBlock("hocon").replace("https://dp-dev.example.com:5550", url()));
        File buildFile = writeFile("build.xml", readmeBlock("xml"));
        // The property stays set for the whole JVM, so clearMasterPassword removes it after each
        // test.
        System.setProperty("dp.master.password", "change-me");
        return antProject(buildFile, System.out);
    }

    @After
    public void clearMasterPassword() {
        System.clearProperty("dp.master.password");
    }

    @Test
    public void readmeBuildFileSavesTheCheckpoint() throws Exception {
        Project project = readmeProject();
        project.executeTarget(project.getDefaultTarget());
        assertTrue(state().checkpoints(DOMAIN).toString(), state().checkpoints(DOMAIN).contains("before-r42-ZH1"));
    }

    @Test
    public void assertEqualsFailsOnADifferentValue() throws Exception {
        Project project = readmeProject();
        // An Ant user property cannot be overridden by the build's own property tasks, so
        // zurich.site.dc stays "ZH2" during the run.
        project.setUserProperty("zurich.site.dc", "ZH2");
        try {
            project.executeTarget(project.getDefaultTarget());
            fail("the build passed");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Property 'site.dc' has value 'ZH2' which is not equal to the expected value 'ZH1'"));
        }
        // The failed check must stop the build before any checkpoint with the wrong value is made.
        assertEquals(0, state().checkpoints(DOMAIN).stream().filter(c -> c.contains("ZH2")).count());
    }
}
