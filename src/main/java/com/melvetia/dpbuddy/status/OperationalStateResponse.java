package com.melvetia.dpbuddy.status;

import java.util.Set;

/**
 * Result of an operational-state check. Disabled and deleted objects appear in neither set, and
 * the sets are stored as passed, not copied.
 */
public class OperationalStateResponse {

	private OperationalState opState;
	private Set<ObjectStatus> objectsInState;
	private Set<ObjectStatus> objectsNotInState;
	
	public OperationalStateResponse(OperationalState opState, Set<ObjectStatus> objectsInState, Set<ObjectStatus> objectsNotInState) {
		this.opState = opState;
		this.objectsInState = objectsInState;
		this.objectsNotInState = objectsNotInState;
	}
	
	/**
	 * @return verified operational state
	 */
	public OperationalState getOpState() {
		return opState;
	}
	
	/**
	 * @return all of the objects that are in assertion state
	 */
	public Set<ObjectStatus> getObjectsInState() {
		return objectsInState;
	}
	
	/**
	 * @return all of the objects that are not in assertion state
	 */
	public Set<ObjectStatus> getObjectsNotInState() {
		return objectsNotInState;
	}
}
