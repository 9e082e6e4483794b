package com.melvetia.dpbuddy.audit;

import com.google.gson.JsonObject;
import com.melvetia.util.JsonGsonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom2.Element;

/**
 * Class that represents a file that should be captured as an audit event.
 * Encapsulates information about the local file (including last modified date)
 * and the path in the DP where it was saved.
 *
 */
public class AuditEventFile {
    
    private Date lastModified;
    private File localFile;
    private String path;

    /**
     * Reads the modification time once. File.lastModified returns 0 for a missing file, which
     * becomes the epoch.
     */
    public AuditEventFile(File localFile) {
        this.localFile = localFile;
        lastModified = new Date(localFile.lastModified());
    }
    
    /**
     * Constructor that creates an AuditEventFile from a path only.
     * This is used when only the DP file path is known.
     * @param path
     */
    public AuditEventFile(String path) {
        // lastModified stays null, but toXML and toJson read it only when localFile is set.
        this.path = path;
    }
    
    public AuditEventFile(File localFile, String path) {
        this(localFile);
        this.path = path;
    }

    public Element toXML() {
        Element elt = new Element("file");
        if (localFile != null) {
            elt.setAttribute("localPath", localFile.getAbsolutePath());
            String timestampString = new SimpleDateFormat(AuditEvent.TIMESTAMP_FORMAT).format(lastModified);
            elt.setAttribute("lastModified", timestampString);
        }
        if (path != null) {
            elt.setAttribute("path", path);
        }
        return elt;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (localFile != null) {
            json.addProperty("local_path", localFile.getAbsolutePath());
            json.addProperty("last_modified", JsonGsonUtils.dateToIsoStr(lastModified));
        }
        if (path != null) {
            json.addProperty("path", path);
        }
        json.addProperty("name", getFileName());
        return json;
    }

    /**
     * Prefers the local file name and otherwise uses the last segment of the DP path. One of the
     * two must be set, because new File(null) throws.
     */
    public String getFileName() {
        String fileName = null;
        if (localFile != null) {
            fileName = localFile.getName();
        } else {
            fileName = new File(path).getName();
        }
        return fileName;
    }

}
