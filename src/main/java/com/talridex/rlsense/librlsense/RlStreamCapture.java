/*
 * Drives capture on one native stream-capture handle: starting and stopping streams, frame modes,
 * registration, rotation and mirroring, and polling single or grouped frames that must then go
 * back through the matching release method. Java never assigns the handle;
 * RlDevice.getStreamCapture creates this object and passes it to native code. Native code reports
 * frame arrival through the static RlStreamListener, which forwards each event to one callback
 * shared by every instance.
 */
package com.talridex.rlsense.librlsense;

import com.talridex.rlsense.librlsense.RlTypes.*;

import java.util.ArrayList;
import java.util.List;

public class RlStreamCapture {
	
	private long mStreamCaptureHandle = 0;
    /**
     * Static, so setting a callback on any instance replaces the callback for all of them. Reads
     * and writes lock on the class object.
     */
    private static ImageStreamCallback sStreamCallback;

    public static interface ImageStreamCallback{
        public void onImageFrameCallback(RlStreamType streamType);
    }

    public void setImageStreamCallback(ImageStreamCallback imageStreamCallback){
        synchronized(RlStreamCapture.class) {
            sStreamCallback = imageStreamCallback;
        }
    }

    public static class RlStreamListener {
        // Called from native code; maps the native stream type to RlStreamType
        public static void onImageFrameCallbackFromNative(int streamType) {
            synchronized(RlStreamCapture.class) {
                if(sStreamCallback != null) {
                	
                	RlStreamType rlStreamType = null;
                	if(streamType == RlStreamType.RL_STREAM_COLOR.ordinal()) {
                		rlStreamType = RlStreamType.RL_STREAM_COLOR;
                	} else if(streamType == RlStreamType.RL_STREAM_DEPTH.ordinal()) {
                		rlStreamType = RlStreamType.RL_STREAM_DEPTH;
                	} else if(streamType == RlStreamType.RL_STREAM_FLOOD_IR.ordinal()) {
                		rlStreamType = RlStreamType.RL_STREAM_FLOOD_IR;
                	} else if(streamType == RlStreamType.RL_STREAM_DEPTH_FLOOD_IR_MIX.ordinal()) {
                		rlStreamType = RlStreamType.RL_STREAM_DEPTH_FLOOD_IR_MIX;
                	}
                	if(rlStreamType != null) {
                		sStreamCallback.onImageFrameCallback(rlStreamType);
                	}
                }
            }
        }
    }
    
	public int start(int streamType) {
		return RlNativeMethods.startCapture(mStreamCaptureHandle, streamType);
	}
	
	public int stop(int streamType) {
		return RlNativeMethods.stopCapture(mStreamCaptureHandle, streamType);
	}
	
	public int setFrameMode(int streamType, RlImageFrameMode frameMode) {
		
		return RlNativeMethods.setFrameMode(mStreamCaptureHandle, streamType, frameMode);
	}
	
	/**
	 * Returns a new object filled by native code, or null when the native status is not 0.
	 */
	public RlImageFrameMode getFrameMode(int streamType) {
		
		RlImageFrameMode frameMode = new RlImageFrameMode();
		int ret = RlNativeMethods.getFrameMode(mStreamCaptureHandle, streamType, frameMode);
		if(ret != 0) {
			return null;
		}
		return frameMode;
	}
	
	public int setFrameRegistration(int streamType, int frameType) {
		return RlNativeMethods.setFrameRegistration(mStreamCaptureHandle, streamType, frameType);
	}

	public int getSupportedFrameModes(int streamType, ArrayList<RlImageFrameMode> frameModes) {
		return RlNativeMethods.getSupportedFrameModes(mStreamCaptureHandle, streamType, frameModes);
	}

	public List<RlImageFrameMode> getSupportedFrameModes() {
		
		return null;
	}
	
	/**
	 * The frame type is converted to its native number. The result is null on timeout or error;
	 * otherwise the frame must be passed to releaseFrame when it is no longer needed.
	 */
	public RlImageFrame pollFrame(RlFrameType frameType, int timeOut) {
		OutArg<RlImageFrame> outFrame = new OutArg<RlImageFrame>();
		int ret = RlNativeMethods.pollFrame(mStreamCaptureHandle, frameType.toNative(), timeOut, outFrame);
		if(ret == 0) {
			return outFrame.mData;
		} else {
			return null;
		}
	}
	
	public int releaseFrame(RlImageFrame frame) {
		return RlNativeMethods.releaseFrame(frame.getHandle());
	}
	
	/**
	 * A null angle returns -1 without calling native code.
	 */
	public int setRotationAngle(int streamType, RlRotationAngle rotateAngle) {
		if(rotateAngle != null) {
			return RlNativeMethods.setStreamCaptureRotationAngle(mStreamCaptureHandle, streamType, rotateAngle.toNative());
		}
		return -1;
	}
	
	public int setMirror(int streamType, int flag) {
		return RlNativeMethods.setMirror(mStreamCaptureHandle, streamType, flag);
	}
	
	public int registerMultipleFrameListener(){
		
		return -1;
	}
	
	public int unregisterMultipleFrameListener() {
		return -1;
	}
	
	/**
	 * Returns null on any non-zero status. A non-null group must be passed back through
	 * releaseMultipleFrame.
	 */
	public RlMultipleIamgeFrame pollMultipleFrame(int syncTime, int timeOut) {
		OutArg<RlMultipleIamgeFrame> outFrame = new OutArg<RlMultipleIamgeFrame>();
		int ret = RlNativeMethods.pollMultipleFrame(mStreamCaptureHandle, syncTime, timeOut, outFrame);
		if(ret == 0) {
			return outFrame.mData;
		} else {
			return null;
		}
	}
	
	public int releaseMultipleFrame(RlMultipleIamgeFrame multipleFrame) {
		
		return RlNativeMethods.releaseMultipleFrame(multipleFrame.getHandle());
	}
}
