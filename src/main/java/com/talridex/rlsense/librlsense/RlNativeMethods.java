/*
 * Declares the JNI entry points the wrapper classes call; the implementations come from the
 * libraries that RlContext loads in its constructor before calling initialize. Most methods return
 * an int status, and the wrappers treat 0 as success; RlErrorCode gives text for the negative
 * codes it knows. Results come back either through an object passed in for native code to fill,
 * such as an RlImageFrameMode, a list or the RlStreamCapture, or through OutArg holders. Device,
 * stream-capture, frame and multiple-frame handles are native longs, and polled frames are
 * returned to native code through the matching release method.
 */
package com.talridex.rlsense.librlsense;

import com.talridex.rlsense.librlsense.RlTypes.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RlNativeMethods {

	public static native int initialize();
	
	public static native int destroy();
	
	/**
	 * Takes the device object itself, not a handle, along with the sensor info whose file
	 * descriptors the permission callbacks set.
	 */
	public static native int openDevice(RlDeviceInfo deviceInfo, RlDevice device);
	
	public static native int closeDevice(long deviceHandle);
	
	public static native int setDeviceProperty(RlDevice device, int propertyType, Object property);
	
	public static native int getDeviceProperty(RlDevice device, int propertyType, Object property);
	
	public static native RlVersionInfo getDeviceVersion(long deviceHandle);

	public static native int setFaceAeArea(long deviceHandle, int x, int y, int width, int height);

	public static native int closeFaceAeArea(long deviceHandle);

	public static native int getStreamCapture(long deviceHandle, RlStreamCapture streamCapture);

	public static native int startDeviceUpdateOffline(long deviceHandle, String binFilePath);
	
	public static native int setStreamCaptureRotationAngle(long streamHandle, int streamType, int rotationAngle);
	
	public static native int setMirror(long streamCaptureHandle, int mirror, int state);
	
	public static native int startCapture(long streamCaptureHandle, int streamType);
	
	public static native int stopCapture(long streamCaptureHandle, int streamType);
	
	public static native int setFrameMode(long streamCaptureHandle, int streamType, RlImageFrameMode frameMode);
	
	public static native int getFrameMode(long streamCaptureHandle, int streamType, RlImageFrameMode frameMode);
	
	public static native int getSupportedFrameModes(long streamCaptureHandle, int streamType, ArrayList<RlImageFrameMode> frameModes);
	
	public static native int setFrameRegistration(long streamCaptureHandle, int streamType, int frameType);
	
	/**
	 * The wrapper reads the OutArg only when this returns 0; timeOut is passed through unchanged
	 * from the caller.
	 */
	public static native int pollFrame(long streamCaptureHandle, int streamType, int timeOut, OutArg<RlImageFrame> frame);
	
	public static native int releaseFrame(long frameHandle);
	
	/**
	 * timeStampGap receives the syncTime argument of RlStreamCapture.pollMultipleFrame.
	 */
	public static native int pollMultipleFrame(long streamCaptureHandle, int timeStampGap, 
            int timeOut, OutArg<RlMultipleIamgeFrame> multipleFrame);

	public static native int releaseMultipleFrame(long multipleFrameHandle);

	public static native int depth2RGB(ByteBuffer depthData, int width, int height, OutArg<ByteBuffer> outDepth);
	
	public static native int ir2RGB(ByteBuffer irData, int width, int height, OutArg<ByteBuffer> outIr);
}
