/*
 * Shared string constants that the report classes mix in by implementing this interface: object
 * class names, the Filename child element read from exported configuration, and the column headers
 * of report rows.
 */
package com.melvetia.dpbuddy.cryptoreport;

public interface ReportConst {

    /**
     * CRYPTO_CERT_CLASS is compared case-insensitively with exported element names to decide
     * whether certificate details are fetched.
     */
    public static final String CRYPTO_CERT_CLASS = "CryptoCertificate";
    public static final String CRYPTO_KEY_CLASS = "CryptoKey";
    public static final String PASSWORD_ALIAS_CLASS = "PasswordAlias";
    public static final String USER_INFO_FIELD = "UserInfo";

    public static final String CERT_REPORT = "Certificate";
    public static final String FILE_NAME_ELT = "Filename";
    public static final String OBJECT_NAME = "Object Name";
    public static final String ENDPOINT_OR_DEVICE = "Location";
    public static final String DEVICE = "Device";
    public static final String DP_DOMAIN = "Domain";
    public static final String FILE_HD = "File";

    /**
     * These headers are used directly as cell names, except CHANGED_HEADER, whose name comes from
     * ReportCell.headerToName.
     */
    public static final String EXPIRATION_HEADER = "Exp in Days";
    public static final String CHANGED_HEADER = "Changed On";
    public static final String CHANGED_BY_HEADER = "Changed By";
    public static final String USAGE_HEADER = "Usage";
    public static final String TYPE_HEADER = "Type (Class)";
    public static final String NAME_HEADER = "Name";

}
