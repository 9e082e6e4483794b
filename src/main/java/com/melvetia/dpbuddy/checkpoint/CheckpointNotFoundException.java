/*
 * Signals a missing checkpoint, passing a format message and its arguments to the parent
 * exception.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.DPBuddyException;

public class CheckpointNotFoundException extends DPBuddyException 
{
	private static final long serialVersionUID = -906195268629554093L;

	public CheckpointNotFoundException(String message, Object... args)
	{
		super(message, args);
	}

}
