/*
 * Runs the certificate-report Ant task for domain "dev" and checks that its output has a row for a
 * certificate the test puts on the device, as a PEM file plus a CryptoCertificate object naming
 * that file.
 */
package com.melvetia.dpbuddy.cert;

import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.secshared.cert.TestCerts;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.regex.Pattern;

import org.junit.Test;

public class CertReportAntTaskTest extends StandInTest {

    @Test
    public void reportsTheDeviceCertificatesInAnt() throws Exception {
        KeyPair keys = TestCerts.keyPair();
        state().putFile(DOMAIN, "cert:///ant.pem", TestCerts.pem(TestCerts.cert("ant.dev.test", keys, null, null, -1, 10, false, null))
            .getBytes(StandardCharsets.US_ASCII), 0);
        state().putObject(DOMAIN, "<CryptoCertificate name=\"ant-cert\"><Filename>cert:///ant.pem</Filename></CryptoCertificate>");
        String output = runInAnt("com.melvetia.dpbuddy.cert.CertReportAntTask", "<task domainPatterns='dev'/>");
        // One row: domain, certificate name, a date as four digits, two digits and two digits,
        // then "ant.dev.test" twice, with runs of spaces between the columns.
        assertTrue(output, Pattern.compile(" +dev +ant-cert +\\d{4}-\\d\\d-\\d\\d +ant.dev.test +ant.dev.test").matcher(output).find());
    }
}
