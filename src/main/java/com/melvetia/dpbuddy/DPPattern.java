/*
 * Holds a regular expression set from a string attribute, and turns a missing or malformed pattern
 * into an Ant build failure.
 */
package com.melvetia.dpbuddy;

import com.melvetia.util.StringPatternUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.tools.ant.BuildException;

public class DPPattern {
	private Pattern pattern;

	/**
	 * Throws until setPattern has stored a compiled pattern, so toString fails the same way.
	 */
	public Pattern getPattern(){
		if (pattern == null){
			throw new BuildException("You must provide 'pattern' attribute");
		}
		return pattern;
	}
	
	@Override
	public String toString() {		
		return getPattern().toString();
	}
	
	public void setPattern(String pattern){
		try {
			this.pattern = StringPatternUtils.compileRegexp(pattern);
		} catch (PatternSyntaxException e) {
			throw new BuildException(e);
		}
	}
}
