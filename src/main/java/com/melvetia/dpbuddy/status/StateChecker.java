/*
 * Polls a device until a set of objects all reach a target operational state, or fails once a
 * timeout has passed. The single-object entry point wraps its object in a set and hands it to the
 * set-based loop. Each round, the loop asks checkObjectState for the objects that are still
 * outstanding and replaces its working set with that result, so only laggards are fetched again.
 * Objects reported as deleted or disabled drop out rather than holding the wait open. Every fetch
 * goes through the device given at construction.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;

import java.util.HashSet;
import java.util.Set;

/**
 * State checking and polling logic.
 */
public class StateChecker {
	/**
	 * Pause in milliseconds between polling rounds.
	 */
	private int pollStateInterval = 1500;
	/**
	 * Extra milliseconds added to the caller's timeout before giving up; e.g. a 10000 ms timeout
	 * fails only after more than 13000 ms have elapsed.
	 */
	private int fudgeTimeout = 3000;
	
	/** Device need to fetch current state responses. */
	private Device device;
	
	public StateChecker (Device device) {
		this.device = device;
	}
	
	public void pollStateUntilTimeout (DPObject dpObject, 
			OperationalState targetOpState, int timeoutInMilis) {
		ObjectStatus obj = new ObjectStatus(dpObject);
		Set<ObjectStatus> objs = new HashSet<ObjectStatus>();
		objs.add(obj);
		pollStateUntilTimeout(objs, targetOpState, timeoutInMilis);
	}
	public void pollStateUntilTimeout (Set<ObjectStatus> objectsToCheck, 
			OperationalState targetOpState, int timeoutInMilis) {
		long startPollingTime = System.currentTimeMillis();
		long currentTime = startPollingTime;
		int realTimeout = timeoutInMilis + fudgeTimeout;
		while (true) {
			// The working set shrinks to the statuses still short of the target state; an empty
			// set means every object has arrived.
			objectsToCheck = checkObjectState(objectsToCheck, targetOpState);
			if (objectsToCheck.size() == 0) {
				return;
			}
			currentTime = System.currentTimeMillis();
			// Checked after a fetch, so every call polls at least once. The message shows only the
			// caller's timeout in whole seconds: 2500 ms prints as 2 even though the wait ran past
			// 5500 ms.
			if (currentTime > (startPollingTime + realTimeout)) {
				throw new DPBuddyException("We expected all objects to be in the %s state. " +
						"However, the following objects are still not in this state " +
						"after waiting for the specified timeout (%d seconds): %s", 
						targetOpState, (timeoutInMilis / 1000), ObjectStatus.objectStatusListToString(objectsToCheck));
			}
			try {
				Thread.sleep(pollStateInterval);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before turning the interruption into a
				// DPBuddyException, so code further up still sees that the thread was interrupted.
				Thread.currentThread().interrupt();
				throw new DPBuddyException("Interrupted while waiting for objects to reach the %s state", targetOpState);
			}
		}
	}
	/**
	 * Returns the fetched statuses that are neither in the target state, deleted nor disabled. A
	 * set of ObjectStatus can be passed in because ObjectStatus is a DPObject subtype.
	 */
	private Set<ObjectStatus> checkObjectState (Iterable<? extends DPObject> objectsToCheck,
	                                            OperationalState targetOpState) {
        Set<ObjectStatus> objectsInStatus = new HashSet<ObjectStatus>();
        Set<ObjectStatus> statuses = device.fetchExistingObjects(objectsToCheck);
        for (ObjectStatus status : statuses) {
            if (!status.isInState(targetOpState) && !status.isDeleted() && status.isEnabled()) {
                objectsInStatus.add(status);
            }
        }
        return objectsInStatus;
	}
}
