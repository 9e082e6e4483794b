/*
 * Exercises listCrypto and dpCertReport against certificates, keys and password aliases placed in
 * the device. seedDevice creates one key pair and stores a certificate, a PEM private key with its
 * CryptoKey, and a PasswordAlias in DOMAIN. putCert writes a certificate file together with the
 * CryptoCertificate object that names it. Some tests also start a local TLS server or an issuer
 * HTTP server through TestCerts and point the command at it. The later tests add further
 * certificates, some of them in domains they create first.
 */
package com.melvetia.dpbuddy.cryptoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;
import com.melvetia.secshared.cert.TestCerts;

import com.sun.net.httpserver.HttpServer;

import dpstandin.DeviceState;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class DPCertAndKeyScannerTest extends StandInTest {
    /**
     * A single key pair backs every certificate these tests create, whether leaf, TLS or issued;
     * it is set in seedDevice before any test runs.
     */
    private static KeyPair keys;

    @BeforeClass
    public static void seedDevice() throws Exception {
        keys = TestCerts.keyPair();
        // No issuer certificate or issuer keys are passed here, unlike the issued certificates
        // further down.
        putCert(DOMAIN, "web-cert", TestCerts.cert("web.dev.test", keys, null, null, -1, 200, false, null));
        state().putFile(DOMAIN, "cert:///web-key.pem", TestCerts.pem(keys.getPrivate()).getBytes(StandardCharsets.US_ASCII), 0);
        state().putObject(DOMAIN, "<CryptoKey name=\"web-key\"><Filename>cert:///web-key.pem</Filename></CryptoKey>");
        state().putObject(DOMAIN, "<PasswordAlias name=\"web-pwd\"><Password>secret</Password></PasswordAlias>");
    }

    private static void putCert(String domain, String name, X509Certificate cert) throws Exception {
        state().putFile(domain, "cert:///" + name + ".pem", TestCerts.pem(cert).getBytes(StandardCharsets.US_ASCII), 0);
        state().putObject(domain, "<CryptoCertificate name=\"" + name + "\"><Filename>cert:///" + name + ".pem</Filename></CryptoCertificate>");
    }

    @Test
    public void reportsCertificatesKeysAndAliases() throws Exception {
        File excel = new File(tmp.getRoot(), "reports/crypto.xlsx");
        // A TLS endpoint that presents a second certificate, tls.dev.test, so -endpoints has
        // something to report besides device objects.
        int port = TestCerts.tlsServer(keys, TestCerts.cert("tls.dev.test", keys, null, null, -1, 30, false, null));
        // -domains takes a regex, de.*, which matches dev; -excel with -reportOutput writes the
        // workbook to the given path, including its reports subdirectory.
        CliRun run = run("listCrypto", "-domains", "de.*", "-excel", "-reportOutput", excel.getPath(), "-usage", "-serialCol",
            "-endpoints", "localhost:" + port);
        assertEquals(run.toString(), 0, run.exitCode);
        // The output must name the device certificate, the endpoint certificate, the key and the
        // alias, and it must include the Password Alias section heading.
        for (String expected : new String[] {"web.dev.test", "tls.dev.test", "web-key", "web-pwd", "--- Password Alias ---"}) {
            assertTrue(run.output, run.output.contains(expected));
        }
        // Splitting on the endpoint's Subject CN field gives exactly two pieces only when the
        // field occurs once, so the endpoint is reported in a single row.
        assertEquals("one endpoint row", 2, run.output.split("\"Subject CN\":\"tls.dev.test\"").length);
        assertTrue(run.output, run.output.contains("\"Valid Until\":\""));
        assertTrue(excel.exists());
    }

    @Test
    public void failsOnAnExpiredCertificate() throws Exception {
        putCert(DOMAIN, "old-cert", TestCerts.cert("old.dev.test", keys, null, null, -30, -2, false, null));
        // The configuration file supplies the device URL, credentials and domain plus a 10-day
        // expiration warning, so the command is started with CliRun.licensed and -configFile
        // rather than through run().
        File conf = writeFile("checks.conf", "dp { url = \"" + url() + "\", username = " + USER + ", password = " + PASSWORD
            + ", domain = " + DOMAIN + " }\ncrypto.checks.expiration.warningDays = 10\n");
        CliRun run = CliRun.licensed("dpCertReport", "-runChecks", "-fail", "-configFile", conf.getAbsolutePath());
        // -fail turns found issues into exit code 12; exactly one issue is expected, and it names
        // the certificate whose validity offsets -30 and -2 both lie in the past.
        assertEquals(run.toString(), 12, run.exitCode);
        assertTrue(run.output, run.output.contains("Found 1 validation issue(s)"));
        assertTrue(run.output, run.output.contains("old.dev.test"));
    }

    @Test
    public void ocspRevokedCertificateIsAViolation() throws Exception {
        // A CA with its own key pair issues the leaf; the issuer server answers for that CA from
        // the revoked set, which is filled only after the leaf exists because its serial number is
        // known only then.
        KeyPair caKeys = TestCerts.keyPair();
        X509Certificate ca = TestCerts.cert("Dev CA", caKeys, null, null, -1, 400, true, null);
        Set<BigInteger> revoked = new HashSet<>();
        HttpServer server = TestCerts.issuerServer(ca, caKeys, revoked);
        X509Certificate leaf = TestCerts.cert("revoked.dev.test", keys, ca, caKeys, -1, 100, false, TestCerts.baseUrl(server));
        revoked.add(leaf.getSerialNumber());
        putCert(DOMAIN, "revoked-cert", leaf);
        File conf = writeFile("ocsp.conf", "dp { url = \"" + url() + "\", username = " + USER + ", password = " + PASSWORD
            + ", domain = " + DOMAIN + " }\ncrypto.checks.ocsp.enabled = true\n");
        CliRun run = CliRun.licensed("listCrypto", "-runChecks", "-fail", "-configFile", conf.getAbsolutePath());
        // Stopped once the command has returned, because only the run needs the server.
        server.stop(0);
        assertEquals(run.toString(), 12, run.exitCode);
        assertTrue(run.output, run.output.contains("Found 1 validation issue(s)"));
        // (?s) lets .* cross line breaks, so the object name and the Ocsp revoked text may sit on
        // different lines.
        assertTrue(run.output, run.output.matches("(?s).*revoked-cert .*Ocsp revoked.*"));
    }

    @Test
    public void issuerColumnsNameTheLinkedCa() throws Exception {
        // A Domain object in DeviceState.DEFAULT creates cadom before any certificates are placed
        // in it.
        state().putObject(DeviceState.DEFAULT, "Domain", "cadom");
        KeyPair caKeys = TestCerts.keyPair();
        X509Certificate ca = TestCerts.cert("Issuing CA", caKeys, null, null, -1, 400, true, null);
        putCert("cadom", "ca-cert", ca);
        putCert("cadom", "issued-cert", TestCerts.cert("issued.dev.test", keys, ca, caKeys, -1, 100, false, null));
        CliRun run = run("listCrypto", "-domains", "cadom", "-listIssuers");
        assertEquals(run.toString(), 0, run.exitCode);
        // The CA's row shows Is CA true earlier on the same line as its object name ([^\n]* keeps
        // the match to one line), and the issued certificate's Root column names the CA by its CN.
        assertTrue(run.output, run.output.matches("(?s).*\"Is CA\":\"true\"[^\n]*\"Object Name\":\"ca-cert\".*"));
        assertTrue(run.output, run.output.contains("\"Object Name\":\"issued-cert\",\"Root\":\"Issuing CA\""));

        // leafdom holds only the leaf, and listing both domains lets its Root column still resolve
        // to the CA stored in cadom.
        state().putObject(DeviceState.DEFAULT, "Domain", "leafdom");
        putCert("leafdom", "leaf-cert", TestCerts.cert("leaf.dev.test", keys, ca, caKeys, -1, 100, false, null));
        run = run("listCrypto", "-domains", "cadom,leafdom");
        assertTrue(run.output, run.output.contains("\"Object Name\":\"leaf-cert\",\"Root\":\"Issuing CA\""));
    }
}
