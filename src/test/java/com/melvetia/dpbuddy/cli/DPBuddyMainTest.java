/*
 * Tests of the command-line entry point through CliRun.main, so the real licence check applies and
 * no device is used: general help, the version line, an unknown command, the licence command
 * without a key, and an encrypt/decrypt round trip with the same master password.
 */
package com.melvetia.dpbuddy.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DPBuddyMainTest {

    @Test
    public void generalHelpListsTheCommands() {
        CliRun run = CliRun.main("-h");
        assertEquals(run.toString(), 0, run.exitCode);
        // Help exits with 0 and lists the commands, testConnection among them.
        assertTrue(run.output, run.output.contains("DPBuddy supports the following commands:"));
        assertTrue(run.output, run.output.contains("testConnection"));
    }

    @Test
    public void versionIsPrinted() {
        CliRun run = CliRun.main("-version");
        assertEquals(0, run.exitCode);
        assertTrue(run.output, run.output.startsWith("DPBuddy version "));
    }

    @Test
    public void unknownCommandFails() {
        CliRun run = CliRun.main("noSuchCommand");
        assertEquals(12, run.exitCode);
        assertTrue(run.output, run.output.contains("Command 'noSuchCommand' is not a valid DPBuddy command"));
    }

    @Test
    public void licenseIsRefusedWithoutAKey() {
        // Without a licence key the licence command fails with exit code 12.
        CliRun run = CliRun.main("license");
        assertEquals(run.toString(), 12, run.exitCode);
        assertTrue(run.output, run.output.contains("Command 'license' failed"));
    }

    @Test
    public void encryptedValueDecryptsBack() {
        CliRun encrypted = CliRun.main("encrypt", "-value", "s3cret value", "-passwd", "master");
        assertEquals(encrypted.toString(), 0, encrypted.exitCode);
        // The token is everything from the first "ENC{" to the end of the output, trimmed of the
        // line break.
        String token = encrypted.output.substring(encrypted.output.indexOf("ENC{")).trim();
        // Decrypting with the master password used for encryption must give back the original
        // value.
        CliRun decrypted = CliRun.main("decrypt", "-encrypted", token, "-passwd", "master");
        assertEquals(decrypted.toString(), 0, decrypted.exitCode);
        assertTrue(decrypted.output, decrypted.output.contains("s3cret value"));
    }
}
