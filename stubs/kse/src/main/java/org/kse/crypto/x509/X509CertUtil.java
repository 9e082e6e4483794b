// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.x509;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kse.crypto.CryptoException;

public class X509CertUtil {
    private static final Pattern PEM_BLOCK =
            Pattern.compile("-----BEGIN ([A-Z0-9 #]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

    /**
     * Reads every certificate from PEM (certificate or PKCS#7 blocks), bare base64, DER, PKCS#7 or
     * PkiPath, all with the JDK "X.509" factory. No certificates give an empty array.
     */
    public static X509Certificate[] loadCertificates(byte[] data) throws CryptoException {
        String text = new String(data, StandardCharsets.ISO_8859_1).trim();
        try {
            List<byte[]> ders = new ArrayList<>();
            Matcher m = PEM_BLOCK.matcher(text);
            while (m.find()) {
                String label = m.group(1);
                if ((label.contains("CERTIFICATE") && !label.contains("REQUEST")) || label.contains("PKCS7") || label.contains("PKCS #7")) {
                    ders.add(Base64.getMimeDecoder().decode(m.group(2)));
                }
            }
            if (ders.isEmpty() && !text.isEmpty() && !text.contains("-----BEGIN ")) {
                ders.add(data[0] == 0x30 ? data : Base64.getMimeDecoder().decode(text));
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            List<X509Certificate> certs = new ArrayList<>();
            for (byte[] der : ders) {
                Collection<? extends Certificate> read;
                try {
                    read = factory.generateCertificates(new ByteArrayInputStream(der));
                } catch (CertificateException e) {
                    read = factory.generateCertPath(new ByteArrayInputStream(der), "PkiPath").getCertificates();
                }
                for (Certificate cert : read) certs.add((X509Certificate) cert);
            }
            return certs.toArray(new X509Certificate[0]);
        } catch (CertificateException | IllegalArgumentException e) {
            throw new CryptoException("Could not read certificates", e);
        }
    }

    /** PEM with 64-column base64 lines and a trailing newline. */
    public static String getCertEncodedX509Pem(X509Certificate cert) throws CryptoException {
        try {
            String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded());
            return "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
        } catch (CertificateEncodingException e) {
            throw new CryptoException("Could not encode the certificate", e);
        }
    }
}
