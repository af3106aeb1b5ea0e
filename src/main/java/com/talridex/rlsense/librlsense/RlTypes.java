/*
 * Groups the value types shared across the library: enums mapped to and from plain int codes,
 * holders for sensor, device, version and frame data, and a one-field out-parameter box. Each enum
 * with toNative and fromNative keeps its code in a field set by its constructor. toNative returns
 * that code, and fromNative scans values() for an equal code, so lookup is by code and not by
 * ordinal. RlSensorInfo and RlDeviceInfo store enum fields as int codes and turn them back into
 * enums on each get. RlImageFrame and RlMultipleIamgeFrame expose only getters plus release, which
 * hands their stored handle to RlNativeMethods.
 */
package com.talridex.rlsense.librlsense;

import android.hardware.usb.UsbDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class RlTypes {

    /**
     * Mutable holder that lets a method hand a result back through an argument: the callee assigns
     * mData and the caller reads it after the call returns. mData starts as null until someone
     * assigns it.
     */
    public static class OutArg<T>
    {
        public T mData;
    }

    /**
     * Has a fourth code, 3, with no counterpart in RlFrameType, so a stream code cannot always be
     * turned into a frame code.
     */
    public static enum  RlStreamType {
        RL_STREAM_COLOR(0),                 //彩色
        RL_STREAM_DEPTH(1),                 //深度
        RL_STREAM_FLOOD_IR(2),              //红外
        RL_STREAM_DEPTH_FLOOD_IR_MIX(3);    //混合LRD

        private final int mValue;

        RlStreamType(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        /**
         * Linear search over all constants. Any code without a match, for example 4 or -1, throws
         * NoSuchElementException instead of returning null, so callers passing codes from
         * elsewhere must be ready to catch it.
         */
        public static RlStreamType fromNative(int value) {
            for (RlStreamType type: RlStreamType.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }
    };

    public static enum  RlFrameType {
        RL_FRAME_COLOR(0),                  //彩色
        RL_FRAME_DEPTH(1),                  //深度
        RL_FRAME_IR(2);                     //红外

        private final int mValue;

        RlFrameType(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        /**
         * Only 0, 1 and 2 are accepted; 3, which RlStreamType does use, throws
         * NoSuchElementException here.
         */
        public static RlFrameType fromNative(int value) {
            for (RlFrameType type: RlFrameType.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }
    };

    /**
     * Codes are not contiguous: 0 and 1, then 60 and 61, then 80 and 81. A code such as 2 falls
     * between groups and has no constant.
     */
    public static enum  RlPixelFormat {
        RL_PIXEL_FORMAT_RGB888(0),                 //彩色
        RL_PIXEL_FORMAT_RGBA8888(1),
        RL_PIXEL_FORMAT_RAW8(60),
        RL_PIXEL_FORMAT_RAW16(61),
        RL_PIXEL_FORMAT_MJPEG(80),
        RL_PIXEL_FORMAT_H264(81);

        private final int mValue;

        RlPixelFormat(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        /**
         * A gap value such as 62 throws NoSuchElementException; only the six listed codes map back
         * to a constant.
         */
        public static RlPixelFormat fromNative(int value) {
            for (RlPixelFormat type: RlPixelFormat.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }
    };

    /**
     * Codes step by one per quarter turn, so the angle in degrees is the code times 90; for
     * example, code 2 is RL_ROTATION_ANGLE_180.
     */
    public static enum  RlRotationAngle {
        RL_ROTATION_ANGLE_0(0),
        RL_ROTATION_ANGLE_90(1),
        RL_ROTATION_ANGLE_180(2),
        RL_ROTATION_ANGLE_270(3);

        private final int mValue;

        RlRotationAngle(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        public static RlRotationAngle fromNative(int value) {
            for (RlRotationAngle type: RlRotationAngle.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }
    };

    public static enum  RlPermissionType {
        RL_PERMISSION_SENSOR_ALL(0),
        RL_PERMISSION_SENSOR_COLOR(1),
        RL_PERMISSION_SENSOR_3D(2);

        private int mValue;

        RlPermissionType(int value) {
            mValue = value;
        }
    };

    public static enum RlSensorType {
        RL_SENSOR_COLOR(0),
        RL_SENSOR_3D(1),
        RL_SENSOR_COLOR_AND_3D(2);

        private int mValue;

        RlSensorType(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        /**
         * For example, 2 gives RL_SENSOR_COLOR_AND_3D, and 3 throws NoSuchElementException.
         */
        public static RlSensorType fromNative(int value) {
            for (RlSensorType type: RlSensorType.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }
    };

    public static enum  RlDriverType {
        RL_DRIVER_TYPE_100(0),
        RL_DRIVER_TYPE_UNVALID(-1);

        private int mValue;

        RlDriverType(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        /**
         * Only 0 and -1 map back; fromNative(-1) returns RL_DRIVER_TYPE_UNVALID, and any other
         * code throws.
         */
        public static RlDriverType fromNative(int value) {
            for (RlDriverType type: RlDriverType.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }
    };

    /**
     * DISCONNECT is declared first but coded 1, and CONNECT is coded 0, so ordinal() and
     * toNative() disagree. Always cross to int through toNative and fromNative, never through
     * ordinal().
     */
    public static enum  RlDeviceState {
        RL_DEVICE_STATE_DISCONNECT(1),
        RL_DEVICE_STATE_CONNECT(0);

        private final int mValue;

        RlDeviceState(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        public static RlDeviceState fromNative(int value) {
            for (RlDeviceState type: RlDeviceState.values()) {

                if (type.mValue == value) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }
    };

    /**
     * Describes one sensor on a UsbDevice. The constructor reads the vendor and product ids from
     * usbDevice at once, so usbDevice must not be null; the sensor type is stored as its int code.
     */
    public static class RlSensorInfo {
        private int mSensorType;
        private int mVendorId;
        private int mProductId;
        /**
         * Stays -1 until setFd is called, so -1 means no descriptor has been set yet.
         */
        private int mFd = -1;
        private int mIndex;
        private String mUri;
        private UsbDevice mUsbDevice;

        public RlSensorInfo(UsbDevice usbDevice, RlSensorType sensorType, int index) {
            mSensorType = sensorType.toNative();
            mVendorId = usbDevice.getVendorId();
            mProductId = usbDevice.getProductId();
            mIndex = index;

            // Always empty here, and nothing in this class changes it afterwards.
            mUri = "";
            mUsbDevice = usbDevice;
        }

        public void setFd(int fd) {
            mFd = fd;
        }

        /**
         * Converts the stored code back on every call. The code always came from a valid
         * RlSensorType, so fromNative cannot throw here.
         */
        public RlSensorType getSensorType() {
            return RlSensorType.fromNative(mSensorType);
        }

        public int getVendorId() {
            return mVendorId;
        }

        public int getProductId() {
            return mProductId;
        }

        public int getFd() {
            return mFd;
        }

        public int getIndex() {
            return mIndex;
        }

        public String getUri() { return mUri; }

        public UsbDevice getUsbDevice() { return mUsbDevice; }
    };

    public static class RlVersionInfo {
        private int mVersion;

        public RlVersionInfo(int version) {
            mVersion = version;
        }

        public int getVersion() {
            return mVersion;
        }
    }

    /**
     * Keeps the very list object the caller passed in, and getSensorList returns that same object,
     * so changes on either side show through. The driver type is kept as its int code.
     */
    public static class RlDeviceInfo {
        private int mDriverType;
        private int mSensorCount;
        private ArrayList<RlSensorInfo> mSensorList;

        public RlDeviceInfo(RlDriverType driverType,
                            int sensorCount,
                            ArrayList<RlSensorInfo> sensorList) {
            mDriverType = driverType.toNative();
            mSensorCount = sensorCount;
            mSensorList = sensorList;
        }

        /**
         * Converts the stored code back through RlDriverType.fromNative on each call.
         */
        public RlDriverType getmDriverType() {
            return RlDriverType.fromNative(mDriverType);
        }

        public ArrayList<RlSensorInfo> getSensorList() {
            return mSensorList;
        }
    }

    /**
     * Codes are grouped in ranges: device properties 0 to 5, color 300 to 304, depth 600 and 601,
     * IR 900 and 901.
     */
    public static enum  RlPropertyID {
        RL_PROPERTY_DEVICE_RESET(0),
        RL_PROPERTY_DEVICE_PROJECTOR_ON_OFF_CONTROL(1),
        RL_PROPERTY_DEVICE_LASER_SAFETY_MODE_ON_OFF_CONTROL(2),
        RL_PROPERTY_DEVICE_SERIAL_NUMBER(3),
        RL_PROPERTY_DEVICE_SAFETY_DIST(4),
        RL_PROPERTY_DEVICE_SWITCH_POWER(5),
        RL_PROPERTY_COLOR_MIRROR(300),
        RL_PROPERTY_COLOR_INTRINSIC_PARAMS(301),
        RL_PROPERTY_COLOR_AE_MODE(302),
        RL_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME(303),
        RL_PROPERTY_COLOR_BACKLIGHT_COMPENSATION(304),
        RL_PROPERTY_DEPTH_MIRROR(600),
        RL_PROPERTY_DEPTH_INTRINSIC_PARAMS(601),
        RL_PROPERTY_IR_MIRROR(900),
        RL_PROPERTY_IR__INTRINSIC_PARAMS(901);

        private final int mValue;

        RlPropertyID(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        /**
         * Needs an exact code: 302 gives RL_PROPERTY_COLOR_AE_MODE, while 305 or 602 throws
         * NoSuchElementException.
         */
        public static RlPropertyID fromNative(int value) {
            for (RlPropertyID type: RlPropertyID.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }
    };

    /**
     * Describes one image mode: size, frame rate, pixel size and pixel format. The no-argument
     * constructor leaves every number at 0 and the format null, so getPixelFormat can return null.
     */
    public static class RlImageFrameMode {
        private int mWidth = 0;
        private int mHeight = 0;
        private int mFps = 0;
        private int mPixelSize = 0;
        private RlPixelFormat mFormat;

        public RlImageFrameMode() {}

        public RlImageFrameMode(int width, int height, int fps, int pixelSize, RlPixelFormat format) {
            mWidth = width;
            mHeight = height;
            mFps = fps;
            mPixelSize = pixelSize;
            mFormat = format;
        }

        public int getWidth() { return mWidth; }

        public int getHeight() { return mHeight; }

        public int getFps() { return mFps; }

        public int getPixelSize() { return mPixelSize; }

        public RlPixelFormat getPixelFormat() { return mFormat; }
    }

    /**
     * Declares no constructor and no setters. Numbers default to 0, while data, format, frame type
     * and rotation default to null, so those getters can return null.
     */
    public static class RlImageFrame {
        private int mWidth = 0;
        private int mHeight = 0;
        private int mFps = 0;
        private int mFrameNumber = 0;
        private long mTimeStamp = 0;
        private int mSize = 0;
        private RlPixelFormat mFormat;
        private RlFrameType mFrameType;
        private RlRotationAngle mRotationAngle;
        private ByteBuffer mData;
        /**
         * Handle that release passes to RlNativeMethods.releaseFrame; it is 0 unless assigned.
         */
        private long mFramehandle = 0;
        
        public int getWidth() { return mWidth; }

        public int getHeight() { return mHeight; }

        public int getFps() { return mFps; }

        public int getFrameNumber() { return mFrameNumber; }

        public long getTimeStamp() { return mTimeStamp; }

        public int getSize() { return mSize; }

        public RlPixelFormat getFormat() { return mFormat; }

        public RlFrameType getFrameType() { return mFrameType; }

        public RlRotationAngle getRotationAngle() {return mRotationAngle; }

        public ByteBuffer getData() { return mData; }

        public long getHandle() { return mFramehandle; }

        /**
         * Passes the stored handle to RlNativeMethods.releaseFrame and leaves this object's own
         * fields unchanged.
         */
        public void release() {
            RlNativeMethods.releaseFrame(mFramehandle);
        }

    }

    /**
     * Holds nine float parameters, set once in the constructor and read through getters. There are
     * no setters, so an instance never changes.
     */
    public static class RlCameraIntrinsic {
        private  float fxParam;
        private  float fyParam;
        private  float cxParam;
        private  float cyParam;
        private  float k1Param;
        private  float k2Param;
        private  float k3Param;
        private  float p1Param;
        private  float p2Param;

        /**
         * Argument order is fx, fy, cx, cy, then k1, k2, k3, then p1, p2. The k values come before
         * the p values, so swapping the groups silently stores the wrong parameters.
         */
        public RlCameraIntrinsic(float fxParam,
                float fyParam,
                float cxParam,
                float cyParam,
                float k1Param,
                float k2Param,
                float k3Param,
                float p1Param,
                float p2Param) {
            this.fxParam = fxParam;
            this.fyParam = fyParam;
            this.cxParam = cxParam;
            this.cyParam = cyParam;
            this.k1Param = k1Param;
            this.k2Param = k2Param;
            this.k3Param = k3Param;
            this.p1Param = p1Param;
            this.p2Param = p2Param;
        }

        public float getFxParam() {
            return fxParam;
        }

        public float getFyParam() {
            return fyParam;
        }

        public float getCxParam() {
            return cxParam;
        }

        public float getCyParam() {
            return cyParam;
        }

        public float getK1Param() {
            return k1Param;
        }

        public float getK2Param() {
            return k2Param;
        }

        public float getK3Param() {
            return k3Param;
        }

        public float getP1Param() {
            return p1Param;
        }

        public float getP2Param() {
            return p2Param;
        }
    }

    /**
     * Holds at most one color, one depth and one IR frame. Each field is null by default, so each
     * getter can return null and callers must check.
     */
    public static class RlMultipleIamgeFrame {
        private RlImageFrame mColorFrame = null;
        private RlImageFrame mDepthFrame = null;
        private RlImageFrame mIrFrame = null;

        private long mMultiFramehandle = 0;

        public RlImageFrame getColorFrame() {
            return mColorFrame;
        }

        public RlImageFrame getDepthFrame() {
            return mDepthFrame;
        }

        public RlImageFrame getIrFrame() {
            return mIrFrame;
        }

        public long getHandle() {
            return mMultiFramehandle;
        }

        /**
         * Releases through the multi-frame handle via RlNativeMethods.releaseMultipleFrame; it
         * does not call release on any of the contained frames.
         */
        public void release() {
            RlNativeMethods.releaseMultipleFrame(mMultiFramehandle);
        }
    }

}
