package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.xmlutil.FileSavingStreamParser;
import com.melvetia.util.FilePathUtils;

import java.io.File;
import java.io.IOException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Download a file from the DataPower.
 * 
 * If no toFile is provided, the file contents are returned as part of the response.
 */
@Accessors(fluent=true) @FieldDefaults(level = AccessLevel.PRIVATE) @Getter @Setter
public class DownloadFileCommand extends BaseRequest implements DPCommand<FileResponse>
{
    private Log logger = LogFactory.getLog(getClass());

    private String dpFileName = null;
    private File toFile;
    private Element getFileElement;
    private boolean isQuiet = false;

    /**
     * The get-file element must exist before setFromFile, which sets its name attribute.
     */
    public DownloadFileCommand() {
        // by default, return the file contents as part of the DP response
        // if setToFile is called, download the file to the specified file name instead
        createGetFileElement();
    }

    /**
     * Canonicalizes the path string; Lombok's fluent toFile(File) setter stores a File without
     * this step.
     */
    public void setToFile(String file) {
        this.toFile = new File(FilePathUtils.toCanonicalPath(file));
    }

    public void setFromFile(String dpFileName) {
        // The prefixed path is what validate checks and what gets logged and sent.
        this.dpFileName = Device.prependDefaultFileStore(dpFileName);
        getFileElement.setAttribute("name", this.dpFileName);
    }

    private void createGetFileElement() {
        getFileElement = new Element("get-file", "http://www.datapower.com/schemas/management");
        getRequestElement().addContent(getFileElement);
    }

    private void validate() {
        if (dpFileName == null) {
            throw new DPBuddyException("'fromFile' is required");
        }
    }

    @Override
    public FileResponse execute(Device device) {
        validate();
        Document responseDoc;

        if (toFile != null) {
            logger.info(String.format("Downloading '%s' to '%s'", dpFileName, toFile.getAbsolutePath()));

            // The parser writes the file content to toFile instead of keeping it in the response
            // document.
            FileSavingStreamParser parser = new FileSavingStreamParser(toFile);
            responseDoc = device.executeRequest(parser, this);
            // A response without the file means the device has no such file; nothing is saved.
            new FileResponse(responseDoc).validate();

            // make sure the file exists even if nothing was written to it
            if (!toFile.exists()) {
                try {
                    FileUtils.touch(toFile);
                }
                catch (IOException e) {
                    throw new DPBuddyException(e);
                }
            }
        } else {
            // isQuiet affects only this branch; downloading to a file always logs its message.
            if (!isQuiet) {
                logger.info(String.format("Downloading '%s' ...", dpFileName));
            }
            responseDoc = device.executeRequest(this);
        }
        FileResponse response = new FileResponse(responseDoc);
        return response;
    }    

}
