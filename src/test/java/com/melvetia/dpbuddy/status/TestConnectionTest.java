package com.melvetia.dpbuddy.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;
import com.melvetia.secshared.cert.TestCerts;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;

import org.junit.Test;

public class TestConnectionTest extends StandInTest {

    @Test
    public void connectsAndPrintsTheVersion() {
        for (String command : new String[] {"testConnection", "connect"}) {
            CliRun run = run(command);
            assertEquals(run.toString(), 0, run.exitCode);
            assertTrue(run.output, run.output.contains("Successfully connected to DataPower"));
            assertTrue(run.output, run.output.contains(state().firmwareVersion()));
        }
    }

    @Test
    public void wrongPasswordGivesTheAuthenticationHint() {
        CliRun run = run("testConnection", "-password", "wrong");
        assertEquals(12, run.exitCode);
        assertTrue(run.output, run.output.contains("Authentication failure"));
    }

    @Test
    public void closedPortCannotBeReached() throws Exception {
        int port;
        // Binds a free loopback port and closes it again when the try block ends, so nothing
        // listens there when testConnection runs.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        CliRun run = run("testConnection", "-url", "http://localhost:" + port);
        assertEquals(12, run.exitCode);
        assertTrue(run.output, run.output.contains("Unable to connect"));
    }

    @Test
    public void untrustedCertificateIsRefusedUnlessTrustAllCertsIsSet() throws Exception {
        KeyPair keys = TestCerts.keyPair();
        // A self-signed non-CA certificate, valid from one day ago to 30 days ahead and without
        // AIA URLs, served by a TLS server that only completes handshakes.
        String url = "https://localhost:" + TestCerts.tlsServer(keys, TestCerts.cert("self.signed.test", keys, null, null, -1, 30, false, null));
        CliRun run = run("testConnection", "-url", url);
        assertEquals(12, run.exitCode);
        assertTrue(run.output, run.output.contains("Unable to establish SSL connection"));
        // With -trustAllCerts the SSL error goes away, but the run still fails with 12 because the
        // server only completes the handshake and sends no response.
        run = run("testConnection", "-url", url, "-trustAllCerts", "true");
        assertEquals(12, run.exitCode);
        assertFalse(run.output, run.output.contains("Unable to establish SSL connection"));
    }

    @Test
    public void missingUrlIsReported() throws Exception {
        // The config file is empty, so the user and password are given but no URL is.
        CliRun run = CliRun.licensed("testConnection", "-user", USER, "-password", PASSWORD,
            "-configFile", writeFile("empty.properties", "").getAbsolutePath());
        assertEquals(12, run.exitCode);
        // Lowercasing accepts the word url in any case.
        assertTrue(run.output, run.output.toLowerCase().contains("url"));
    }
}
