package com.melvetia.dpbuddy.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import dpstandin.DeviceState;

import org.junit.Test;

public class LogCommandsTest extends StandInTest {

    @Test
    public void loggedMessageIsTailed() {
        CliRun log = run("log", "-message", "hello from the test", "-level", "error", "-category", "mgmt");
        assertEquals(log.toString(), 0, log.exitCode);

        CliRun tail = run("tailLog", "-lines", "1");
        assertEquals(tail.toString(), 0, tail.exitCode);
        // (?s) lets .* span several lines, and \R accepts any line break; the error level is
        // printed as ERRR, followed by the category, the domain and the message.
        assertTrue(tail.output, tail.output.matches(
            "(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\|ERRR\\|mgmt\\|dev\\| hello from the test\\R.*"));
    }

    /**
     * The timeout ends the test if follow mode never stops, for example because the pattern is
     * never seen.
     */
    @Test(timeout = 30000)
    public void followFailsOnAPatternLoggedLater() {
        // The line is added 500 ms after the command starts, so the match must come from a later
        // poll and not the first read; if the thread is interrupted, it returns without logging.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            state().addLog(DOMAIN, "warning", "all", "disk nearly full");
        }).start();
        // The Java string holds nearly\s+full, and the output quotes the pattern exactly as given.
        CliRun tail = run("tail", "-follow", "true", "-followInterval", "100", "-failPatterns", "nearly\\s+full");
        assertEquals(tail.toString(), 12, tail.exitCode);
        assertTrue(tail.output, tail.output.contains("Encountered error pattern 'nearly\\s+full'"));
    }

    @Test
    public void failPatternNamesALogLineWithAPercentSign() {
        // The message contains a percent sign, and the assertion requires the line to be printed
        // as it is, next to the pattern name.
        state().addLog(DOMAIN, "warning", "all", "disk 95% full");
        CliRun tail = run("tailLog", "-lines", "1", "-failPatterns", "full");
        assertEquals(tail.toString(), 12, tail.exitCode);
        assertTrue(tail.output, tail.output.contains("Encountered error pattern 'full'") && tail.output.contains("disk 95% full"));
    }

    @Test
    public void setLogLevel() {
        CliRun run = run("setLogLevel", "-level", "DEBUG");
        assertEquals(run.toString(), 0, run.exitCode);
        // DEBUG given in upper case appears as debug in the notice.
        assertTrue(state().logMessages(DOMAIN).toString(), state().logMessages(DOMAIN).contains("notice|mgmt|Log level set to debug"));
    }

    @Test
    public void unknownLevelIsRejected() {
        CliRun run = run("log", "-message", "m", "-level", "loud");
        assertEquals(12, run.exitCode);
        assertTrue(run.output, run.output.contains("Invalid log level 'loud'"));
    }

    @Test
    public void eachEnvTailsItsOwnDomain() throws Exception {
        state().putObject(DeviceState.DEFAULT, "Domain", "prod");
        state().addLog(DOMAIN, "error", "mgmt", "dev only");
        state().addLog("prod", "error", "mgmt", "prod only");
        // Builds properties for env a (domain dev) and env b (domain prod), for example
        // a.dp.url=..., a.dp.username=..., a.dp.password=... and a.dp.domain=dev.
        String envs = "";
        for (String env : new String[] {"a:dev", "b:prod"}) {
            String p = env.split(":")[0] + ".dp.";
            envs += p + "url=" + url() + "\n" + p + "username=" + USER + "\n" + p + "password=" + PASSWORD + "\n"
                + p + "domain=" + env.split(":")[1] + "\n";
        }
        CliRun run = CliRun.licensed("tailLog", "-env", "a,b", "-configFile", writeFile("envs.properties", envs).getPath());
        assertEquals(run.toString(), 0, run.exitCode);
        // Everything from env b's header to the end must show prod's log line and not dev's; this
        // relies on b being printed after a.
        String prodPart = run.output.substring(run.output.indexOf("Device/env: 'b'"));
        assertTrue(run.output, prodPart.contains("prod only"));
        assertFalse(run.output, prodPart.contains("dev only"));
    }
}
