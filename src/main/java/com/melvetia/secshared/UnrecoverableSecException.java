/*
 * Unchecked exception with optional printf-style message formatting and a rollback flag, false by
 * default, that callers may set.
 */
package com.melvetia.secshared;

public class UnrecoverableSecException extends RuntimeException {
	private boolean isRollback = false;
	
	private static final long serialVersionUID = 1L;
	public UnrecoverableSecException(String msg, Object... args) {
		super(makeMessage(msg, args));
	}
	public UnrecoverableSecException(Throwable e) {
		super(e);
	}
	public UnrecoverableSecException(String msg, Throwable e, Object... args) {
		super(makeMessage(msg, args), e);
	}
	
	public boolean isRollback() {
		return isRollback;
	}
	public void setRollback(boolean isRollback) {
		this.isRollback = isRollback;
	}
	/**
	 * With no args the message is returned as is, so a literal % in it is kept rather than parsed
	 * as a format specifier.
	 */
	private static String makeMessage(String message, Object... args) {
		if (args.length == 0) {
			return message;
		}
		return String.format(message, args);
	}
	
}
