/*
 * Runs the status, listing and assertion commands against objects seeded once for the whole class,
 * and matches their text output, mostly with regexes because the columns are padded with spaces.
 * All tests read the same seeded state, so a test that changes it, as the file-system test does,
 * restores it in finally. Failures are checked through fails, which wants exit 12 and a given
 * message.
 */
package com.melvetia.dpbuddy.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Status, listing and assertion commands. Domain "dev" holds an HTTP handler on 8080, a firewall
 * on 9090, a disabled gateway using the handler and a log label; "test" a firewall on 9091;
 * "broken" a handler on 7000 and a firewall that cannot listen on the same port, so it is down.
 */
public class StatusCommandsTest extends StandInTest {

    /**
     * Runs once before all tests; the disabled gateway mpg and the port conflict in broken provide
     * the down objects that several assertions look for.
     */
    @BeforeClass
    public static void seed() {
        state().putObject(DOMAIN, "<HTTPSourceProtocolHandler name='h1'><LocalPort>8080</LocalPort></HTTPSourceProtocolHandler>");
        state().putObject(DOMAIN, "<XMLFirewallService name='fw'><LocalPort>9090</LocalPort></XMLFirewallService>");
        state().putObject(DOMAIN, "<MultiProtocolGateway name='mpg'><mAdminState>disabled</mAdminState>"
            + "<FrontProtocol class='HTTPSourceProtocolHandler'>h1</FrontProtocol></MultiProtocolGateway>");
        state().putObject(DOMAIN, "<LogLabel name='ll'/>");
        state().putObject("test", "<XMLFirewallService name='fw2'><LocalPort>9091</LocalPort></XMLFirewallService>");
        state().putObject("broken", "<HTTPSourceProtocolHandler name='h3'><LocalPort>7000</LocalPort></HTTPSourceProtocolHandler>");
        state().putObject("broken", "<XMLFirewallService name='fw3'><LocalPort>7000</LocalPort></XMLFirewallService>");
    }

    /**
     * Returns the run so callers can inspect its output further.
     */
    private static CliRun ok(String... args) {
        CliRun run = run(args);
        assertEquals(run.toString(), 0, run.exitCode);
        return run;
    }

    private static CliRun fails(String message, String... args) {
        CliRun run = run(args);
        assertEquals(run.toString(), 12, run.exitCode);
        assertTrue(run.output, run.output.contains(message));
        return run;
    }

    /** The output contains a match of the regular expression. */
    private static void assertLine(CliRun run, String regex) {
        // find() lets the regex match anywhere in the output, and " +" in the patterns absorbs the
        // column padding.
        assertTrue(regex + " in:\n" + run.output, Pattern.compile(regex).matcher(run.output).find());
    }

    @Test
    public void statusPrintsEachElementOfTheClass() {
        CliRun run = ok("status", "-class", "ObjectStatus");
        assertTrue(run.output, run.output.contains("Status for the class 'ObjectStatus':"));
        assertLine(run, "Class: XMLFirewallService, OpState: up, AdminState: enabled, Name: fw, ");
        assertLine(run, "Class: MultiProtocolGateway, OpState: down, AdminState: disabled, Name: mpg, ");
    }

    @Test
    public void statusJsonQueriesEachMatchingDomain() {
        CliRun run = ok("status", "-json", "-class", "ServicesStatus", "-domains", "dev,test");
        assertTrue(run.output, run.output.contains("\"domain\":\"dev\",\"status_type\":\"ServicesStatus\",\"LocalPort\":9090"));
        assertTrue(run.output, run.output.contains("\"domain\":\"test\",\"status_type\":\"ServicesStatus\",\"LocalPort\":9091"));
        assertFalse(run.output, run.output.contains("Executing 'status'"));
    }

    @Test
    public void fileSystemStatusShowsTheFreeSpace() {
        // A file of 3 × 1024 × 1024 bytes takes 3 MB, so free encrypted space drops from 4096 to
        // 4093; finally shrinks it back to zero bytes so that assertFreeSpace still sees 4096
        // free.
        state().putFile(DOMAIN, "local:///big.bin", new byte[3 * 1024 * 1024], 0);
        try {
            CliRun run = ok("fileSystemStatus");
            assertTrue(run.output, run.output.contains("Status for the class 'FilesystemStatus':"));
            assertLine(run, "FreeEncrypted: 4093, TotalEncrypted: 4096, ");
        } finally {
            state().putFile(DOMAIN, "local:///big.bin", new byte[0], 0);
        }
    }

    @Test
    public void serviceStatusListsTheListeningServices() {
        for (String command : new String[] {"serviceStatus", "listServices"}) {
            CliRun run = ok(command);
            // The class column is cut to HTTPSourceProtocolHandle, which the regex needs because
            // spaces follow it directly; the disabled mpg is not listed.
            assertLine(run, " +dev +HTTPSourceProtocolHandle +h1 +8080");
            assertLine(run, " +dev +XMLFirewallService +fw +9090");
            assertFalse(run.output, run.output.contains("mpg"));
        }
        assertLine(ok("listServices", "-domains", "dev,test"), " +test +XMLFirewallService +fw2 +9091");
    }

    @Test
    public void objectStatusReportsTheObjectsOfTheDomains() {
        for (String command : new String[] {"objectStatus", "listObjects"}) {
            CliRun run = ok(command, "-domains", "dev,test");
            assertLine(run, " +dev +HTTPSourceProtocolHandler +h1 +up +enabled +saved");
            assertLine(run, " +dev +MultiProtocolGateway +mpg +down +disabled +saved");
            assertLine(run, " +test +XMLFirewallService +fw2 +up +enabled +saved");
            assertFalse(run.output, run.output.contains("LogLabel"));
        }
    }

    @Test
    public void listObjectsFilters() {
        // Patterns have the form class:name; excluding XMLFirewallService drops fw, and -enabled
        // drops the disabled mpg.
        CliRun run = ok("listObjects", "-objects", ".*:.*", "-exclude", "XMLFirewallService:.*", "-excludeInternal", "false", "-enabled");
        assertLine(run, " +dev +LogLabel +ll +up");
        assertLine(run, " +dev +HTTPSourceProtocolHandler +h1 ");
        assertFalse(run.output, run.output.contains("fw") || run.output.contains("mpg"));
        run = ok("listObjects", "-disabled");
        assertTrue(run.output, run.output.contains("mpg") && !run.output.contains("h1"));
    }

    @Test
    public void listObjectsShowsUsage() {
        // -usage adds the objects that use each one, so h1 shows the gateway mpg that names it as
        // its front protocol.
        assertLine(ok("listObjects", "-usage"), " +dev +HTTPSourceProtocolHandler +h1 +up +enabled +saved +MultiProtocolGateway:mpg");
    }

    @Test
    public void listObjectsFailsOnDownObjects() {
        // -down limits the list to down objects, and -fail turns a non-empty list into exit 12.
        CliRun run = fails("Found the following objects:", "listObjects", "-down", "-fail");
        assertLine(run, " +dev +MultiProtocolGateway +mpg +down");
        assertFalse(run.output, run.output.contains("h1"));
    }

    @Test
    public void listDomainsShowsEveryDomain() {
        CliRun run = ok("listDomains");
        // broken is listed as up even though it holds the down firewall fw3.
        for (String domain : new String[] {"default", "dev", "test", "broken"}) {
            assertLine(run, " +" + domain + " +up +enabled +saved");
        }
    }

    @Test
    public void assertStatusEvaluatesTheExpression() {
        // The expression is checked against each ServicesStatus entry and can combine comparisons
        // with && and single-quoted strings.
        CliRun run = ok("assertStatus", "-class", "ServicesStatus", "-expression", "LocalPort > 8000 && ServiceName != 'x'");
        assertTrue(run.output, run.output.contains("Successfully validated status of 'ServicesStatus'"));
        // fw listens on 9090, so LocalPort < 9000 fails, and the output names fw as the failing
        // entry.
        run = fails("Assertion 'LocalPort < 9000' failed", "assertStatus", "-class", "ServicesStatus", "-expression", "LocalPort < 9000");
        assertTrue(run.output, run.output.contains("ServiceName: fw, "));
    }

    @Test
    public void assertStatePassesInEachDomain() {
        CliRun run = ok("assertState", "-domains", "dev,test", "-objects", "XMLFirewallService:.*", "-activeService", "true");
        assertTrue(run.output, run.output.contains("Domain 'test' ..."));
        assertTrue(run.output, run.output.contains("XMLFirewallService:fw2"));
        // An explicit -state down, limited by class and name patterns, passes for fw3, which
        // cannot listen.
        ok("assertState", "-domain", "broken", "-state", "down", "-classPattern", "XMLFire.*", "-namePattern", "fw3");
    }

    @Test
    public void assertStateFailsOnADownObjectWithItsLog() {
        CliRun run = fails("The following objects are not in 'UP' state:\n- XMLFirewallService:fw3 Log entries:", "assertState", "-domains", "b.*");
        assertTrue(run.output, run.output.contains("Cannot listen on port 7000, it is in use by HTTPSourceProtocolHandler 'h3'"));
    }

    @Test
    public void assertActiveService() {
        ok("assertActiveService", "-objects", "XMLFirewallService:.*,HTTP.*:.*");
        // fw3 is down, so it is not found among broken's active services.
        fails("not found in the list of active services: XMLFirewallService:fw3", "assertActiveService", "-domain", "broken", "-objects",
            "XMLFirewallService:.*");
    }

    @Test
    public void assertOpenPorts() {
        // The list may have a space after the comma.
        assertTrue(ok("assertOpenPorts", "-ports", "8080, 9090").output.contains("Port(s) 8080, 9090 is open on the device"));
        // 9091 belongs to test, not to dev, so it counts as unused.
        fails("not in use by the active services in this domain: 9091", "assertOpenPorts", "-ports", "8080,9091");
    }

    @Test
    public void assertFreeSpace() {
        // Exactly 4096 MB free passes a threshold of 4096, while 4097 fails with both values
        // printed using a thousands separator.
        assertTrue(ok("assertFreeSpace", "-freeSpace", "4096").output.contains("Free disk space check passed"));
        fails("free space on the device is 4,096 MB, this is less than the provided threshold 4,097", "assertFreeSpace",
            "-minFreeSpace", "4097");
    }

    @Test
    public void objectStatusAntTaskRunsInAnt() throws Exception {
        // The Ant task takes domainPatterns, objects and exclude as attributes and prints the same
        // padded columns as the CLI.
        String output = runInAnt("com.melvetia.dpbuddy.status.ObjectStatusAntTask",
            "<task domainPatterns='dev,test' objects='.*:.*' exclude='HTTP.*:.*'/>");
        assertTrue(output, Pattern.compile(" +dev +XMLFirewallService +fw +up +enabled +saved").matcher(output).find());
        assertTrue(output, Pattern.compile(" +test +XMLFirewallService +fw2 +up ").matcher(output).find());
        assertFalse(output, output.contains("h1"));
    }
}
