/*
 * A DPBuddyException subtype whose constructor forwards the message and arguments unchanged, so
 * callers can catch this case on its own.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPBuddyException;

public class ObjectNotFoundException extends DPBuddyException {
	private static final long serialVersionUID = 1L;
	
	public ObjectNotFoundException(String msg, Object...args) {
		super(msg, args);
	}
}
