/*
 * Tests of how settings reach a command: environment-prefixed keys in a properties file, an
 * encrypted password, HOCON in the user's home, ${} variables, and several environments in one
 * run. A second device, "other", started by this class with its own password, plays the
 * environment "bad", whose password it refuses; the shared settings in twoDevices point "good" and
 * "also" at the class device.
 */
package com.melvetia.dpbuddy.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.util.DecryptionUtils;

import dpstandin.DataPowerStandIn;
import dpstandin.DeviceState;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest extends StandInTest {
    private static DataPowerStandIn other;

    @Test
    public void propertiesFileEnvironmentWithEncryptedPasswordAndArgVariable() throws Exception {
        // Keys carry the "dev." environment prefix; the password is encrypted with master password
        // "m4ster", which -masterPassword supplies again below.
        File props = writeFile("env.properties", "dev.dp.url=" + url() + "\ndev.dp.username=" + USER
            + "\ndev.dp.password=" + DecryptionUtils.encryptAndWrap(PASSWORD, "m4ster")
            + "\ntarget.domain=" + DOMAIN + "\n");
        // ${target.domain} is resolved from the properties file to the class domain.
        CliRun run = CliRun.licensed("checkpoint", "-name", "fromProps", "-env", "dev", "-domain", "${target.domain}",
            "-masterPassword", "m4ster", "-configFile", props.getAbsolutePath());
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().checkpoints(DOMAIN).contains("fromProps"));
    }

    @Test
    public void hoconEnvironmentFoundInUserHome() throws Exception {
        writeFile("home/.dpbuddy/dpbuddy.conf", "dev { dp { url = \"" + url() + "\", username = " + USER
            + ", password = " + PASSWORD + ", domain = " + DOMAIN + " } }\n");
        String home = System.getProperty("user.home");
        // user.home points at the temp folder's "home", where the HOCON file was just written;
        // finally puts the old value back even when the run fails.
        System.setProperty("user.home", new File(tmp.getRoot(), "home").getAbsolutePath());
        try {
            // No -configFile: the settings come only from the file under the user's home.
            CliRun run = CliRun.licensed("checkpoint", "-name", "fromHocon", "-env", "dev");
            assertEquals(run.toString(), 0, run.exitCode);
        } finally {
            System.setProperty("user.home", home);
        }
        assertTrue(state().checkpoints(DOMAIN).contains("fromHocon"));
    }

    @Test
    public void continueOnErrorRunsEveryEnvironmentAndReportsBoth() throws Exception {
        // "bad" fails on the password while "good" and "also" succeed; -continueOnError runs all
        // three, but the run still exits with 12.
        CliRun run = CliRun.licensed("checkpoint", "-name", "multi", "-env", "bad,good,also", "-continueOnError",
            "-configFile", twoDevices(DOMAIN).getAbsolutePath());
        assertEquals(run.toString(), 12, run.exitCode);
        assertTrue(run.output, run.output.contains("Device bad: "));
        assertTrue(run.output, run.output.contains("succeeded for the following device(s): 'good, also'"));
        assertTrue(state().checkpoints(DOMAIN).contains("multi"));
    }

    @Test
    public void rollbackAllOnErrorRevertsTheDeviceThatSucceeded() throws Exception {
        // Creates domain "qa" so the checkpoint on the "good" device has a domain to go into.
        state().putObject(DeviceState.DEFAULT, "Domain", "qa");
        // "good" runs first and succeeds, then "bad" fails; -rollbackAllOnError then reverts
        // "good".
        CliRun run = CliRun.licensed("checkpoint", "-name", "multi", "-env", "good,bad", "-rollbackAllOnError",
            "-configFile", twoDevices("qa").getAbsolutePath());
        assertEquals(run.toString(), 12, run.exitCode);
        assertTrue(run.output, run.output.contains("Successfully reverted configuration."));
    }

    @Test
    public void propertiesValueKeepsItsCommas() throws Exception {
        // The value "alpha, beta, gamma" must reach the log whole, not split at its commas.
        CliRun run = CliRun.licensed("log", "-message", "${msg}", "-configFile", settingsWith("msg=alpha, beta, gamma").getAbsolutePath());
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().logMessages(DOMAIN).toString(), state().logMessages(DOMAIN).toString().contains("|alpha, beta, gamma"));
    }

    @Test
    public void variableInObjectPatternSelectsItsObjectAlone() throws Exception {
        state().putObject(DOMAIN, "XMLManager", "pick1");
        state().putObject(DOMAIN, "XMLManager", "pick2");
        // ${which} resolves to "pick2", so only that object is updated, not every XMLManager.
        CliRun run = CliRun.licensed("updateConfig", "-objects", "XMLManager:${which}", "-updates", "UserSummary: picked",
            "-configFile", settingsWith("which=pick2").getAbsolutePath());
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objectXml(DOMAIN, "XMLManager", "pick2").contains("picked"));
        assertFalse(state().objectXml(DOMAIN, "XMLManager", "pick1").contains("picked"));
    }

    /** "good" is the stand-in, "bad" a second stand-in that refuses the password. */
    private static File twoDevices(String domain) throws Exception {
        // User and domain are shared by all three environments; each has its own url and password,
        // and "also" overrides the domain to "default".
        return writeFile("two.properties", "dp.username=" + USER + "\ndp.domain=" + domain
            + "\nbad.dp.url=http://localhost:" + other.getPort() + "\nbad.dp.password=wrong"
            + "\ngood.dp.url=" + url() + "\ngood.dp.password=" + PASSWORD
            + "\nalso.dp.url=" + url() + "\nalso.dp.password=" + PASSWORD + "\nalso.dp.domain=default\n");
    }

    @BeforeClass
    public static void startOther() throws Exception {
        // Started with a password of its own, so the "wrong" password of environment "bad" is
        // refused.
        other = DataPowerStandIn.start(0, USER, "other-secret");
    }

    @AfterClass
    public static void stopOther() {
        other.stop();
        System.clearProperty("dp.master.password"); // set by -masterPassword
    }
}
