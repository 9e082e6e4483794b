/*
 * Checks that passwordAlias creates a PasswordAlias in a named domain along with a JSON change
 * record that carries an expiration, and that listCrypto then reports the days left for that
 * alias.
 */
package com.melvetia.dpbuddy.deploycrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import dpstandin.DeviceState;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PasswordAliasTaskTest extends StandInTest {

    @Test
    public void createsTheAliasAndItsChangeRecord() {
        state().putObject(DeviceState.DEFAULT, "Domain", "ops");
        // -expiresIn 30 sets the expiration that is recorded in the change file.
        CliRun run = run("passwordAlias", "-domain", "ops", "-name", "db-pwd", "-passwd", "s3cret", "-expiresIn", "30");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objectXml("ops", "PasswordAlias", "db-pwd").contains("<Password>s3cret</Password>"));
        String change = new String(state().file("ops", "local:///changes/PasswordAlias-db-pwd.json"), StandardCharsets.UTF_8);
        assertTrue(change, change.contains("\"expiration\""));

        // the device report reads the change record in the alias's own domain
        run = run("listCrypto", "-domains", "ops");
        // The days left may read 29 or 30, and either value is accepted.
        assertTrue(run.output, run.output.matches("(?s).*ops +db-pwd +(29|30) .*"));
    }
}
