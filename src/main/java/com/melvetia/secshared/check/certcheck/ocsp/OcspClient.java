/*
 * Finds a certificate's revocation status over OCSP. validate finds the issuer, builds a request
 * that names the certificate by the issuer's hashes and its serial, posts the DER bytes over HTTP
 * and parses the reply. isSignedForIssuer then proves who signed the reply, and only after that
 * does validate read the entry for the certificate's serial. The signature is accepted when it
 * verifies with the issuer's own key. It is also accepted from a delegated responder certificate
 * embedded in the reply, if that certificate carries the OCSP signing usage, is valid now and was
 * signed by the issuer. A missing issuer is returned as an OcspStatus and not thrown.
 */
package com.melvetia.secshared.check.certcheck.ocsp;

import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.cert.AIAUtils;
import com.melvetia.secshared.cert.Cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Asks an OCSP responder for the revocation status of a certificate. Every failure is thrown as
 * UnrecoverableSecException.
 */
public class OcspClient {
    /**
     * A per-instance logger named after the runtime class.
     */
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * The issuer is the linked issuer cert, else the one downloaded from the AIA CA Issuers URL.
     * The request goes to ocspUrlOrNull, or to the cert's own OCSP URL when it is null.
     */
    public OcspStatus validate(Cert cert, String ocspUrlOrNull) {
        Cert issuer = cert.issuerCert();
        if (issuer == null) {
            issuer = AIAUtils.obtainIssuerFromAIA(cert);
        }
        if (issuer == null) {
            // Without the issuer, neither the CertificateID, which hashes the issuer's name and
            // key, nor the signature check can be made, so the check stops here before any network
            // call.
            return new OcspStatus().isIssuerAvailable(false);
        }
        // If both URLs are null, new URL(null) in post throws MalformedURLException, an
        // IOException, which the catch below turns into UnrecoverableSecException.
        String url = ocspUrlOrNull != null ? ocspUrlOrNull : cert.ocspUrl();
        try {
            // The responder matches the request on SHA-1 hashes of the issuer's name and public
            // key plus the serial, so the issuer here must be the CA that signed the certificate.
            CertificateID certId = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer.x509()), cert.serial());
            OCSPReq request = new OCSPReqBuilder().addRequest(certId).build();
            logger.debug(String.format("Sending OCSP request for the certificate '%s' to %s", cert.cnWithSerial(), url));

            // The raw reply is parsed as DER, and malformed bytes raise an IOException that is
            // handled below.
            OCSPResp response = new OCSPResp(post(url, request.getEncoded()));
            // A non-successful status, such as tryLater, carries no signed body, so it is rejected
            // before the body is decoded, with the numeric code in the message.
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new UnrecoverableSecException("OCSP responder returned the error status %d", response.getStatus());
            }
            BasicOCSPResp basicResponse = (BasicOCSPResp) response.getResponseObject();
            // The signature is checked before any status is read, so a GOOD answer from an
            // unverified signer is never returned.
            if (!isSignedForIssuer(basicResponse, issuer)) {
                throw new UnrecoverableSecException("OCSP response signature could not be verified");
            }
            for (SingleResp singleResp : basicResponse.getResponses()) {
                // A reply may hold entries for several certificates, and only the entry whose
                // serial matches is used.
                if (!singleResp.getCertID().getSerialNumber().equals(cert.serial())) continue;
                CertificateStatus certStatus = singleResp.getCertStatus();
                // Bouncy Castle represents GOOD as null, so this is a null comparison.
                if (certStatus == CertificateStatus.GOOD) {
                    return new OcspStatus().ocspResponse(basicResponse);
                }
                if (certStatus instanceof RevokedStatus) {
                    return new OcspStatus().ocspResponse(basicResponse).revokedStatus((RevokedStatus) certStatus);
                }
                // Any other status, such as unknown, ends the check at once instead of trying
                // later entries.
                throw new UnrecoverableSecException("OCSP responder does not know the certificate");
            }
            // Reached when no entry matches, including when the reply has no entries.
            throw new UnrecoverableSecException("OCSP response has no status for the certificate");
        } catch (IOException | OCSPException | OperatorCreationException | CertificateEncodingException e) {
            // toString keeps the exception class in the message, for example
            // "java.net.ConnectException: Connection refused".
            throw new UnrecoverableSecException(e.toString(), e);
        }
    }

    private boolean isSignedForIssuer(BasicOCSPResp resp, Cert issuer) throws OperatorCreationException {
        ContentVerifierProvider issuerVerifier = new JcaContentVerifierProviderBuilder().build(issuer.x509().getPublicKey());
        try {
            // A signature mismatch returns false. OCSPException comes only when the check itself
            // cannot be run; it is logged, and the delegated responders are tried next.
            if (resp.isSignatureValid(issuerVerifier)) return true;
        } catch (OCSPException e) {
            logger.debug("OCSP response is not signed by the issuer: " + e);
        }
        for (X509CertificateHolder responder : resp.getCerts()) {
            try {
                // fromExtensions gives null when there is no extended key usage, and the null test
                // below handles that.
                ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
                // The checks run in order and stop at the first that fails. Validity is checked
                // against the current time, and the responder's key is used for the reply only
                // after the issuer's signature on the responder certificate has been confirmed.
                if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning) && responder.isValidOn(new Date())
                        && responder.isSignatureValid(issuerVerifier)
                        && resp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responder))) {
                    return true;
                }
            } catch (CertException | CertificateException | OCSPException e) {
                logger.debug("OCSP responder certificate rejected: " + e);
            }
        }
        return false;
    }

    private byte[] post(String url, byte[] request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        // Without this, getOutputStream throws ProtocolException.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/ocsp-request");
        conn.setRequestProperty("Accept", "application/ocsp-response");
        // Closing the stream completes the request body, and the reply is read only after that.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(request);
        }
        // For an HTTP error status, getInputStream throws IOException, so an error page is never
        // parsed as an OCSP reply.
        try (InputStream is = conn.getInputStream()) {
            return IOUtils.toByteArray(is);
        }
    }
}
