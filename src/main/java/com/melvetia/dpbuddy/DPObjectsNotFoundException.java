package com.melvetia.dpbuddy;

/**
 * Thrown when the objects asked for do not exist on the device.
 */
public class DPObjectsNotFoundException extends DPBuddyException {
	private static final long serialVersionUID = 1L;

	public DPObjectsNotFoundException(String msg, Object... args) {
		super(msg, args);
	}
}
