package com.melvetia.dpbuddy.inpututil;

import java.io.InputStream;

/**
 * Content plus a name that identifies it. The implementations differ in whether getInputStream can
 * be read more than once.
 */
public interface Input {
	
	public static final String NA_NAME = "n/a.xml";
	/**
	 * Return the name of this input.
	 * Name is typically will be the name of the file 
	 * from which input was derived. 
	 *  
	 */
	public String getName();
	
	/**
	 * Returns input stream containing the content of this 
	 * input.
	 */
	public InputStream getInputStream();
	

}
