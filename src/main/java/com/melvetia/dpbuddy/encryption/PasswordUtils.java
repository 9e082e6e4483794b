/*
 * Static password helpers. One masks a value whose attribute or element name starts or ends with
 * "password", ignoring case. The other builds a CryptoPasswordHolder from a name/value list
 * string, passing each non-blank value through DecryptionUtils.decryptIfEncrypted.
 */
package com.melvetia.dpbuddy.encryption;

import com.melvetia.secshared.filescanner.CryptoPasswordHolder;
import com.melvetia.util.DecryptionUtils;
import com.melvetia.util.NameValueListParser;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PasswordUtils {
	
	/**
	 * Returns the fixed "****" in place of the value when the name counts as a password. For
	 * example, "dbPassword" and "passwordFile" are masked, but "passwd" is not.
	 */
	public static String maskIfNeeded(String attrEltName, String val) {
		String possiblyMaskedVal = val;
		if (isPassword(attrEltName)) {
			possiblyMaskedVal = "****";
		}
		return possiblyMaskedVal;
	}
	
	public static boolean isPassword(String attrEltName) {
		return (StringUtils.startsWithIgnoreCase(attrEltName, "password") || StringUtils.endsWithIgnoreCase(attrEltName,
		        "password"));
	}

	public static CryptoPasswordHolder fromPasswordStrLst(String strList) {
	    CryptoPasswordHolder passwordHolder = new CryptoPasswordHolder();
	    List<Pair<String, String>> pairs = NameValueListParser.parse(strList, null);
	    for (Pair<String, String> pair : pairs) {
	        String decrypted = pair.getRight();
	        // Blank or null values skip decryption and are added to the holder unchanged.
	        if (StringUtils.isNotBlank(decrypted)) {
	            decrypted = DecryptionUtils.decryptIfEncrypted(decrypted);
	        }
	        passwordHolder.add(pair.getLeft(), decrypted);
            
        }
        return passwordHolder;
	}

}
