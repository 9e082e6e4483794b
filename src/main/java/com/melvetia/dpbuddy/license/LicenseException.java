package com.melvetia.dpbuddy.license;

import com.melvetia.dpbuddy.DPBuddyException;

/**
 * Represents a DataPowerBuddy license validation exception.
 */
public class LicenseException extends DPBuddyException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a LicenseException.
	 * @param msg message.
	 * @param args message arguments.
	 */
	public LicenseException(String msg, Object... args) {
		super(msg, args);
	}

	/**
	 * Creates a LicenseException with the cause.
	 * @param msg message
	 * @param e cause exception.
	 * @param args message arguments.
	 */
	public LicenseException(String msg, Throwable e, Object... args) {
		// A Throwable second argument selects this overload, so it becomes the cause rather than a
		// format argument.
		super(msg, e, args);
	}

}
