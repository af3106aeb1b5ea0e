/*
 * Represents one multi-sensor device: it obtains USB permission for its color and 3D sensors,
 * opens and closes the device through native code, and gives access to properties, version info
 * and a stream capture object. When permission is granted, the callbacks store each sensor's file
 * descriptor in the RlDeviceInfo that open later passes to native code. Calls that take a handle
 * use mDevHandle, while open and the property calls pass this object itself to native code.
 * mIsOpened controls whether close and getStreamCapture do any work.
 */
package com.talridex.rlsense.librlsense;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.talridex.rlsense.librlsense.RlTypes.*;

public class RlDevice {

	private boolean mIsOpened = false;
	private RlUsbManager mUsbHelper = null;
	/**
	 * Native handle used by close, stream capture, version, update and face-area calls; it starts
	 * at 0 and no method here writes to it.
	 */
	private long mDevHandle = 0;
	private RlDeviceInfo mDeviceInfo = null;
	private RlStreamCapture mStreamCapture = null;
	/**
	 * Positions of the chosen color and 3D sensors in the device's sensor list. The permission
	 * requests set them, and their callbacks use them to write the granted file descriptor into
	 * the correct entry.
	 */
	private int mColorSensorIndex = 0;
	private int mDepthSensorIndex = 0;
    private RlSensorInfo colorSensorInfo = null;
    private RlSensorInfo depthSensorInfo = null;
	private RlSensorPermissionListener mRlSensorPermissionListener = null;
	private RlDevice() {
		
	}

	public RlDevice(RlUsbManager usbHelper, RlDeviceInfo deviceInfo) {
		mUsbHelper = usbHelper;
		mDeviceInfo = deviceInfo;
	}
	
	/**
	 * Returns 0 without calling native code when the device is already open or has no device info,
	 * so repeated calls do no harm. Otherwise the native result alone decides mIsOpened.
	 */
	public int open() {
		if(mIsOpened || mDeviceInfo == null) {
			return 0;
		}
		int ret = RlNativeMethods.openDevice(mDeviceInfo, this); 
		if(ret == 0) {
			mIsOpened = true;
		} else {
			mIsOpened = false;
		}
		
		return ret;
	}

	public interface RlSensorPermissionListener {

		public void onRlSensorPermissionGranted(RlPermissionType permissionType);

		public void onRlSensorPermissionDenied(RlPermissionType permissionType);
	}

	/**
	 * Scans every sensor and keeps the last color and the last 3D entry found, then chains the
	 * requests: the 3D sensor is asked for only after the color sensor is granted. The listener
	 * gets a single granted call once both succeed, and a denied call if either is refused. If no
	 * color sensor exists, nothing is requested and the listener is never called.
	 */
	private void requestAllPermission(final RlSensorPermissionListener rlSensorPermissionListener) {

		for (int i = 0; i < mDeviceInfo.getSensorList().size(); ++i) {

			if (mDeviceInfo.getSensorList().get(i).getSensorType() == RlSensorType.RL_SENSOR_COLOR) {

				colorSensorInfo = mDeviceInfo.getSensorList().get(i);
				mColorSensorIndex = i;
			}

			if (mDeviceInfo.getSensorList().get(i).getSensorType() == RlSensorType.RL_SENSOR_3D) {

				depthSensorInfo = mDeviceInfo.getSensorList().get(i);
				mDepthSensorIndex = i;
			}
		}

		// Request the color sensor first, then the 3D sensor once color is granted
		if (colorSensorInfo != null) {
            mUsbHelper.requestUsbPermission(colorSensorInfo.getUsbDevice(), new RlUsbManager.RlUsbPermissionCallbacks() {
                @Override
                public void onUsbPermissionGranted(int fd, UsbDevice device) {
                    Log.d("talridex log", "color permission granted");
                    mDeviceInfo.getSensorList().get(mColorSensorIndex).setFd(fd);
					// When the color sensor is granted but no 3D sensor was found, the listener is
					// not called at all; the only result is a log line.
					if (depthSensorInfo != null) {
						mUsbHelper.requestUsbPermission(depthSensorInfo.getUsbDevice(), new RlUsbManager.RlUsbPermissionCallbacks() {
							@Override
							public void onUsbPermissionGranted(int fd, UsbDevice device) {
								Log.d("talridex log", "3d permission granted");
								mDeviceInfo.getSensorList().get(mDepthSensorIndex).setFd(fd);

								if (rlSensorPermissionListener != null) {
									rlSensorPermissionListener.onRlSensorPermissionGranted(RlPermissionType.RL_PERMISSION_SENSOR_ALL);
								}
							}

							@Override
							public void onUsbPermissionDenied() {
								if (rlSensorPermissionListener != null) {
									rlSensorPermissionListener.onRlSensorPermissionDenied(RlPermissionType.RL_PERMISSION_SENSOR_ALL);
								}
							}
						});
					} else {
						Log.d("talridex log", " not find 3d");
					}
                }
				@Override
				public void onUsbPermissionDenied() {
					if (rlSensorPermissionListener != null) {
						rlSensorPermissionListener.onRlSensorPermissionDenied(RlPermissionType.RL_PERMISSION_SENSOR_ALL);
					}
				}
			});
		} else {
		    Log.d("talridex log", " not find color");
        }

	}

	/**
	 * Takes the first 3D sensor in the list and requests permission for it alone, reporting
	 * RL_PERMISSION_SENSOR_3D. If depthSensorInfo is still null afterwards, no request is made and
	 * the listener is never called.
	 */
	private void request3DPermission(final RlSensorPermissionListener rlSensorPermissionListener) {

		for (int i = 0; i < mDeviceInfo.getSensorList().size(); ++i) {
			if (mDeviceInfo.getSensorList().get(i).getSensorType() == RlSensorType.RL_SENSOR_3D) {
				depthSensorInfo = mDeviceInfo.getSensorList().get(i);
				mDepthSensorIndex = i;
				break;
			}
		}
		if (depthSensorInfo != null) {
			mUsbHelper.requestUsbPermission(depthSensorInfo.getUsbDevice(), new RlUsbManager.RlUsbPermissionCallbacks() {
				@Override
				public void onUsbPermissionGranted(int fd, UsbDevice device) {
					Log.d("talridex log", "3d permission granted");
					mDeviceInfo.getSensorList().get(mDepthSensorIndex).setFd(fd);

					if (rlSensorPermissionListener != null) {
						rlSensorPermissionListener.onRlSensorPermissionGranted(RlPermissionType.RL_PERMISSION_SENSOR_3D);
					}
				}

				@Override
				public void onUsbPermissionDenied() {
					if (rlSensorPermissionListener != null) {
						rlSensorPermissionListener.onRlSensorPermissionDenied(RlPermissionType.RL_PERMISSION_SENSOR_3D);
					}
				}

			});
		}
	}

	/**
	 * Always returns 0 because the outcome arrives later through the listener. Permission types
	 * other than ALL and 3D are ignored. The lock covers only the issuing of the requests, not the
	 * callbacks that follow.
	 */
	public synchronized int requestPermission(RlPermissionType rlPermissionType, RlSensorPermissionListener rlSensorPermissionListener) {

		if(rlPermissionType == RlPermissionType.RL_PERMISSION_SENSOR_ALL) {

			requestAllPermission(rlSensorPermissionListener);
		} else if(rlPermissionType == RlPermissionType.RL_PERMISSION_SENSOR_3D){

			request3DPermission(rlSensorPermissionListener);
		}
		return 0;
	}
	
	/**
	 * Returns -1 when the device is not open. When the native close fails, mIsOpened stays true,
	 * so close can be called again.
	 */
	public int close(){
		if(!mIsOpened) {
			return -1;
		}
		int ret = RlNativeMethods.closeDevice(mDevHandle); 
		if(ret == 0) {
			mIsOpened = false;
			Log.d("talridex log", "close success!");
		} else {
			Log.d("talridex log", "close failed!");
		}
		
		return ret;
	}
	
	public int setProperty(RlPropertyID propertyID, Object value){
		return RlNativeMethods.setDeviceProperty(this, propertyID.toNative(), value);
	}
	
	/**
	 * Returns null whenever the native call reports a non-zero status, so null does not mean the
	 * property itself is empty.
	 */
	public Object getProperty(RlPropertyID propertyID){
		OutArg<Object> property = new OutArg<Object>();
		if(RlNativeMethods.getDeviceProperty(this, propertyID.toNative(), property) == 0) {
			return property.mData;
		}
		return null;
	}
	
	/**
	 * Returns -1 when native code gives no version info.
	 */
	public int getVersion(){
		RlVersionInfo versionInfo = getDeviceVersion();
		if(versionInfo != null) {
			return versionInfo.getVersion();
		}
		return -1;
	}
	
	/**
	 * Returns null when the device is not open or the native call fails. A single RlStreamCapture
	 * instance is created on first use and reused, and it is passed to native code again on every
	 * call.
	 */
	public RlStreamCapture getStreamCapture() {

		if(!mIsOpened) {
			return null;
		}
		if(mStreamCapture == null) {
			mStreamCapture = new RlStreamCapture();
		}
		int ret = RlNativeMethods.getStreamCapture(mDevHandle, mStreamCapture);
		if(ret != 0) {
			Log.e("talridex log", "native get stream capture failed!");
			return null;
		}
		Log.e("talridex log", "native get stream capture success!");
		return mStreamCapture;
	}

	public int startDeviceUpdateOffline(String binfilePath) {
		return RlNativeMethods.startDeviceUpdateOffline(mDevHandle, binfilePath);
	}

	public RlVersionInfo getDeviceVersion() {
		return RlNativeMethods.getDeviceVersion(mDevHandle);
	}

	public int setFaceAeArea(int x, int y, int width, int height){
		return RlNativeMethods.setFaceAeArea(mDevHandle, x, y, width, height);
	}

	public int closeFaceAeArea(){
		return RlNativeMethods.closeFaceAeArea(mDevHandle);
	}
}
