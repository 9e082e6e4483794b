// Part of the DataPower XML management stand-in used by the tests: do-view-certificate-details,
// read from the file named by the stored CryptoCertificate object (PEM or DER, via java.security.cert).
package dpstandin;

import static dpstandin.DataPowerStandIn.textChild;

import dpstandin.DataPowerStandIn.Call;
import dpstandin.DataPowerStandIn.Fault;
import dpstandin.DeviceState.FileEntry;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Element;

final class CertHandler {
    private CertHandler() {
    }

    static void register(DataPowerStandIn dp) {
        dp.op("do-view-certificate-details", CertHandler::viewCertificateDetails);
    }

    private static void viewCertificateDetails(Call call) throws CertificateException {
        String name = DataPowerStandIn.childText(call.op, "certificate-object");
        Element certObj = call.state.object(call.domain, "CryptoCertificate", name);
        if (certObj == null) {
            throw new Fault("Certificate object '" + name + "' does not exist");
        }
        String path = DataPowerStandIn.childText(certObj, "Filename");
        FileEntry file = path == null ? null : call.state.file(call.domain, DeviceState.normalize(path));
        if (file == null) {
            throw new Fault("Certificate file '" + path + "' of '" + name + "' does not exist");
        }
        X509Certificate cert;
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(file.data));
        } catch (CertificateException e) {
            throw new Fault("Cannot read the certificate in '" + path + "': " + e.getMessage());
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only these fields are returned here; the device's certificate details also report
        // others, such as the version and the extensions.
        textChild(call.response, "CertificateObject", name);
        Element details = textChild(call.response, "CertificateDetails", null);
        textChild(details, "SerialNumber", cert.getSerialNumber().toString());
        textChild(details, "SignatureAlgorithm", cert.getSigAlgName());
        textChild(details, "Issuer", cert.getIssuerX500Principal().getName(X500Principal.RFC2253));
        textChild(details, "NotBefore", date.format(cert.getNotBefore()));
        textChild(details, "NotAfter", date.format(cert.getNotAfter()));
        textChild(details, "Subject", cert.getSubjectX500Principal().getName(X500Principal.RFC2253));
        textChild(details, "SubjectPublicKeyAlgorithm", cert.getPublicKey().getAlgorithm());
        textChild(details, "Base64", Base64.getEncoder().encodeToString(cert.getEncoded()));
    }
}
