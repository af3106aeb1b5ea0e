/*
 * Keeps the native device handle it was constructed with, for offline update requests.
 */
package com.talridex.rlsense.librlsense;

public class RlDeviceUpdate {
	
	private long mDeviceHandle = 0;
	
	public RlDeviceUpdate(long deviceHandle) {
		mDeviceHandle = deviceHandle;
	}

	public int startOfflineUpdata() {
		
		return -1;
	}

}
