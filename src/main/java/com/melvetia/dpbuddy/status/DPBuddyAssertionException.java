/*
 * A DPBuddyException subtype for failed assertions, whose one constructor passes the message and
 * its arguments unchanged to the parent.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPBuddyException;

/**
 * Thrown when an assertion fails
 *
 */
public class DPBuddyAssertionException extends DPBuddyException {
	private static final long serialVersionUID = 803577658405357364L;

	public DPBuddyAssertionException(String msg, Object... args) {
		super(msg, args);
	}

}
