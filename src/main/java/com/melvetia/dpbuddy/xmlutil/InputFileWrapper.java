/*
 * Wraps a file as an Input whose name is its absolute path. The stream is opened once in the
 * constructor, and getInputStream returns that same instance on every call. It can therefore be
 * consumed only once, and the caller must call close when done.
 */
package com.melvetia.dpbuddy.xmlutil;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class InputFileWrapper implements Input {

    private File file;
    private FileInputStream fileInputStream = null;
    
    public InputFileWrapper(File file) {
        this.file = file;
        this.fileInputStream = open(file);
    }
    
    public InputFileWrapper(String filePath) {
        this(new File(filePath));
    }
    
    public File getFile() {
        return this.file;
    }

    private FileInputStream open(File file) {
        try {
            // Commons IO reports a missing or unreadable file as an IOException, which is rethrown
            // as a DPBuddyException when the wrapper is constructed.
            return FileUtils.openInputStream((file)); 
        } catch (IOException e) {
            throw new DPBuddyException(e);
        }
    }
    
    public void close() {
        try {
            fileInputStream.close();
        } catch (IOException e) {
            throw new DPBuddyException(e);
        }
    }
    
    @Override
    public String getName() {
        return file.getAbsolutePath();
    }

    @Override
    public InputStream getInputStream() {
        return fileInputStream;
    }

}
