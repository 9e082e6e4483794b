package com.melvetia.dpbuddy.deploycrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PasswordAliasTaskTest extends StandInTest {

    @Test
    public void createsTheAliasAndItsChangeRecord() {
        CliRun run = run("passwordAlias", "-name", "db-pwd", "-passwd", "s3cret", "-expiresIn", "30");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(state().objectXml(DOMAIN, "PasswordAlias", "db-pwd").contains("<Password>s3cret</Password>"));
        String change = new String(state().file(DOMAIN, "local:///changes/PasswordAlias-db-pwd.json"), StandardCharsets.UTF_8);
        assertTrue(change, change.contains("\"expiration\""));

        run = run("listCrypto");
        assertTrue(run.output, run.output.matches("(?s).*db-pwd +(29|30) .*"));
    }
}
