/*
 * Defines how a Device is obtained from given connection settings.
 */
package com.melvetia.dpbuddy;

public interface DeviceFactory {
	
	public Device getDevice(DPConnection connSettings);

}
