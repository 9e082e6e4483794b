package com.melvetia;

/**
 * An unchecked failure that the caller cannot recover from.
 */
public class UnrecoverableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnrecoverableException(String msg, Object... args) {
		super(args.length == 0 ? msg : String.format(msg, args));
	}
	public UnrecoverableException(Throwable e) {
		super(e);
	}
}
