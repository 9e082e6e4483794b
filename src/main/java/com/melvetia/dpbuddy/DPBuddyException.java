package com.melvetia.dpbuddy;

/**
 * The unchecked failure of a DPBuddy command. A rollback flag tells the task whether the
 * checkpoint should be restored.
 */
public class DPBuddyException extends RuntimeException {
	private boolean isRollback = false;

	private static final long serialVersionUID = 1L;
	public DPBuddyException(String msg, Object... args) {
		super(makeMessage(msg, args));
	}
	public DPBuddyException(Throwable e) {
		super(e);
	}
	public DPBuddyException(String msg, Throwable e, Object... args) {
		super(makeMessage(msg, args), e);
	}

	public boolean isRollback() {
		return isRollback;
	}
	public void setRollback(boolean isRollback) {
		this.isRollback = isRollback;
	}
	/**
	 * Without args the message is returned verbatim, so a lone '%' is kept.
	 */
	private static String makeMessage(String message, Object... args) {
		if (args.length == 0) {
			return message;
		}
		return String.format(message, args);
	}
}
