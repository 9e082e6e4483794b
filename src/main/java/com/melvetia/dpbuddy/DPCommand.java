package com.melvetia.dpbuddy;

/**
 * Commands are executed against a device and may generate responses
 * @param <E> type of the command's result
 */

public interface DPCommand<E> {
	
	public E execute(Device device);
}
