/*
 * Drives the setConfig, modifyConfig, delConfig, updateConfig, disable and enable commands through
 * run() and checks their effect by reading object XML, object lists and admin state back from
 * state(). Each test either seeds objects directly with state().putObject or writes a
 * configuration file with writeFile. It then runs one or more commands and asserts on both the
 * CliRun exit code and the device state that results. Steps inside a test depend on their order,
 * because later commands act on objects that earlier steps created or deliberately left unchanged.
 */
package com.melvetia.dpbuddy.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import org.junit.Test;

public class ConfigTest extends StandInTest {

    /**
     * Wraps object XML in a version 3 datapower-configuration envelope whose configuration element
     * names no domain, so the command decides where the objects go; config("<A/>") yields
     * ...<configuration><A/></configuration>...
     */
    private static String config(String objects) {
        return "<datapower-configuration version=\"3\"><configuration>" + objects + "</configuration></datapower-configuration>";
    }

    @Test
    public void setsAndModifiesObjects() throws Exception {
        // The ${dp.domain} placeholder has to be resolved while setConfig reads the file, and the
        // assertion below expects it to read dev.
        String file = writeFile("set.xml", config("<XMLManager name=\"xm1\"><UserSummary>in ${dp.domain}</UserSummary>"
            + "<CacheSize>256</CacheSize></XMLManager>")).getPath();
        CliRun run = run("setConfig", "-file", file);
        assertEquals(run.toString(), 0, run.exitCode);
        String xml = state().objectXml(DOMAIN, "XMLManager", "xm1");
        assertTrue(xml, xml.contains("<UserSummary>in dev</UserSummary>"));

        // This file carries only UserSummary, so the later check that CacheSize 256 is still
        // present is what shows modifyConfig merges into the existing object.
        file = writeFile("modify.xml", config("<XMLManager name=\"xm1\"><UserSummary>changed</UserSummary></XMLManager>")).getPath();
        run = run("modifyConfig", "-file", file);
        assertEquals(run.toString(), 0, run.exitCode);
        xml = state().objectXml(DOMAIN, "XMLManager", "xm1");
        assertTrue(xml, xml.contains("<UserSummary>changed</UserSummary>") && xml.contains("<CacheSize>256</CacheSize>"));
    }

    @Test
    public void deletesMatchingObjectsRetryingThoseInUse() {
        // The gateway refers to del-http through FrontProtocol, which puts del-http in use while
        // del-gw exists; del-keep also matches the del- pattern and is there to be excluded.
        state().putObject(DOMAIN, "<HTTPSourceProtocolHandler name=\"del-http\"><LocalPort>8081</LocalPort></HTTPSourceProtocolHandler>");
        state().putObject(DOMAIN, "<MultiProtocolGateway name=\"del-gw\"><FrontProtocol class=\"HTTPSourceProtocolHandler\">del-http</FrontProtocol></MultiProtocolGateway>");
        state().putObject(DOMAIN, "XMLManager", "del-keep");
        // With -dryRun the pattern and -exclude are evaluated but nothing may be removed, so
        // del-gw must still be listed afterwards.
        CliRun run = run("delConfig", "-namePattern", "del-.*", "-exclude", "XMLManager:.*", "-dryRun");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objects(DOMAIN).contains("MultiProtocolGateway:del-gw"));

        // The handler is listed before the gateway that uses it, and both must end up gone, so a
        // delete refused for an object in use has to succeed later; entries are separated by comma
        // plus space, and the second one is a name regex.
        run = run("delConfig", "-objects", "HTTPSourceProtocolHandler:del-http, MultiProtocolGateway:del-.*");
        assertEquals(run.toString(), 0, run.exitCode);
        assertNull(state().objectXml(DOMAIN, "HTTPSourceProtocolHandler", "del-http"));
        assertNull(state().objectXml(DOMAIN, "MultiProtocolGateway", "del-gw"));
        assertTrue(state().objects(DOMAIN).contains("XMLManager:del-keep"));
    }

    @Test
    public void deletingAMissingObjectFails() {
        // Deleting an object that does not exist exits with 12, while the same run with -quiet
        // exits with 0.
        CliRun run = run("delConfig", "-objects", "XMLManager:no-such-manager");
        assertEquals(run.toString(), 12, run.exitCode);
        assertEquals(run.toString(), 0, run("delConfig", "-objects", "XMLManager:no-such-manager", "-quiet").exitCode);
    }

    @Test
    public void updatesDisablesAndEnablesMatchingObjects() {
        state().putObject(DOMAIN, "<MultiProtocolGateway name=\"upd-gw\"><Priority>normal</Priority></MultiProtocolGateway>");
        // -class plus -name selects by class and name regex; under -dryRun the Priority must stay
        // normal.
        CliRun run = run("updateConfig", "-class", "MultiProtocolGateway", "-name", "upd-.*", "-updates", "Priority: high", "-dryRun");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objectXml(DOMAIN, "MultiProtocolGateway", "upd-gw").contains("<Priority>normal</Priority>"));

        // The same selection written as -objects Class:regex, and -updates takes comma-separated
        // Name: value pairs, so UserSummary is added even though the object had none before.
        run = run("updateConfig", "-objects", "MultiProtocolGateway:upd-.*", "-updates", "Priority: high, UserSummary: x");
        assertEquals(run.toString(), 0, run.exitCode);
        String xml = state().objectXml(DOMAIN, "MultiProtocolGateway", "upd-gw");
        assertTrue(xml, xml.contains("<Priority>high</Priority>") && xml.contains("<UserSummary>x</UserSummary>"));

        // disable and enable switch the admin state that state().adminState reports as disabled or
        // enabled.
        assertEquals(0, run("disable", "-objects", "MultiProtocolGateway:upd-gw").exitCode);
        assertEquals("disabled", state().adminState(DOMAIN, "MultiProtocolGateway", "upd-gw"));
        assertEquals(0, run("enable", "-objects", "MultiProtocolGateway:upd-gw").exitCode);
        assertEquals("enabled", state().adminState(DOMAIN, "MultiProtocolGateway", "upd-gw"));
    }
}
