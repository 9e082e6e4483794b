package com.melvetia.eventmodel;

/**
 * An unchecked failure while building or sending an event.
 */
public class EventException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EventException(Throwable e) {
		super(e);
	}
}
