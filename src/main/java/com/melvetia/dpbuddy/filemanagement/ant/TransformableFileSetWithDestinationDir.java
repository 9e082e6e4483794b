/*
 * Adds a destination directory to a transformable file set; setToDir and setPrefix both write the
 * same value.
 */
package com.melvetia.dpbuddy.filemanagement.ant;

public class TransformableFileSetWithDestinationDir extends TransformableFileSet {
	private String toDir;
	
	public String getToDir() {
		return toDir;
	}

	public void setToDir(String toDir) {
		this.toDir = toDir;
	}

	public void setPrefix(String toDir) {
		this.toDir = toDir;
	}
}
