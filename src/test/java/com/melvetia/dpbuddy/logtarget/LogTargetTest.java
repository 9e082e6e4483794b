package com.melvetia.dpbuddy.logtarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import org.junit.Test;

public class LogTargetTest extends StandInTest {

    /**
     * Fails the test on any nonzero exit and prints the run's details.
     */
    private static void ok(String... args) {
        CliRun run = run(args);
        assertEquals(run.toString(), 0, run.exitCode);
    }

    /**
     * Each part must be a substring of the stored XML; if the target is missing the XML is null,
     * and the assertion fails with null as its message.
     */
    private static void assertTarget(String name, String... parts) {
        String xml = state().objectXml(DOMAIN, "LogTarget", name);
        for (String part : parts) {
            assertTrue(xml, xml != null && xml.contains(part));
        }
    }

    @Test
    public void createsEachTargetThenUpdatesItsLevel() throws Exception {
        // -levelInfo takes comma-separated category:priority pairs, spaces allowed, and each pair
        // becomes a Class/Priority pair; the expected values also include the logstore: prefix and
        // a Rotate of 3, neither of which is passed.
        ok("fileLogTarget", "-name", "lt-file", "-levelInfo", "all:warn, mgmt:debug", "-fileName", "app.log",
            "-disabled", "true", "-comments", "from the test");
        assertTarget("lt-file", "<Type>file</Type>", "<mAdminState>disabled</mAdminState>", "<UserSummary>from the test</UserSummary>",
            "<LocalFile>logstore:/app.log</LocalFile>", "<Rotate>3</Rotate>",
            "<Class class=\"LogLabel\">all</Class><Priority>warn</Priority>", "<Class class=\"LogLabel\">mgmt</Class><Priority>debug</Priority>");

        ok("soapLogTarget", "-name", "lt-soap", "-levelInfo", "all:error", "-remoteUrl", "http://localhost:8080/log");
        assertTarget("lt-soap", "<Type>soap</Type>", "<mAdminState>enabled</mAdminState>", "<URL>http://localhost:8080/log</URL>");

        String template = "<datapower-configuration><configuration><LogTarget name=\"t\"><Type>syslog</Type>"
            + "<Format>${dp.domain}-text</Format></LogTarget></configuration></datapower-configuration>";
        ok("syslogTarget", "-name", "lt-syslog", "-levelInfo", "all:error", "-remoteHost", "localhost",
            "-targetConfigFile", writeFile("syslog-target.xml", template).getPath());
        // RemotePort 514 is expected although no port was passed.
        assertTarget("lt-syslog", "<Format>dev-text</Format>", "<RemoteAddress>localhost</RemoteAddress>", "<RemotePort>514</RemotePort>");

        ok("updateLogTargetLevel", "-namePattern", "lt-s.*", "-levelInfo", "all:info");
        assertTarget("lt-soap", "<Priority>info</Priority>", "<URL>");
        assertTarget("lt-syslog", "<Priority>info</Priority>");
        ok("updateLogLevel", "-name", "lt-file", "-levelInfo", "all:notice");
        String file = state().objectXml(DOMAIN, "LogTarget", "lt-file");
        // Finding notice but not warn shows that the old level pairs were replaced rather than
        // added to.
        assertTrue(file, file.contains("<Priority>notice</Priority>") && !file.contains("<Priority>warn</Priority>"));
    }
}
