/*
 * Runs the library's whole app flow once against a simulated USB host and prints each step's
 * result instead of asserting it. Two sensors are plugged in through Robolectric's USB manager
 * shadow. The app lists devices, asks for permission for all sensors, and opens the device inside
 * the grant callback, which fires only after both answers are broadcast. It then reads the version
 * and serial number and picks the second depth mode. It starts color and depth, polls three rounds
 * of one frame per type and converts the last depth frame to RGB888, then tears down in reverse:
 * stop, close, destroy.
 */
package com.talridex.rlsense.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.talridex.rlsense.librlsense.DataProcess;
import com.talridex.rlsense.librlsense.RlContext;
import com.talridex.rlsense.librlsense.RlDevice;
import com.talridex.rlsense.librlsense.RlErrorCode;
import com.talridex.rlsense.librlsense.RlStreamCapture;
import com.talridex.rlsense.librlsense.RlTypes.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library from start to end, with Robolectric as the Android host and the
 * stand-in of stubs/rlsense as the camera. An example, not a test: mvn -B test -Dtest=CaptureExample
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    /**
     * Robolectric's application serves as the Android context, and the USB manager taken from it
     * is the one whose shadow holds the plugged-in devices.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /** The host: the camera is plugged in, without permission yet. */
    private UsbDevice plugIn(String name, int vendorId, int productId) {
        // Only the name, vendor id and product id vary; every other builder argument is a fixed
        // empty or false value.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Passing false lists the device without permission, so the app has to ask for it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The host: the user allows the request, and Android broadcasts the answer. */
    private void userAllows(UsbDevice device) {
        // The grant is recorded before the broadcast, in the order Android uses, so the permission
        // is already held when the answer is handled.
        usbManager.grantPermission(device);
        // The action is the package name plus .USB_PERMISSION, the same one UsbHost broadcasts for
        // a permission answer in the tests.
        Intent answer = new Intent(context.getPackageName() + ".USB_PERMISSION");
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        context.sendBroadcast(answer);
        // Broadcasts are delivered on the main looper, and idling it runs the receivers now, so
        // the listener has fired before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the code beside RlErrorCode's text for it; the tests expect null text for a code the
     * library never returns, such as 1.
     */
    private static void print(String step, int ret) {
        System.out.println(step + ": " + ret + " (" + RlErrorCode.getErrorDescribe(ret) + ")");
    }

    @Test
    public void capture() {
        // The two sensors are listed as one RlDevice, so devices.get(0) below is the pair, and the
        // first one plugged in takes path 002.
        UsbDevice colorCamera = plugIn("/dev/bus/usb/001/002", 0x2dbb, 0x0202);
        UsbDevice sensor3d = plugIn("/dev/bus/usb/001/003", 0x2dbb, 0x0300);

        // The app
        RlContext rlContext = new RlContext(context);
        ArrayList<RlDevice> devices = rlContext.getDeviceList();
        System.out.println("devices: " + devices.size());
        RlDevice device = devices.get(0);
        // RL_PERMISSION_SENSOR_ALL asks for each sensor, and the listener is told once, after
        // every sensor has been answered. open() is called from there because it fails while
        // permission is missing.
        device.requestPermission(RlPermissionType.RL_PERMISSION_SENSOR_ALL, new RlDevice.RlSensorPermissionListener() {
            public void onRlSensorPermissionGranted(RlPermissionType permissionType) {
                System.out.println("permission granted: " + permissionType);
                print("open", device.open());
            }

            public void onRlSensorPermissionDenied(RlPermissionType permissionType) {
                System.out.println("permission denied: " + permissionType);
            }
        });
        // Answers the two requests in turn; the grant callback, and with it open(), runs during
        // the second call.
        userAllows(colorCamera);
        userAllows(sensor3d);

        // Read after open; on a closed device the tests see getVersion return -1.
        System.out.println("firmware version: 0x" + Integer.toHexString(device.getVersion()));
        System.out.println("serial number (the sensors' USB ids): "
                + device.getProperty(RlPropertyID.RL_PROPERTY_DEVICE_SERIAL_NUMBER));

        RlStreamCapture capture = device.getStreamCapture();
        int color = RlStreamType.RL_STREAM_COLOR.toNative();
        int depth = RlStreamType.RL_STREAM_DEPTH.toNative();
        ArrayList<RlImageFrameMode> modes = new ArrayList<>();
        // Fills modes for the depth stream; the stream tests show index 1 is the smaller 320x200
        // RAW16 mode.
        capture.getSupportedFrameModes(depth, modes);
        for (RlImageFrameMode mode : modes) {
            System.out.println("depth mode: " + mode.getWidth() + "x" + mode.getHeight() + " at " + mode.getFps()
                    + " fps, " + mode.getPixelFormat());
        }
        print("set depth mode " + modes.get(1).getWidth() + "x" + modes.get(1).getHeight(),
                capture.setFrameMode(depth, modes.get(1)));

        AtomicInteger heard = new AtomicInteger();
        // The callback runs on another thread while this one polls, hence the atomic counter, and
        // it counts frames of every stream type.
        capture.setImageStreamCallback(streamType -> heard.incrementAndGet());
        print("start color", capture.start(color));
        print("start depth", capture.start(depth));
        // Three rounds, each taking one color frame and then one depth frame, with a wait of up to
        // 1000 ms for each.
        for (int i = 0; i < 3; i++) {
            for (RlFrameType type : new RlFrameType[] {RlFrameType.RL_FRAME_COLOR, RlFrameType.RL_FRAME_DEPTH}) {
                RlImageFrame frame = capture.pollFrame(type, 1000);
                System.out.println("frame: " + frame.getFrameType() + " #" + frame.getFrameNumber() + ", "
                        + frame.getWidth() + "x" + frame.getHeight() + ", " + frame.getSize() + " bytes, at "
                        + frame.getTimeStamp() + " ms");
                // Only the last depth frame is converted: 3 bytes per pixel at 320x200 gives
                // 192000 bytes.
                if (i == 2 && type == RlFrameType.RL_FRAME_DEPTH) {
                    ByteBuffer rgb = DataProcess.depth2RGB888(frame.getData(), frame.getWidth(), frame.getHeight());
                    System.out.println("depth as RGB888: " + rgb.capacity() + " bytes");
                }
                // Every polled frame is handed back; the tests show a second release of the same
                // frame returns -3.
                capture.releaseFrame(frame);
            }
        }
        // Streams stop before the device closes, and the context is destroyed last.
        print("stop color", capture.stop(color));
        print("stop depth", capture.stop(depth));
        // The count depends on timing, since the callback keeps running for both streams until
        // they stop.
        System.out.println("frames heard by the callback: " + heard.get());
        print("close", device.close());
        rlContext.destroy();
        System.out.println("destroyed");
    }
}
