/*
 * Builds a new Device from the given connection settings on every call, caching none.
 */
package com.melvetia.dpbuddy;

public class DeviceFactoryImpl implements DeviceFactory {

	public static DeviceFactoryImpl newInstance() {
		return new DeviceFactoryImpl();
	}
	
	@Override
	public Device getDevice(DPConnection connectionSettings) {
		return new Device(connectionSettings);
	}
}
