/*
 * Wraps a file as an Input whose stream is opened at construction, so a missing or unreadable file
 * fails right away with DPBuddyException; getInputStream hands out that same held stream until
 * reopen replaces it or close shuts it.
 */
package com.melvetia.dpbuddy.inpututil;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class InputFileWrapper implements Input{
	
	private File file;
	private FileInputStream fileInputStream=null;
	

	public InputFileWrapper(File file) {
		this.file = file;
		fileInputStream= open(file);
	}
	
	/**
	 * Gives a fresh stream positioned at the start of the file, for callers that have already
	 * consumed the current one; the old stream is not closed here.
	 */
	public void reopen() {
		fileInputStream= open(file);
	}
	
	public InputFileWrapper (String filePath) {
		this(new File(filePath));	
	}

	public File getFile() {
		return file;
	}
	

	private FileInputStream open(File file) {
		FileInputStream fis ;
		try {
			fis = FileUtils.openInputStream(file);
		} catch (IOException e) {
			throw new DPBuddyException(e);
		}
		return fis;
	}
	
	public void close() {
		try {
			fileInputStream.close();
		} catch (IOException e) {

			throw new DPBuddyException (e);
		}
	}

	@Override
	public String getName() {
		// The name is the absolute path, not just the file name.
		return file.getAbsolutePath();
	}

	@Override
	public InputStream getInputStream() {
		return fileInputStream;
	}

}
