/*
 * Exception for invalid actions whose message is passed through String.format only when arguments
 * are given.
 */
package com.melvetia.dpbuddy.action;

import com.melvetia.dpbuddy.DPBuddyException;

public class InvalidActionException extends DPBuddyException {

	private static final long serialVersionUID = 1L;

	public InvalidActionException(String msg, Object... args) {
		super(makeMessage(msg, args));
	}

	public InvalidActionException(Throwable e) {
		super(e);
	}

	public InvalidActionException(String msg, Throwable e, Object... args) {
		super(makeMessage(msg, args), e);
	}

	private static String makeMessage(String message, Object... args) {
		// With no arguments the message is kept verbatim, so a literal "%" cannot break
		// formatting; "Bad %s" with "x" gives "Bad x".
		if (args.length == 0) {
			return message;
		} else {
			return String.format(message, args);
		}
	}
}
