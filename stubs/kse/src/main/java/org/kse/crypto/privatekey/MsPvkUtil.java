// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.privatekey;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.kse.crypto.CryptoException;
import org.kse.crypto.Password;

/**
 * Microsoft PVK private keys (RSA or DSA). The key blob after its 8-byte header is encrypted with
 * RC4, keyed by SHA-1(salt + password): 128-bit ("strong") or 40-bit ("weak").
 */
public class MsPvkUtil {
    private static final int PVK_MAGIC = 0xB0B5F11E;
    private static final int RSA2 = 0x32415352;
    private static final int DSS2 = 0x32535344;

    public static PrivateKey load(byte[] data) throws CryptoException {
        return loadEncrypted(data, null);
    }

    public static PrivateKey loadEncrypted(byte[] data, Password password) throws CryptoException {
        try {
            ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if (buf.getInt(0) != PVK_MAGIC) throw new CryptoException("Not an MS PVK file");
            boolean encrypted = buf.getInt(12) != 0;
            int saltLen = buf.getInt(16);
            int keyLen = buf.getInt(20);
            if (saltLen < 0 || keyLen < 12 || 24L + saltLen + keyLen > data.length) throw new CryptoException("Corrupt PVK file");
            byte[] salt = Arrays.copyOfRange(data, 24, 24 + saltLen);
            byte[] blob = Arrays.copyOfRange(data, 24 + saltLen, 24 + saltLen + keyLen);
            // An unencrypted file yields its key here even when a password is given; in KeyStore
            // Explorer, loadEncrypted rejects an unencrypted key with
            // PrivateKeyUnencryptedException.
            if (!encrypted) return toKey(blob);
            // An encrypted file read without a password fails here with a plain CryptoException,
            // where KeyStore Explorer throws its PrivateKeyEncryptedException subclass.
            if (password == null) throw new CryptoException("The PVK private key is encrypted");

            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(salt);
            byte[] hash = sha1.digest(new String(password.toCharArray()).getBytes(StandardCharsets.UTF_8));
            for (int rc4KeyLen : new int[] {16, 5}) {
                Cipher rc4 = Cipher.getInstance("ARCFOUR");
                rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(Arrays.copyOf(hash, rc4KeyLen), 16), "ARCFOUR"));
                byte[] clear = blob.clone();
                rc4.doFinal(blob, 8, blob.length - 8, clear, 8);
                int magic = ByteBuffer.wrap(clear).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
                if (magic == RSA2 || magic == DSS2) return toKey(clear);
            }
            throw new CryptoException("Could not decrypt the PVK private key (wrong password?)");
        } catch (GeneralSecurityException | BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new CryptoException("Could not read the PVK private key", e);
        }
    }

    private static PrivateKey toKey(byte[] blob) throws CryptoException, GeneralSecurityException {
        ByteBuffer buf = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(8); // BLOBHEADER
        int magic = buf.getInt();
        int bitLen = buf.getInt();
        int len = (bitLen + 7) / 8;
        if (magic == RSA2) {
            BigInteger e = BigInteger.valueOf(buf.getInt() & 0xFFFFFFFFL);
            int half = (bitLen + 15) / 16;
            BigInteger n = le(buf, len), p = le(buf, half), q = le(buf, half), dp = le(buf, half), dq = le(buf, half),
                    qInv = le(buf, half), d = le(buf, len);
            return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, qInv));
        }
        if (magic == DSS2) {
            BigInteger p = le(buf, len), q = le(buf, 20), g = le(buf, len), x = le(buf, 20);
            return KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(x, p, q, g));
        }
        throw new CryptoException("Unsupported PVK key type");
    }

    /** Reads a little-endian unsigned integer of len bytes. */
    private static BigInteger le(ByteBuffer buf, int len) {
        byte[] bytes = new byte[len];
        buf.get(bytes);
        for (int i = 0; i < len / 2; i++) {
            byte b = bytes[i];
            bytes[i] = bytes[len - 1 - i];
            bytes[len - 1 - i] = b;
        }
        return new BigInteger(1, bytes);
    }
}
