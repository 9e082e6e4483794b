/*
 * Builds RSA key pairs and X.509 certificates with BouncyCastle, writes them as PEM, and starts
 * localhost servers that tests point certificates and clients at. For a chain with AIA, create the
 * issuer certificate first, start issuerServer with it, and pass baseUrl of that server as aiaBase
 * when creating the leaf, so the leaf's OCSP and issuer URLs reach the paths the server answers.
 * tlsServer presents a given chain on a free loopback port.
 */
package com.melvetia.secshared.cert;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test helper: small certificates and keys made with BouncyCastle, and the localhost servers they point to. */
public final class TestCerts {
    /**
     * One day in milliseconds, as a long so that the day arithmetic in cert is done in long.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Seeded with the current time so that serials differ between runs; incrementAndGet gives each
     * certificate in a run a new serial, even across threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private TestCerts() {
    }

    public static KeyPair keyPair() throws Exception {
        // 2048-bit RSA keys, matching the SHA256withRSA signatures used below.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for cn valid from..to days from now, signed by the issuer (self-signed when null); aiaBase adds OCSP and CA Issuers URLs. */
    public static X509Certificate cert(String cn, KeyPair subject, X509Certificate issuer, KeyPair issuerKeys,
            int fromDays, int toDays, boolean ca, String aiaBase) throws Exception {
        long now = System.currentTimeMillis();
        X500Name subjectName = new X500Name("CN=" + cn + ",O=Test");
        // With no issuer, the issuer name equals the subject name, which makes the certificate
        // self-signed.
        X500Name issuerName = issuer == null ? subjectName : new JcaX509CertificateHolder(issuer).getSubject();
        // fromDays * DAY is computed in long; for example, fromDays -1 and toDays 30 give validity
        // from one day ago to 30 days ahead.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
            new Date(now + fromDays * DAY), new Date(now + toDays * DAY), subjectName, subject.getPublic());
        // Basic constraints are marked critical, and ca decides whether the certificate may sign
        // others.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (aiaBase != null) {
            // The URLs are aiaBase plus /ocsp and /issuer.cer, the two paths that issuerServer
            // serves.
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
                new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, aiaBase + "/ocsp")),
                new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, aiaBase + "/issuer.cer"))}));
        }
        // A self-signed certificate is signed with the subject's own key; otherwise issuerKeys is
        // used, so it must be given whenever issuer is.
        PrivateKey signer = (issuer == null ? subject : issuerKeys).getPrivate();
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    public static String pem(Object... objects) throws IOException {
        StringWriter out = new StringWriter();
        // The writer is closed before toString reads the result, which flushes all objects into
        // out in the order given.
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            for (Object object : objects) {
                writer.writeObject(object);
            }
        }
        return out.toString();
    }

    /** PKCS#8 "ENCRYPTED PRIVATE KEY" PEM. */
    public static String encryptedPem(PrivateKey key, String password) throws Exception {
        // Encrypts the PKCS#8 key with AES-128-CBC under the password, using the BouncyCastle
        // provider.
        return pem(new JcaPKCS8Generator(key, new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_128_CBC).setProvider(new BouncyCastleProvider())
            .setPassword(password.toCharArray()).build()).generate());
    }

    /** A TLS server on localhost presenting the chain; returns its port. */
    public static int tlsServer(KeyPair keys, X509Certificate... chain) throws Exception {
        // An empty in-memory PKCS12 store holds the key and chain; the same password has to be
        // used for setKeyEntry and kmf.init, or the key cannot be read.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port on the loopback address, with a backlog of 5.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Accepts clients one at a time, completes the handshake and closes the socket; an
        // IOException only ends that client, and the loop goes on.
        Thread thread = new Thread(() -> {
            while (true) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (IOException e) {
                    // next client
                }
            }
        });
        // As a daemon thread it does not keep the JVM alive, since the loop itself never ends.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** An HTTP server on localhost serving the issuer at /issuer.cer and OCSP answers at /ocsp (revoked serials as revoked). */
    public static HttpServer issuerServer(X509Certificate issuer, KeyPair issuerKeys, Set<BigInteger> revoked) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/issuer.cer", exchange -> {
            byte[] body;
            try {
                // getEncoded throws a checked encoding exception, which is wrapped because the
                // handler may only throw IOException.
                body = issuer.getEncoded();
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/pkix-cert");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/ocsp", exchange -> {
            byte[] body;
            try {
                // The request body is the DER-encoded OCSP request.
                OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
                BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new JcaX509CertificateHolder(issuer).getSubject()));
                for (Req req : request.getRequestList()) {
                    // A serial found in revoked is reported as revoked as of now; every other
                    // serial is reported as good.
                    builder.addResponse(req.getCertID(), revoked.contains(req.getCertID().getSerialNumber())
                        ? new RevokedStatus(new Date(), 1) : CertificateStatus.GOOD);
                }
                // The basic response is signed with the issuer's key, carries no certificate
                // chain, and is wrapped in a SUCCESSFUL OCSP response.
                body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate()), null, new Date())).getEncoded();
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Gives the form expected by cert's aiaBase, without a trailing slash.
     */
    public static String baseUrl(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }
}
