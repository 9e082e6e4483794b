/*
 * Wraps a device response document and extracts the single file entry it carries, decoding the
 * entry's text into a string or XML input. Every accessor goes through getFileElement, which
 * rejects more than one entry. getRequiredFileElement turns a missing entry into an exception,
 * while isSuccess reports it as false.
 */
package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.BaseResponse;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.util.EncoderUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.io.output.WriterOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

public class FileResponse extends BaseResponse {
	private final Log logger = LogFactory.getLog(getClass());
	
	public FileResponse(Document doc) {
		super(doc);
	}

	/**
	 * Validates that the response contains some file info; throws exception if
	 * it does not.
	 * 
	 * @throws DPBuddyException
	 */
	public void validate() {
		getRequiredFileElement();
	}
	
	public String getFileContentAsString() {
    	StringBuilderWriter stringWriter = new StringBuilderWriter();
    	// Decoded bytes are turned back into characters with the platform default charset.
    	WriterOutputStream wos = new WriterOutputStream(stringWriter, Charset.defaultCharset());
		Element sourceFileElement = getRequiredFileElement();
		try {
			EncoderUtils.decode(sourceFileElement.getText(),  wos);
			// Closing the stream flushes any bytes still buffered into the builder; reading the
			// builder before this could miss the tail of the content.
			wos.close();
		} catch (IOException e) {
			throw new DPBuddyException("Error reading file content from DataPower response", e);
		}
		return stringWriter.getBuilder().toString();
	}

	public XMLInput getFileAsXML() {
		return new XMLInput(getFileContentAsString());
	}

	public boolean isSuccess() {
		return getFileElement() != null;
	}

	private Element getRequiredFileElement() {
		Element fileElement = getFileElement();
		if (fileElement == null)
			throw new DPBuddyException("The requested file was not found on the device");
		return fileElement;
	}

	private Element getFileElement() {
		List<Element> files = getResponseElements("dp:file");
		// More than one entry is an error rather than silently taking the first, and the whole
		// response XML is included in the message.
		if (files.size() > 1)
			throw new DPBuddyException("Detected multiple file entries in the response. This is not allowed by the schema. XML of the response:\n" + this);

		// Zero entries gives null, which isSuccess reports as false and getRequiredFileElement
		// turns into a not-found exception.
		return files.size() == 0 ? null : files.get(0);
	}
}
