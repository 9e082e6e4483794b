package com.melvetia.dpbuddy.filemanagement;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateParser;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;

/**
 * Represents a file or directory entry returned by a fetch-file-info request
 * 
 * obj1  = [file|directory]
 *              @ name  = [ pname | pattern ]
 *              @ list  = boolean               (defined only for directories)
 *              @ probe = [ full | quick | off] 
 *              @ size  = integer               (defined for file objects only)
 * 
 * where pname is a path within a file store directory in the canonical URI format defined in "File name format"
 * 
 * A "file" element defines information about an object in the file store.
 * A "location" file type is returned for each requested directory and indicates the location (offset) of the first nested file object.
 * A "directory" file type is returned for each nested directory of a requested directory and indicates the location (offset) of the first nested file object.
 * Optional child elements:
 * 
 * md5       The MD5 digest of the file's content.
 * modified  The last-modified time for the file.
 */
public class DPFileOrDir
{
    private Log logger = LogFactory.getLog(getClass());

    public static final String DIR_ELEMENT_NAME  = "directory";
    public static final String LOCATION_ELEMENT_NAME = "location";
    public static final String FILE_ELEMENT_NAME  = "file";

    public static final String MODIFIED_ELEMENT_NAME = "modified";
    
    /**
     * raw XML element defining either a "location"/"directory"/"file" element returned from the DP via fetch-file-info
     */
    private Element fileOrDirElt;
    
    public DPFileOrDir(Element fileOrDirElt) {
        // Rejects anything other than file, directory or location before the element is stored.
        validateFileOrDir(fileOrDirElt);
        this.fileOrDirElt = fileOrDirElt;
    }
    
    public static boolean isValidFileDirElement(Element fileOrDirElt) {
        // Compares the element's name only; its namespace is not checked.
        String eltName = fileOrDirElt.getName();
        return (eltName.equals(FILE_ELEMENT_NAME) 
                || eltName.equals(DIR_ELEMENT_NAME)
                || eltName.equals(LOCATION_ELEMENT_NAME));
    }

    private void validateFileOrDir(Element fileOrDirElt) {
        if (!isValidFileDirElement(fileOrDirElt)) {
            throw new IllegalArgumentException("Element must be file, directory or location, you provided " + fileOrDirElt.getName());
        }
    }
    
    /**
     * Parser for the modified timestamp of a file
     * Example:
     *  <location list="true" probe="off" name="store:///">
     *   <modified>1983-09-07 00:00:00</modified>
     *  </location>
     */
    private static final DateParser DATE_PARSER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss"); 
    /**
     * Returns null when there is no modified child or its text does not parse; a parse failure is
     * logged, not thrown. The shared FastDateFormat instance can be used from several threads.
     */
    public Date getModifiedTimestamp() 
    {
        Date modifiedTimestamp = null;
        Element modifiedElt = fileOrDirElt.getChild(MODIFIED_ELEMENT_NAME);
        if (modifiedElt != null) {
            String dateStr = modifiedElt.getTextTrim();
            try {
                modifiedTimestamp = DATE_PARSER.parse(dateStr);
            } catch (ParseException e) {
                logger.warn(String.format("Unable to parse the timestamp %s of the file %s", dateStr, getPath()));
            }
        }
        return modifiedTimestamp;
    }

    /** 
     * Gets the full path to this file or directory, e.g.
     *  slm/sam/file1.xml
     */
    public String getPath() 
    {
        // A directory's name attribute is used as is, while a file's name is joined to its
        // parent's path.
        if (isDirectory()) {
            return getRawName();
        } else {
            // it's a file
            return getFilePath();  
        }
    }
    
    private String getFilePath() 
    {
        // file path includes the full path of the parent directory + file name
        String localName = getRawName();
        DPFileOrDir parentDir = getParentDir();
        Element containingDir = fileOrDirElt.getParentElement();
        if (containingDir == null) {
            throw new IllegalStateException(String.format("File '%s' is not nested inside directory", localName));
        }
        return parentDir.getPath() + "/" + localName;
    }
    
    /**
     * Get the parent directory of this file or null if it's a root directory
     */
    public DPFileOrDir getParentDir() 
    {
        Element parentDirElt = fileOrDirElt.getParentElement();
        DPFileOrDir parentDir = null;
        // A directory without a parent element is a root and yields null; a file without one is an
        // error.
        if ((parentDirElt == null) && !isDirectory()) {
            throw new IllegalStateException(String.format("File '%s' is not nested inside directory", getRawName()));
        }
        
        if (parentDirElt != null) {
            parentDir = new DPFileOrDir(parentDirElt);
        }
        return parentDir;
    }
    
    /**
     * Return all nested files, if this is a directory
     */
    public List<DPFileOrDir> listFiles() 
    {
        if (!isDirectory()) {
            throw new IllegalStateException(String.format("Attemt to get nested files from a non-directory '%s'", getRawName()));
        }
        
        List<DPFileOrDir> filesAndDirs = new ArrayList<DPFileOrDir>();
        // Only "file" children are collected; nested "directory" elements are skipped, so the
        // listing is not recursive.
        List<Element> fileElts = fileOrDirElt.getChildren(FILE_ELEMENT_NAME);
        for (Element fileElt: fileElts) {
            // ignore the directory entries within this directory
            DPFileOrDir file = new DPFileOrDir(fileElt);
            filesAndDirs.add(file);
        }
        return filesAndDirs;
    }
    
    /**
     * Whether this is a directory (its "list" attribute is "true") or not
     */
    public boolean isDirectory() {
        String dirAttrVal = fileOrDirElt.getAttributeValue("list");
        // Only the exact lowercase "true" counts; a "directory" element without list="true" is
        // handled as a file by getPath.
        return ((dirAttrVal != null) && dirAttrVal.equals("true"));
    }
    
    public boolean isFileSystemRoot() {
        // A root needs both the "location" element name and list="true".
        return isDirectory() && LOCATION_ELEMENT_NAME.equals(fileOrDirElt.getName());
    }
    
    public boolean isFile() {
        return FILE_ELEMENT_NAME.equals(fileOrDirElt.getName());
    }
    
    /**
     * Raw name as provided by DP, without the calculated path
     */
    private String getRawName() {
        return fileOrDirElt.getAttributeValue("name");
    }

    @Override
    public String toString() {
        return getPath();
    }
}
