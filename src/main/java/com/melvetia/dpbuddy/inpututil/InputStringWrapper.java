/*
 * Keeps input content as an in-memory string, either passed in with a name or read whole from a
 * file, so getInputStream can build a new stream over it on each call. resolveVars rewrites that
 * string in place, so streams taken before it runs still see the unresolved text.
 */
package com.melvetia.dpbuddy.inpututil;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.filters.StringInputStream;

public class InputStringWrapper implements Input {
	
	private Log logger =LogFactory.getLog(getClass());
	
	private String content ;
	private String name;
	
	public InputStringWrapper (String s, String name) {
		this.content=s;
		this.name=name;
	}
	
	public InputStringWrapper(File file) {
		try (FileReader reader = new FileReader(file)) {
			content = IOUtils.toString(reader);
		} catch (FileNotFoundException e) {
			throw new DPBuddyException (e);
		} catch (IOException e) {
			throw new DPBuddyException (e);
		}
		// Only the file's base name is kept, not its directory.
		this.name=file.getName();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public InputStream getInputStream() {
		return new StringInputStream(content);
	}
	
	
	
	public void resolveVars( Project project) {
		content= project.replaceProperties(content);
		logger.debug(String.format("Content of '%s' after resolving properties:\n%s", 
				name, content));	
		
		// Leftover "${" means Ant had no value for some reference; for example "${host}" with host
		// undefined stays literal and triggers this error.
		if (content.contains("${"))
			throw new DPBuddyException ("'%s' contains an unresolved property. "
				+ "Please make sure that all properties are defined.",
				name);
	}


	

}
