package com.melvetia.dpbuddy;

/**
 * The device could not be reached. Deliberately not a DPBuddyException, so callers can tell a
 * connection failure from a failed request.
 */
public class DPConnectionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DPConnectionException(String msg, Throwable e, Object... args) {
		super(args.length == 0 ? msg : String.format(msg, args), e);
	}
}
