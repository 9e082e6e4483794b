package com.melvetia.dpbuddy.export;

import com.melvetia.dpbuddy.DeploymentPolicyRequest;
import com.melvetia.dpbuddy.ExportImportFileType;
import com.melvetia.util.FilePathUtils;

import org.jdom2.Element;

public class ExportBackupBase extends DeploymentPolicyRequest {

	private String toFile;
	/**
	 * ZIP stays in effect until setToFile or setFormat changes it.
	 */
	private ExportImportFileType format = ExportImportFileType.ZIP;
	private Element exportBackupElement;
	private boolean appendTimestamp = false;
	
	/**
	 * Base request for SOMA export and backup operations. The constructor creates the operation
	 * element in the DataPower management namespace and appends it to the request element, then
	 * sets its format attribute to ZIP. Later setters write attributes on that same element, and
	 * setToFile canonicalises the path and derives the format from the file.
	 */
	public ExportBackupBase(String somaOperation) {
		// Must run before setFormat, which writes to the element created here.
		createExportBackupElement(somaOperation);
		setFormat(format);
	}
	
	public void setToFile(String file) {
		toFile = FilePathUtils.toCanonicalPath(file);
		// Replaces any format set earlier, so a format set explicitly must be set after this call
		// to take effect.
		setFormat(ExportImportFileType.fromFile(toFile));
	}
	
	public void setPersisted(boolean persisted) {
		exportBackupElement.setAttribute("persisted", Boolean.toString(persisted));
	}
	
	public void setFormat(ExportImportFileType format) {
		this.format = format;
		exportBackupElement.setAttribute("format", format.toString());
	}
	
	public String getToFile() {
		// because you can timestamp backups we use this getter to convert to a unique file name
		String saveToFile = toFile;
		// The timestamped name is computed on each call rather than stored in toFile.
		if (appendTimestamp) {
			saveToFile = FilePathUtils.appendTimestamp(saveToFile);
		}
		return saveToFile;
	}

	
	public void setAppendTimestamp(boolean appendTimestamp) {
		this.appendTimestamp = appendTimestamp;
	}
	
	public ExportImportFileType getFormat() {
		return format;
	}
	
    private Element createExportBackupElement(String somaOperation) {
    	exportBackupElement = new Element(somaOperation, "http://www.datapower.com/schemas/management");
      	getRequestElement().addContent(exportBackupElement);
		return exportBackupElement;
	}
    
    public Element getOperationElement() {
        return exportBackupElement;
    }
}
