/*
 * Checks that deployCrypto, given a PKCS12 keystore, places the certificate and private key in the
 * device as PEM files and creates the objects that use them. The single test builds a one-entry
 * keystore, runs the command, and then reads the files and object XML back from state().
 */
package com.melvetia.dpbuddy.deploycrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;
import com.melvetia.secshared.cert.TestCerts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class DeployCryptoTaskTest extends StandInTest {

    @Test
    public void deploysAKeyPairFromAKeystore() throws Exception {
        KeyPair keys = TestCerts.keyPair();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The entry alias is web, and the deployed names derive from it: web for the certificate
        // and identification credentials, web_key for the key, and web_key-pwd for the key's
        // password alias.
        ks.setKeyEntry("web", keys.getPrivate(), "ks-pass".toCharArray(),
            new X509Certificate[] {TestCerts.cert("deploy.dev.test", keys, null, null, -1, 100, false, null)});
        File file = new File(tmp.getRoot(), "web.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, "ks-pass".toCharArray());
        }
        // The web* pattern supplies the keystore password, and -ignoreExpiration appears as
        // IgnoreExpiration on in the certificate object.
        CliRun run = run("deployCrypto", "-file", file.getPath(), "-passwords", "web*:ks-pass", "-ignoreExpiration");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(new String(state().file(DOMAIN, "cert:///web.pem"), StandardCharsets.US_ASCII).contains("BEGIN CERTIFICATE"));
        assertTrue(new String(state().file(DOMAIN, "cert:///web_key.pem"), StandardCharsets.US_ASCII).contains("PRIVATE KEY"));
        assertTrue(state().objectXml(DOMAIN, "CryptoCertificate", "web").contains("<Filename>cert:/web.pem</Filename>"));
        assertTrue(state().objectXml(DOMAIN, "CryptoCertificate", "web").contains("<IgnoreExpiration>on</IgnoreExpiration>"));
        assertTrue(state().objectXml(DOMAIN, "CryptoKey", "web_key").contains("<Alias class=\"PasswordAlias\">web_key-pwd</Alias>"));
        // The keystore password ends up in the PasswordAlias that the CryptoKey names through its
        // Alias element.
        assertTrue(state().objectXml(DOMAIN, "PasswordAlias", "web_key-pwd").contains("ks-pass"));
        String identCred = state().objectXml(DOMAIN, "CryptoIdentCred", "web");
        assertTrue(identCred, identCred.contains(">web_key</Key>") && identCred.contains(">web</Certificate>"));
        // A JSON change record for the key is written under local:/changes.
        assertTrue(state().files(DOMAIN).contains("local:/changes/CryptoKey-web_key.json"));
    }
}
