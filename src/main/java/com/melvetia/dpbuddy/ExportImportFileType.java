/*
 * Maps export/import file names and format strings to the ZIP or XML format, ignoring case.
 * fromFile takes the extension, treats "xcfg" as XML and delegates to fromString, rewording any
 * failure so it names the file; defaultToZip appends ".zip" to names that have no extension.
 */
package com.melvetia.dpbuddy;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public enum ExportImportFileType {
    ZIP, XML;

    /**
     * Uppercases the input and matches it against the constant names, so "zip" gives ZIP. Null
     * yields null, while any other unmatched value, an empty string included, throws.
     */
    public static ExportImportFileType fromString(String formatString) {
        if (formatString == null) {
            return null;
        }
        formatString = formatString.toUpperCase();
        for (ExportImportFileType formatInstnance : ExportImportFileType.values()) {
            if (formatString.equals(formatInstnance.toString())) {
                return formatInstnance;
            }
        }
        throw new DPBuddyException("You must provide ZIP or XML values for the file type. You provided: " + formatString);
    }

    public static ExportImportFileType fromFile(String file) {
        String ext = FilenameUtils.getExtension(file);
        if (ext == null) {
            throw new DPBuddyException("You must specify file extension for the file " + file);
        }

        // lets be a bit lenient here: exported xml files can have "xcfg" extension
        if (isXmlExtensionString(ext)) {
            ext = XML.toString();
        }
        // A name without an extension gives an empty extension, which fromString rejects. The
        // exception is rethrown with the file name, so "config" fails here.
        try {
            ExportImportFileType format = fromString(ext);
            return format;
        }
        catch (DPBuddyException e) {
            throw new DPBuddyException("You must provide a file name with 'zip', 'xml' or 'xcfg' extensions. You provided: " + file);
        }
    }

    public static ExportImportFileType fromFile(File file) {
        return fromFile(file.getAbsolutePath());
    }

    public static boolean isZipExtension(File file) {
        return isExtension(file, ZIP);
    }

    // both "xml" and "xcfg" extensions denote XML files
    private static boolean isXmlExtensionString(String ext) {
        return StringUtils.equalsIgnoreCase(ext, XML.toString()) || StringUtils.equalsIgnoreCase(ext, "xcfg");
    }

    private static boolean isExtension(File file, ExportImportFileType fileType) {
        String ext = FilenameUtils.getExtension(file.getAbsolutePath());
        return ext == null ? false : fileType.toString().equalsIgnoreCase(ext);
    }

    public static String defaultToZip(String fileName) {
        String fileNameWithExt = fileName;
        String ext = FilenameUtils.getExtension(fileName);
        // Only a blank extension triggers the default: "backup" becomes "backup.zip", while
        // "backup.xml" is returned unchanged.
        if (StringUtils.isBlank(ext)) {
            fileNameWithExt = fileName + ".zip";
        }
        return fileNameWithExt;
    }
}
