package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPBuddyException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Represents the operational state of objects.
 */
@AllArgsConstructor(access=AccessLevel.PACKAGE)
@Getter
public enum OperationalState {
	
	/** Up (Actually, operational). */
	UP("up"),
	/** Down (Actually, non-operational). */
	DOWN("down"),
	;

	/** The string representation of the enum. */
	private final String opStateString;

	
	/**
	 * Converts a string state to an enum.  This is case insensitive.  "up" becomes UP.
	 * @param opStateString The opstate string
	 * @return The enum
	 */
	public static OperationalState fromString(String opStateString) {
		// Null passes through as null instead of failing.
		if (opStateString == null) { return null; }
		
		// Input is upper-cased and compared with the constant names, so "Down" becomes DOWN.
		opStateString = opStateString.toUpperCase();
		for(OperationalState opStateInstance : values()) {
			if (opStateString.equals(opStateInstance.toString())) {
				return opStateInstance;
			}
		}
		// Any value other than up or down fails; the message shows the upper-cased input.
		throw new DPBuddyException("You must provide UP or DOWN values for the OpState. You provided: " 
				+ opStateString);
	}
	
}
