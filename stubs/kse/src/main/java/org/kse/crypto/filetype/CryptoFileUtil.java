// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.filetype;

import static org.kse.crypto.filetype.CryptoFileType.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CryptoFileUtil {
    private static final Pattern PEM_BEGIN = Pattern.compile("-----BEGIN ([A-Z0-9 #]+)-----");
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/=\\s]+");

    /** Never returns null: anything not recognised is UNKNOWN. */
    public static CryptoFileType detectFileType(File file) throws IOException {
        byte[] data;
        try (InputStream is = new FileInputStream(file)) {
            data = is.readAllBytes();
        }
        if (data.length >= 16) {
            ByteBuffer buf = ByteBuffer.wrap(data);
            int magic = buf.getInt(0);
            if (magic == 0xFEEDFEED) return JKS_KS;
            if (magic == 0xCECECECE) return JCEKS_KS;
            if (magic == 0x1EF1B5B0) { // MS PVK magic 0xB0B5F11E, little-endian; encrypted flag at offset 12
                return buf.order(ByteOrder.LITTLE_ENDIAN).getInt(12) == 0 ? UNENC_MS_PVK : ENC_MS_PVK;
            }
            if (magic == 1 || magic == 2) { // BKS/UBER: version, salt length, salt, iteration count, then data
                int saltLen = buf.getInt(4);
                if (saltLen > 0 && saltLen < 256 && data.length > 12 + saltLen) {
                    int firstEntryType = data[12 + saltLen]; // BKS stores entries in clear, UBER encrypts them
                    if (firstEntryType >= 0 && firstEntryType <= 4) return magic == 1 ? BKS_V1_KS : BKS_KS;
                    if (magic == 1) return UBER_KS;
                }
            }
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Matcher m = PEM_BEGIN.matcher(text);
        while (m.find()) {
            CryptoFileType type = pemType(m.group(1), text);
            if (type != UNKNOWN) return type;
        }
        if (BASE64.matcher(text).matches()) {
            try {
                data = Base64.getMimeDecoder().decode(text);
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
        return derType(data);
    }

    private static CryptoFileType pemType(String label, String text) {
        if (label.equals("ENCRYPTED PRIVATE KEY")) return ENC_PKCS8_PVK;
        if (label.equals("PRIVATE KEY")) return UNENC_PKCS8_PVK;
        if (label.endsWith(" PRIVATE KEY")) return text.contains("Proc-Type: 4,ENCRYPTED") ? ENC_OPENSSL_PVK : UNENC_OPENSSL_PVK;
        if ((label.contains("CERTIFICATE") && !label.contains("REQUEST")) || label.contains("PKCS7") || label.contains("PKCS #7")) {
            return CERT;
        }
        // A certificate request or CRL block gives UNKNOWN in this stub, whereas KeyStore Explorer
        // recognises CSR and CRL files as types of their own.
        return UNKNOWN;
    }

    private static CryptoFileType derType(byte[] data) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data));
            ASN1Encodable first = seq.getObjectAt(0);
            if (isCert(seq) || PKCSObjectIdentifiers.signedData.equals(first)) return CERT;
            if (first instanceof ASN1Integer && seq.getObjectAt(1) instanceof ASN1Sequence) {
                if (((ASN1Integer) first).hasValue(3)) return PKCS12_KS;
                if (seq.size() >= 3 && seq.getObjectAt(2) instanceof ASN1OctetString) return UNENC_PKCS8_PVK;
            }
            boolean pkiPath = true;
            for (ASN1Encodable el : seq) pkiPath &= el instanceof ASN1Sequence && isCert((ASN1Sequence) el);
            if (pkiPath) return CERT;
            if (seq.size() == 2 && first instanceof ASN1Sequence) {
                return seq.getObjectAt(1) instanceof ASN1OctetString ? ENC_PKCS8_PVK : BCFKS_KS;
            }
        } catch (IOException | RuntimeException e) {
            // not DER, or not a structure we know
        }
        return UNKNOWN;
    }

    private static boolean isCert(ASN1Sequence seq) {
        return seq.size() == 3 && seq.getObjectAt(0) instanceof ASN1Sequence && seq.getObjectAt(2) instanceof ASN1BitString;
    }
}
