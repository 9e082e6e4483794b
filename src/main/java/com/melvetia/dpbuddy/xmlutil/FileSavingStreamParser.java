/*
 * Wraps a StAX2 stream reader so that the text of any element named file, matched
 * case-insensitively, is Base64-decoded and written out instead of returned, either to a given
 * stream or to a file created on the fly. Both next and getEventType update the file-element flag
 * from the current event before delegating. After the reader moves past a file start tag, getText
 * returns the placeholder Encoded Text and streams the real content out. When saving into a
 * directory, that element's name attribute supplies the target file name.
 */
package com.melvetia.dpbuddy.xmlutil;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.util.FilePathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.util.StreamReader2Delegate;

public class FileSavingStreamParser extends StreamReader2Delegate {

    private final Log logger = LogFactory.getLog(this.getClass());
    private OutputStream outputStream;
    private File fileOrDir;

    public FileSavingStreamParser(XMLStreamReader2 streamReader, OutputStream outputStream) {
        super(streamReader);
        this.outputStream = outputStream;
    }

    /**
     * No underlying reader is given here. One must be attached before any parsing call, because
     * every event query delegates to it.
     */
    public FileSavingStreamParser(OutputStream outputStream) {
        super(null);
        this.outputStream = outputStream;
    }

    /**
     * Used when the decoded content should go to a file. fileOrDir may name the file itself or a
     * directory in which the name is resolved.
     */
    public FileSavingStreamParser(File fileOrDir) {
        super(null);
        this.fileOrDir = fileOrDir;
    }

    private boolean isFileElement = false;
    private String fileNameFromAttr;

    public String getFileName() {
        return fileNameFromAttr;
    }

    public int getEventType() {
        checkIfFileElement();
        return super.getEventType();
    }

    private void checkIfFileElement() {
        if (super.getEventType() == XMLStreamConstants.START_ELEMENT && isFileElementName()) {
            isFileElement = true;
            // The flag stays set until the matching end tag is seen, so every text event in
            // between is treated as file content.
            fileNameFromAttr = getAttributeValue(null, "name");
        }
        else if (super.getEventType() == XMLStreamConstants.END_ELEMENT && isFileElementName()) {
            isFileElement = false;
        }
    }

    private boolean isFileElementName() {
        return "file".equalsIgnoreCase(getLocalName());
    }

    public int next() throws XMLStreamException {
        checkIfFileElement();
        return super.next();
    }

    public String getText() {
        String text;
        if (isFileElement) {
            text = "Encoded Text";
            saveEncodedText();
        }
        else {
            text = super.getText();
        }
        return text;
    }

    private void saveEncodedText() {
        if (fileOrDir != null) {
            try {
                File fileToSaveTo = prepareForSaving(fileOrDir);
                // A new stream is opened for every file-element text event and replaces any
                // previous one.
                outputStream = new FileOutputStream(fileToSaveTo);
                logger.debug("Downloading the file from the device and saving it to " + fileOrDir);
            } catch (FileNotFoundException e) {
                throw new DPBuddyException("Error creating file '%s' ", e, fileOrDir.getAbsolutePath());
            }
        }
        // Passing false puts the Commons Codec stream into decoding mode, so the Base64 characters
        // written in come out as raw bytes.
        Base64OutputStream base64os = new Base64OutputStream(outputStream, false);
        OutputStreamWriter osw = new OutputStreamWriter(base64os);
        try {
            getText(osw, false);
        } catch (IOException e) {
            throw new DPBuddyException(e);
        } catch (XMLStreamException e) {
            throw new DPBuddyException(e);
        } finally {
            try {
                // The writer is closed first so that its buffered characters reach the decoder
                // before the decoder finishes. Only a stream opened here is closed explicitly.
                osw.close();
                base64os.close();
                if (fileOrDir != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                throw new DPBuddyException(e);
            }
        }
    }

    private File prepareForSaving(File destinationFileOrDir) {
        File destinationFile = destinationFileOrDir;
        if (destinationFileOrDir.isDirectory()) {
            String sourceFileURL = fileNameFromAttr;
            if (sourceFileURL == null) {
                throw new DPBuddyException(
                        "You provided directory '%s' to save the file to but the file name was not provided on the response from the device",
                        destinationFileOrDir.toString());
            }
            String fileName = FilePathUtils.removePrefix(sourceFileURL);
            destinationFile = new File(destinationFileOrDir, fileName);
            boolean insideDir;
            try {
                // Example: with directory /out and a stripped name of ../etc/x, the path resolves
                // to /etc/x. That fails the check and raises an error instead of writing outside
                // /out.
                insideDir = isInsideDir(destinationFileOrDir, destinationFile);
            } catch (IOException e) {
                throw new DPBuddyException(e);
            }
            if (!insideDir) {
                throw new DPBuddyException(
                        "File name '%s' provided on the response from the device resolves to a location outside of directory '%s'",
                        sourceFileURL, destinationFileOrDir.toString());
            }
        }
        File dir = destinationFile.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        return destinationFile;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /outside from matching /out. A root path
        // that already ends in a separator is used as it is.
        String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(dirPrefix);
    }

}
