package com.melvetia.dpbuddy.dpimport;

import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jdom2.Element;

/**
 * Object encapsulating a file that was imported.
 *
 */
public class ImportedFile {
    private String path;
    private String result;
    private String reason;

    public enum Status {
        IGNORED, OK, FAILURE
    };

    ImportedFile(Element fileResultElement) {
        // Both name and result must be present; reason is never read from the element.
        this.path = JDomUtils.getRequiredAttributeValue(fileResultElement,"name");
        this.result = JDomUtils.getRequiredAttributeValue(fileResultElement,"result");
    }

    /**
     * Determine if the file is in a desired state.
     * @param status is the target state of the file to check.
     * @return true if the file is in a desired target state.
     */
    public boolean isInStatus(Status status) {
        switch (status) {
        case IGNORED:
            return isIgnored();
        case OK:
            return isOK();
        case FAILURE:
            return isFailure();
        default:
            throw new IllegalArgumentException("Enum " + status + " is not accounted for");
        }
    }

    /**
     * Any result other than exactly "OK" or "ignored" counts as a failure. The match is
     * case-sensitive, unlike in ImportedObject.
     */
    public boolean isFailure() {
        return !isOK()  &&  (! isIgnored());
    }

    public boolean isOK() {
        return result.equals("OK");
    }

    public boolean isIgnored() {
        return result.equals("ignored");
    }

    public String getPath() {
        return path;
    }

    /**
     * Normalizes to forward slashes and joins with newlines, with no trailing newline;
     * ["a\\b.xsl", "c.xsl"] gives "a/b.xsl\nc.xsl". An empty list gives "".
     */
    public static String fileListToString(List<ImportedFile> files) {
        StringBuilder buf = new StringBuilder();
        for (ImportedFile file : files) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            buf.append(FilenameUtils.normalize(file.getPath(), true));
        }
        return buf.toString();
    }
}
