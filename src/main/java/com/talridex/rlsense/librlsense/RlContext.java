/*
 * Loads the two native libraries, starts the native layer and owns the USB manager that lists
 * attached devices and tracks attach and detach events. getDeviceList filters the attached USB
 * devices by vendor and product id pairs into sensor entries and wraps them all in one RlDevice
 * that shares this context's USB manager. Listener registration is passed straight to that same
 * manager. destroy releases the manager before shutting down the native layer, and the other
 * methods here go through that manager, so destroy has to be the last call.
 */
package com.talridex.rlsense.librlsense;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.talridex.rlsense.librlsense.RlTypes.*;

import java.util.ArrayList;
import java.util.List;

public class RlContext {

	private Context mContext = null;
	private RlUsbManager mUsbManager = null;

	private int COLOR_VID_444C = 0x444c;
	private int COLOR_PID_5232 = 0x5232;
	private int DEPTH_VID_2DBB = 0x2DBB;
	private int DEPTH_PID_0300 = 0x0300;
	private int COLOR_VID_2DBB = 0x2DBB;
	private int COLOR_PID_0202 = 0x0202;

	public RlContext(Context context) {

		// Both libraries must be loaded before RlNativeMethods.initialize runs, because every
		// method it declares is native.
		System.loadLibrary("rlsdk_jni");
		System.loadLibrary("rlsense");
		mContext = context;
		mUsbManager = new RlUsbManager(context);
		RlNativeMethods.initialize();
	}

	public int destroy() {
		if (mUsbManager != null) {
			mUsbManager.destroy();
			mUsbManager = null;
		}
		return RlNativeMethods.destroy();
	}

	public ArrayList<RlDevice> getDeviceList() {
		List<UsbDevice> sensorList = mUsbManager.getUsbDeviceList();

		ArrayList<RlSensorInfo> sensorInfoList = new ArrayList<RlSensorInfo>();
		RlSensorInfo colorSensorInfo = null;
		RlSensorInfo depthSensorInfo = null;

		ArrayList<RlDevice> deviceList = new ArrayList<>();
		// Only matched devices advance the index, so each sensor's index equals its position in
		// sensorInfoList; for example, attached devices [color, unknown, 3D] give indexes 0 and 1.
		int index = 0;
		// Collect the known sensors by USB vendor/product id
        for (int i = 0; i < sensorList.size() ; ++i){
            // Two different id pairs both produce a color sensor, so a device list can hold more
            // than one color entry.
            if(sensorList.get(i).getVendorId() == COLOR_VID_444C && sensorList.get(i).getProductId() == COLOR_PID_5232){
                sensorInfoList.add(new RlSensorInfo(sensorList.get(i), RlSensorType.RL_SENSOR_COLOR, index++));
            } else if(sensorList.get(i).getVendorId() == DEPTH_VID_2DBB && sensorList.get(i).getProductId() == DEPTH_PID_0300){
                sensorInfoList.add(new RlSensorInfo(sensorList.get(i), RlSensorType.RL_SENSOR_3D, index++));
            } else if(sensorList.get(i).getVendorId() == COLOR_VID_2DBB &&
                    sensorList.get(i).getProductId() == COLOR_PID_0202) {
                sensorInfoList.add(new RlSensorInfo(sensorList.get(i), RlSensorType.RL_SENSOR_COLOR, index++));
            }

            if(colorSensorInfo != null && depthSensorInfo != null){
                break;
            }
        }
        // A single device is always built and returned, even when nothing matched; in that case
        // its sensor list is empty.
        RlDeviceInfo deviceInfo = new RlDeviceInfo(RlDriverType.RL_DRIVER_TYPE_100, sensorInfoList.size(), sensorInfoList);

        RlDevice device = new RlDevice(mUsbManager, deviceInfo);

        deviceList.add(device);

		return deviceList;
	}

	public int registerDeviceStateListener(RlUsbManager.RlDeviceStateChangeListener listener) {
		return mUsbManager.registerDeviceChangeListener(listener);
	}

	public int unregisterDeviceStateListener(RlUsbManager.RlDeviceStateChangeListener listener) {
		return mUsbManager.unregisterDeviceChangeListener(listener);
	}

	public int setConfigDataPath(String strPath) {
		return -1;
	}
}
