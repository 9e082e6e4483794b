/*
 * Classifies crypto file types as encrypted or as keystores.
 */
package com.melvetia.secshared;

import org.apache.commons.lang3.StringUtils;
import org.kse.crypto.filetype.CryptoFileType;

public class CryptoTypeUtils {
	
	/**
	 * Types whose name contains unenc in any case, and UNKNOWN, count as unencrypted; all others
	 * count as encrypted. fileType must be non-null because toString is called first.
	 */
	public static boolean isEncrypted(CryptoFileType fileType) {
		String fileTypeS = fileType.toString();
		if (StringUtils.containsIgnoreCase(fileTypeS, "unenc") ||
			  fileType == CryptoFileType.UNKNOWN) {
			return false;
		}
		return true;
	}

	public static boolean isKeyStore(CryptoFileType fileType) {
		boolean isKeyStore = false;
		
		switch (fileType) {
		  case JCEKS_KS:
		  case JKS_KS:
		  case PKCS12_KS:
		  case BKS_KS:
		  case BKS_V1_KS:
		  case BCFKS_KS:
		  case UBER_KS:
		  	isKeyStore = true;
		  	break;
			default: isKeyStore = false;
		}
		return isKeyStore;
	}

}
