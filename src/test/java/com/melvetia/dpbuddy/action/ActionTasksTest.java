/*
 * Tests of the device-action commands (action, save, saveAll, restartDomain, resetDomain, ping,
 * testTcp, exec, WSRR sync), each run through the CLI or Ant against the device started once for
 * the class, then checked through the device state: its log messages, objects and files. The
 * device is shared by every test of the class, so most tests put an object into a domain of their
 * own first and check only that domain. Commands expected to pass go through ok, which fails the
 * test with the whole run as message unless the exit code is 0.
 */
package com.melvetia.dpbuddy.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class ActionTasksTest extends StandInTest {
    /**
     * The exact entry logMessages returns after a domain's configuration is saved; tests look for
     * it with contains, so other entries in the same log do not matter.
     */
    private static final String SAVED = "notice|mgmt|Domain configuration saved";

    /**
     * run appends the class's -configFile, so the command gets the device's url, user, password
     * and domain unless the arguments override them.
     */
    private static CliRun ok(String... args) {
        CliRun run = run(args);
        assertEquals(run.toString(), 0, run.exitCode);
        return run;
    }

    @Test
    public void actionRunsTheNamedAction() {
        // Gives the command a domain of its own, "act", so no other test's save can produce the
        // message checked below.
        state().putObject("act", "XMLManager", "x");
        ok("action", "-name", "SaveConfig", "-domain", "act");
        assertTrue(state().logMessages("act").contains(SAVED));
    }

    @Test
    public void invalidActionFailsWithTheDeviceError() {
        CliRun run = run("action", "-name", "NoSuchAction");
        // 12 is the exit code of a failed run; the device's error text must reach the captured
        // output.
        assertEquals(12, run.exitCode);
        assertTrue(run.output, run.output.contains("Invalid action 'NoSuchAction'"));
    }

    @Test
    public void saveSavesEachMatchingDomain() {
        state().putObject("save1", "XMLManager", "x");
        state().putObject("save2", "XMLManager", "x");
        state().putObject("other", "XMLManager", "x");
        // "save.*" is a pattern: it matches save1 and save2 but not "other", so only the first two
        // may log the save.
        ok("save", "-domains", "save.*");
        assertTrue(state().logMessages("save1").contains(SAVED));
        assertTrue(state().logMessages("save2").contains(SAVED));
        assertFalse(state().logMessages("other").contains(SAVED));
    }

    @Test
    public void saveAllSavesEveryDomainButDefault() {
        state().putObject("all1", "XMLManager", "x");
        ok("saveAll");
        assertTrue(state().logMessages("all1").contains(SAVED));
        // The class's own domain counts as one of every domain, while "default" must stay unsaved.
        assertTrue(state().logMessages(DOMAIN).contains(SAVED));
        assertFalse(state().logMessages("default").contains(SAVED));
    }

    @Test
    public void saveOptionSavesAfterTheCommand() {
        state().putObject("autosave", "XMLManager", "x");
        // -save adds a save after the restart, so the restart entry must come before the save
        // entry.
        ok("restartDomain", "-domain", "autosave", "-save");
        List<String> log = state().logMessages("autosave");
        // subList(size - 2, size) takes only the last two entries, so earlier messages in the
        // domain do not affect the check.
        assertEquals(List.of("notice|mgmt|Domain 'autosave' restarted", SAVED), log.subList(log.size() - 2, log.size()));
    }

    @Test
    public void restartAndResetDomainAndTheResetAudit() throws Exception {
        state().putObject("rst", "XMLManager", "x");
        ok("restartDomain", "-domain", "rst");
        assertTrue(state().logMessages("rst").contains("notice|mgmt|Domain 'rst' restarted"));
        // A restart keeps the domain's objects: exactly the one object put in above.
        assertEquals(List.of("XMLManager:x"), state().objects("rst"));

        // A settings file of its own, with domain rst and auditing to a local file in the temp
        // folder, since the shared settings point at the class domain.
        File auditConfig = writeFile("audit.properties", "dp.url=" + url() + "\ndp.username=" + USER + "\ndp.password=" + PASSWORD
            + "\ndp.domain=rst\ndp.audit=true\ndp.audit.local.file=" + new File(tmp.getRoot(), "audit.xml").getAbsolutePath() + "\n");
        // resetDomain gets its domain only from this settings file, not from a -domain argument.
        CliRun run = CliRun.licensed("resetDomain", "-configFile", auditConfig.getAbsolutePath());
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objects("rst").isEmpty());
        // With auditing on, the run also writes an audit log into the domain's chkpoints:
        // directory, and it must name the action.
        String auditLog = new String(state().file("rst", "chkpoints:///dpbuddy-audit-log"), StandardCharsets.UTF_8);
        assertTrue(auditLog, auditLog.contains("<action>resetDomain</action>"));
    }

    @Test
    public void pingAndTcpTestFromTheDevice() throws Exception {
        assertTrue(ok("ping", "-remoteHost", "localhost").output.contains("Host 'localhost' was successfully pinged"));
        // A real socket listening on loopback, port 0 picking a free port, so the TCP test has
        // something to reach; try-with-resources closes it after the check.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String port = Integer.toString(socket.getLocalPort());
            CliRun run = ok("testTcp", "-hostPort", "localhost:" + port + ",127.0.0.1:" + port);
            assertTrue(run.output, run.output.contains("'127.0.0.1:" + port + "' is reachable"));
        }
    }

    @Test
    public void execUploadsAndRunsTheScript() throws Exception {
        state().putFile(DOMAIN, "local:///src.txt", "hello".getBytes(StandardCharsets.UTF_8), 0);
        // -command runs a one-line script, while -file on the next line uploads a local script
        // file; both copy the same source file.
        ok("exec", "-command", "copy local:///src.txt local:///by-command.txt");
        ok("exec", "-file", writeFile("copy.cfg", "copy local:///src.txt local:///by-file.txt\n").getAbsolutePath());
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), state().file(DOMAIN, "local:///by-command.txt"));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), state().file(DOMAIN, "local:///by-file.txt"));
        // Both scripts stay on the device under local:/cfg-scripts/: the -command one as
        // commands.cfg, the -file one under its own file name.
        assertTrue(state().files(DOMAIN).containsAll(List.of("local:/cfg-scripts/commands.cfg", "local:/cfg-scripts/copy.cfg")));
    }

    @Test
    public void wsrrSubscriptionSynchronizesInAnt() throws Exception {
        state().putObject(DOMAIN, "WSRRSubscription", "sub");
        // The task runs in Ant with the settings file loaded as project properties, so it reaches
        // the same device and domain as the CLI runs.
        runInAnt(WsrrSubscriptionTask.class.getName(), "<task subscription='sub'/>");
        List<String> log = state().logMessages(DOMAIN);
        // Only the last log entry is checked, the one the synchronization adds.
        assertEquals("notice|mgmt|WsrrSynchronize done", log.get(log.size() - 1));
    }

    @Test
    public void execRunsTheFileUnderTheGivenScriptName() throws Exception {
        state().putFile(DOMAIN, "local:///src.txt", "hello".getBytes(StandardCharsets.UTF_8), 0);
        // -scriptName sets the name the uploaded script gets on the device, replacing the local
        // file name.
        ok("exec", "-file", writeFile("script.cfg", "copy local:///src.txt local:///by-renamed.txt\n").getAbsolutePath(),
            "-scriptName", "renamed.cfg");
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), state().file(DOMAIN, "local:///by-renamed.txt"));
        assertTrue(state().files(DOMAIN).contains("local:/cfg-scripts/renamed.cfg"));
        // The local name script.cfg must not be used on the device once -scriptName is given.
        assertFalse(state().files(DOMAIN).contains("local:/cfg-scripts/script.cfg"));
    }
}
