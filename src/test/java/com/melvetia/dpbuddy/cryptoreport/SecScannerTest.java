/*
 * Checks listCerts and listKeys against local files and a TLS endpoint. makeFiles runs once for
 * the class and builds a directory holding a PEM certificate, a PKCS12 keystore and a
 * password-encrypted PEM private key. In the keystore, one entry chains a server certificate to a
 * CA. The tests then scan that directory with different include and password options and read the
 * text output.
 */
package com.melvetia.dpbuddy.cryptoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;
import com.melvetia.secshared.cert.TestCerts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecScannerTest extends StandInTest {
    private static KeyPair keys;
    /**
     * This is the directory writeFile created for files/web.pem, and the keystore and key file are
     * written into the same directory.
     */
    private static File dir;

    @BeforeClass
    public static void makeFiles() throws Exception {
        keys = TestCerts.keyPair();
        KeyPair caKeys = TestCerts.keyPair();
        X509Certificate ca = TestCerts.cert("Files CA", caKeys, null, null, -1, 400, true, null);
        X509Certificate server = TestCerts.cert("store.files.test", keys, ca, caKeys, -1, 100, false, null);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Entry server holds the private key, protected by ks-pass, with the chain ordered as the
        // server certificate and then the CA.
        ks.setKeyEntry("server", keys.getPrivate(), "ks-pass".toCharArray(), new X509Certificate[] {server, ca});
        dir = writeFile("files/web.pem", TestCerts.pem(TestCerts.cert("pem.files.test", keys, null, null, -1, 50, false, null)))
            .getParentFile();
        try (OutputStream out = new FileOutputStream(new File(dir, "server.p12"))) {
            ks.store(out, "ks-pass".toCharArray());
        }
        // The key is encrypted with key-pass, which -passwords has to supply for web.key.
        writeFile("files/web.key", TestCerts.encryptedPem(keys.getPrivate(), "key-pass"));
    }

    @Test
    public void listsCertificatesInFilesAndAtAnEndpoint() throws Exception {
        // -passwords maps file or entry patterns to passwords: *.p12 opens the keystore, server
        // opens its key entry, and web.key decrypts the PEM key.
        CliRun run = run("listCerts", "-dir", dir.getPath(), "-passwords", "*.p12:ks-pass,server:ks-pass,web.key:key-pass",
            "-excel", "-toDir", new File(tmp.getRoot(), "out").getPath());
        assertEquals(run.toString(), 0, run.exitCode);
        // The counts come to two certificates (the PEM file and the keystore entry), two keys (the
        // keystore entry and web.key) and three files.
        assertTrue(run.output, run.output.contains("Found 2 cert(s) and 2 key(s) in 3 matching file(s)"));
        for (String expected : new String[] {"store.files.test", "pem.files.test", "server.p12", "Files CA"}) {
            assertTrue(run.output, run.output.contains(expected));
        }
        assertTrue(new File(tmp.getRoot(), "out/certificates.xlsx").exists());

        int port = TestCerts.tlsServer(keys, TestCerts.cert("tls.files.test", keys, null, null, -1, 30, false, null));
        run = run("listKeys", "-hostPort", "localhost:" + port);
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(run.output, run.output.contains("https://localhost:" + port));
        assertTrue(run.output, run.output.contains("tls.files.test"));
    }

    @Test
    public void includeCAListsTheChainCertificates() {
        String[] args = {"listCerts", "-dir", dir.getPath(), "-includes", "*.p12", "-passwords", "*.p12:ks-pass,server:ks-pass"};
        CliRun run = run(args);
        assertEquals(run.toString(), 0, run.exitCode);
        // Without -includeCA the CA in the chain gets no row of its own under the server entry;
        // with the flag, both chain certificates are listed next to the entry name.
        assertFalse(run.output, run.output.contains("server Files CA"));
        run = run(ArrayUtils.addAll(args, "-includeCA"));
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(run.output, run.output.contains("server Files CA"));
        assertTrue(run.output, run.output.contains("server store.files.test"));
    }

    @Test
    public void wrongKeystorePasswordIsReported() {
        // A wrong keystore password gives exit code 12, and the output names the file that could
        // not be opened.
        CliRun run = run("listCerts", "-dir", dir.getPath(), "-includes", "*.p12", "-passwords", "*.p12:wrong");
        assertEquals(run.toString(), 12, run.exitCode);
        assertTrue(run.output, run.output.contains("server.p12"));
    }
}
