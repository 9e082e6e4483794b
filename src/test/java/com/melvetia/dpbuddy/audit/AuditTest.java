/*
 * Tests of auditing, with settings from auditSettings that turn it on both to a local XML file and
 * to a log file on the device. An import followed by a delConfig of the same object must leave two
 * mentions of that object in each log, one per command, and a dry-run import must leave none.
 */
package com.melvetia.dpbuddy.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class AuditTest extends StandInTest {

    /**
     * Counts occurrences by splitting; limit -1 keeps trailing empty pieces, so "xaxbx" split on
     * "x" gives ["", "a", "b", ""] and a count of 4 - 1 = 3. part is read as a regular expression.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void commandsAppendToTheLocalAndTheDeviceAuditLog() throws Exception {
        File local = new File(tmp.getRoot(), "audit/log.xml");
        String settings = auditSettings(local);
        String file = writeFile("audited.xml", "<datapower-configuration version=\"3\"><configuration>"
            + "<XMLManager name=\"audited-xm\"/></configuration></datapower-configuration>").getPath();
        CliRun run = CliRun.licensed("import", "-file", file, "-configFile", settings);
        assertEquals(run.toString(), 0, run.exitCode);
        run = CliRun.licensed("delConfig", "-objects", "XMLManager:audited-xm", "-configFile", settings);
        assertEquals(run.toString(), 0, run.exitCode);

        String xml = new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8);
        // Two mentions: one from the import and one from delConfig of the same object.
        assertEquals(xml, 2, count(xml, "audited-xm"));
        String remote = new String(state().file(DOMAIN, "chkpoints:///dpbuddy-audit-log"), StandardCharsets.UTF_8);
        assertTrue(remote, remote.contains("import") && remote.contains("delConfig"));
        assertEquals(remote, 2, count(remote, "audited-xm"));
    }

    @Test
    public void dryRunImportIsNotAudited() throws Exception {
        File local = new File(tmp.getRoot(), "audit/dry-log.xml");
        String file = writeFile("dry-audited.xml", "<datapower-configuration version=\"3\"><configuration>"
            + "<XMLManager name=\"dry-audited-xm\"/></configuration></datapower-configuration>").getPath();
        CliRun run = CliRun.licensed("import", "-file", file, "-dryRun", "-configFile", auditSettings(local));
        assertEquals(run.toString(), 0, run.exitCode);
        // Either a missing local file or one without the object's name counts as not audited.
        assertFalse(local.exists() && Files.readString(local.toPath()).contains("dry-audited-xm"));
        byte[] remote = state().file(DOMAIN, "chkpoints:///dpbuddy-audit-log");
        // The device's audit log is one file for the whole class, so only this test's object name
        // is checked; a null file means nothing was audited.
        assertFalse(remote != null && new String(remote, StandardCharsets.UTF_8).contains("dry-audited-xm"));
    }

    /** The stand-in's settings with auditing to the local file and the device. */
    private static String auditSettings(File local) throws Exception {
        // settingsWith rewrites the same with.properties on every call, adding the two audit lines
        // to the class settings.
        return settingsWith("dp.audit=true\ndp.audit.local.file=" + local.getPath()).getPath();
    }
}
