/*
 * Checks the device half of the library against the simulated host in UsbHost. It covers building
 * and destroying an RlContext, grouping attached sensors into one RlDevice, attach and detach
 * listeners and the two-step USB permission flow. It also covers open and close, property reads
 * and writes, the face AE area, offline firmware update and error texts. Each test gets a fresh
 * RlContext in setUp that tearDown destroys, and the device paths asserted assume the USB list
 * starts empty in every test. The shared listener writes into heard, so one assertion on heard
 * checks both which callbacks fired and in what order.
 */
package com.talridex.rlsense.librlsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.talridex.rlsense.librlsense.RlTypes.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-8 and 13: the SDK's start and end, the device list, USB permission and the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private RlContext rlContext;
    /**
     * Callbacks in the order heard; it starts empty in each test because JUnit makes a new
     * instance per test.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Records the permission type together with granted or denied, so the assertions can tell
     * which request was answered which way.
     */
    private final RlDevice.RlSensorPermissionListener permissionListener = new RlDevice.RlSensorPermissionListener() {
        public void onRlSensorPermissionGranted(RlPermissionType permissionType) {
            heard.add("granted " + permissionType);
        }

        public void onRlSensorPermissionDenied(RlPermissionType permissionType) {
            heard.add("denied " + permissionType);
        }
    };

    @Before
    public void setUp() {
        rlContext = new RlContext(UsbHost.context());
    }

    @After
    public void tearDown() {
        // This also runs after destroyDropsTheOpenDevices has already destroyed the context, so a
        // second destroy must not throw.
        rlContext.destroy();
    }

    @Test
    public void destroyDropsTheOpenDevices() {
        RlDevice device = UsbHost.openCamera(rlContext);
        rlContext.destroy();
        // After destroy the device no longer has version info, which shows that destroying the
        // context closed the open device.
        assertNull(device.getDeviceVersion());
    }

    @Test
    public void listsTheKnownSensorsTypedAndNumberedFromZero() throws Exception {
        // Of these four, three must be known sensors and one ignored. The assertions require one
        // 3D sensor at 0x0300 and two color sensors, so one of the first two ids counts as a color
        // camera.
        UsbHost.attach(0x444c, 0x5232, false);
        UsbHost.attach(0x1234, 0x5678, false);
        UsbHost.attach(0x2dbb, 0x0300, false);
        UsbHost.attach(0x2dbb, 0x0202, false);
        ArrayList<RlDevice> devices = rlContext.getDeviceList();
        assertEquals(1, devices.size());
        RlDevice device = devices.get(0);
        // The sensor list is private, so it is read by reflection from mDeviceInfo; renaming that
        // field breaks this test.
        java.lang.reflect.Field info = RlDevice.class.getDeclaredField("mDeviceInfo");
        info.setAccessible(true);
        List<RlSensorInfo> sensors = ((RlDeviceInfo) info.get(device)).getSensorList();
        assertEquals(3, sensors.size());
        int colors = 0;
        for (int i = 0; i < sensors.size(); i++) {
            RlSensorInfo sensor = sensors.get(i);
            // Indexes follow list order from 0, and before open no sensor has a file descriptor,
            // shown as -1.
            assertEquals(i, sensor.getIndex());
            assertEquals(sensor.getProductId() == 0x0300 ? RlSensorType.RL_SENSOR_3D : RlSensorType.RL_SENSOR_COLOR,
                    sensor.getSensorType());
            colors += sensor.getSensorType() == RlSensorType.RL_SENSOR_COLOR ? 1 : 0;
            assertEquals(-1, sensor.getFd());
        }
        assertEquals(2, colors);
    }

    @Test
    public void hearsTheCameraAttachAndDetach() {
        // The listener gets the state and the sensor's text form, for example
        // RL_DEVICE_STATE_CONNECT [usb device] pid(0x0300) /dev/bus/usb/001/002.
        RlUsbManager.RlDeviceStateChangeListener listener = (state, info) -> heard.add(state + " " + info);
        assertEquals(0, rlContext.registerDeviceStateListener(listener));
        // Registering the same listener twice returns -1 instead of adding it again, so each event
        // is heard once.
        assertEquals(-1, rlContext.registerDeviceStateListener(listener));
        // This is the first device in the test, so UsbHost names it /dev/bus/usb/001/002: list
        // size 0 plus 2.
        UsbDevice sensor = UsbHost.attach(0x2dbb, 0x0300, false);
        UsbHost.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, sensor, false);
        UsbHost.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, sensor, false);
        assertEquals(0, rlContext.unregisterDeviceStateListener(listener));
        // Sent after unregistering, so it must not reach heard, and the final list holds exactly
        // two entries.
        UsbHost.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, sensor, false);
        assertEquals(List.of("RL_DEVICE_STATE_CONNECT [usb device] pid(0x0300) /dev/bus/usb/001/002",
                "RL_DEVICE_STATE_DISCONNECT [usb device] pid(0x0300) /dev/bus/usb/001/002"), heard);
    }

    @Test
    public void permissionGrantedLetsTheDeviceOpen() {
        UsbDevice color = UsbHost.attach(0x2dbb, 0x0202, false);
        UsbDevice depth = UsbHost.attach(0x2dbb, 0x0300, false);
        RlDevice device = rlContext.getDeviceList().get(0);
        // Open fails while no permission is held.
        assertNotEquals(0, device.open());
        assertEquals(0, device.requestPermission(RlPermissionType.RL_PERMISSION_SENSOR_ALL, permissionListener));
        // With SENSOR_ALL the listener stays silent after the first sensor's grant and is told
        // once, after the second.
        UsbHost.answerPermission(color, true);
        assertEquals(List.of(), heard);
        UsbHost.answerPermission(depth, true);
        assertEquals(List.of("granted RL_PERMISSION_SENSOR_ALL"), heard);
        assertEquals(0, device.open());
        assertEquals(0, device.close());
        // Closing a device that is already closed returns -1.
        assertEquals(-1, device.close());
    }

    @Test
    public void permissionDeniedAtEitherStepDeniesAll() {
        UsbDevice color = UsbHost.attach(0x2dbb, 0x0202, false);
        UsbDevice depth = UsbHost.attach(0x2dbb, 0x0300, false);
        RlDevice device = rlContext.getDeviceList().get(0);
        device.requestPermission(RlPermissionType.RL_PERMISSION_SENSOR_ALL, permissionListener);
        // The first request ends at its first answer. The second passes the color grant and fails
        // at depth, so each request yields exactly one denied call and the device still cannot
        // open.
        UsbHost.answerPermission(color, false);
        device.requestPermission(RlPermissionType.RL_PERMISSION_SENSOR_ALL, permissionListener);
        UsbHost.answerPermission(color, true);
        UsbHost.answerPermission(depth, false);
        assertEquals(List.of("denied RL_PERMISSION_SENSOR_ALL", "denied RL_PERMISSION_SENSOR_ALL"), heard);
        assertNotEquals(0, device.open());
    }

    @Test
    public void permissionFor3DAskedAndHeld() {
        UsbDevice depth = UsbHost.attach(0x2dbb, 0x0300, false);
        RlDevice device = rlContext.getDeviceList().get(0);
        // Only the 3D sensor is attached and asked for, and that grant alone lets the device open.
        device.requestPermission(RlPermissionType.RL_PERMISSION_SENSOR_3D, permissionListener);
        UsbHost.answerPermission(depth, true);
        assertEquals(0, device.open());
        device.close();

        // A fresh device object from a new listing, asked again while permission is held, reports
        // granted at once, with no broadcast needed.
        rlContext.getDeviceList().get(0).requestPermission(RlPermissionType.RL_PERMISSION_SENSOR_3D, permissionListener);
        assertEquals(List.of("granted RL_PERMISSION_SENSOR_3D", "granted RL_PERMISSION_SENSOR_3D"), heard);
    }

    @Test
    public void startsAndGetsPermissionInAnAppTargetingTheNewestAndroid() {
        // Targets the running SDK so RlContext is built under the newest platform's rules; the
        // test needs only that construction works and the grant still arrives.
        UsbHost.context().getApplicationInfo().targetSdkVersion = Build.VERSION.SDK_INT;
        RlContext newest = new RlContext(UsbHost.context());
        UsbDevice depth = UsbHost.attach(0x2dbb, 0x0300, false);
        newest.getDeviceList().get(0).requestPermission(RlPermissionType.RL_PERMISSION_SENSOR_3D, permissionListener);
        UsbHost.answerPermission(depth, true);
        assertEquals(List.of("granted RL_PERMISSION_SENSOR_3D"), heard);
        // Destroyed here because tearDown destroys only rlContext.
        newest.destroy();
    }

    @Test
    public void readsAndSetsProperties() {
        RlDevice device = UsbHost.openCamera(rlContext);
        // getVersion must match the number inside the version object.
        assertEquals(device.getDeviceVersion().getVersion(), device.getVersion());
        String serial = (String) device.getProperty(RlPropertyID.RL_PROPERTY_DEVICE_SERIAL_NUMBER);
        // The serial number must contain both sensors' vendor and product ids in upper-case hex,
        // for example 2DBB0202 and 2DBB0300.
        assertTrue(serial, serial.contains("2DBB0202") && serial.contains("2DBB0300"));
        RlCameraIntrinsic intrinsic = (RlCameraIntrinsic) device.getProperty(RlPropertyID.RL_PROPERTY_COLOR_INTRINSIC_PARAMS);
        // The principal point is 320,240, half of the 640x480 color frame.
        assertEquals(320f, intrinsic.getCxParam(), 0f);
        assertEquals(240f, intrinsic.getCyParam(), 0f);

        int value = 1;
        // Every property whose current value is an Integer, except reset, must accept 1 and read
        // it back. The value 1 also fits the mirror flags, which refuse anything but 0 or 1.
        for (RlPropertyID id : RlPropertyID.values()) {
            if (device.getProperty(id) instanceof Integer && id != RlPropertyID.RL_PROPERTY_DEVICE_RESET) {
                assertEquals(id.toString(), 0, device.setProperty(id, value));
                assertEquals(id.toString(), value, device.getProperty(id));
            }
        }
        Object exposure = device.getProperty(RlPropertyID.RL_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME);
        // Reset must move exposure away from the value the loop wrote and set mirror back to 0.
        assertEquals(0, device.setProperty(RlPropertyID.RL_PROPERTY_DEVICE_RESET, 1));
        assertNotEquals(exposure, device.getProperty(RlPropertyID.RL_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME));
        assertEquals(0, device.getProperty(RlPropertyID.RL_PROPERTY_COLOR_MIRROR));
    }

    @Test
    public void refusesBadPropertyWrites() {
        RlDevice device = UsbHost.openCamera(rlContext);
        // -2 marks a refused write: a String where an int is needed, writes to the read-only
        // serial number or intrinsics, and mirror 2.
        assertEquals(-2, device.setProperty(RlPropertyID.RL_PROPERTY_DEVICE_SAFETY_DIST, "150"));
        assertEquals(-2, device.setProperty(RlPropertyID.RL_PROPERTY_DEVICE_SERIAL_NUMBER, 1));
        assertEquals(-2, device.setProperty(RlPropertyID.RL_PROPERTY_DEPTH_INTRINSIC_PARAMS, 1));
        assertEquals(-2, device.setProperty(RlPropertyID.RL_PROPERTY_COLOR_MIRROR, 2));
        device.close();
        // Once the device is closed, writes return -3, reads return null and getVersion returns
        // -1.
        assertEquals(-3, device.setProperty(RlPropertyID.RL_PROPERTY_DEVICE_SAFETY_DIST, 150));
        assertNull(device.getProperty(RlPropertyID.RL_PROPERTY_DEVICE_SAFETY_DIST));
        assertEquals(-1, device.getVersion());
    }

    @Test
    public void setsAndClearsTheFaceAeArea() {
        RlDevice device = UsbHost.openCamera(rlContext);
        assertEquals(0, device.setFaceAeArea(100, 100, 200, 200));
        // Clearing works once and then returns -1, since no area is left. 500,100,200,200 and a
        // zero third argument are refused with -2.
        assertEquals(0, device.closeFaceAeArea());
        assertEquals(-1, device.closeFaceAeArea());
        assertEquals(-2, device.setFaceAeArea(500, 100, 200, 200));
        assertEquals(-2, device.setFaceAeArea(0, 0, 0, 10));
    }

    @Test
    public void updatesTheFirmwareFromAFile() throws Exception {
        RlDevice device = UsbHost.openCamera(rlContext);
        File image = File.createTempFile("firmware", ".bin");
        // After the update the version is 0x01020304, the first four bytes 04 03 02 01 read
        // little-endian.
        Files.write(image.toPath(), new byte[] {0x04, 0x03, 0x02, 0x01, 0x55});
        assertEquals(0, device.startDeviceUpdateOffline(image.getPath()));
        assertEquals(0x01020304, device.getVersion());

        Files.write(image.toPath(), new byte[] {0x04, 0x03});
        // A two-byte file and a missing file both return -6 and leave the version as it was.
        assertEquals(-6, device.startDeviceUpdateOffline(image.getPath()));
        assertEquals(-6, device.startDeviceUpdateOffline(image.getPath() + ".missing"));
        assertEquals(0x01020304, device.getVersion());
    }

    @Test
    public void describesEachErrorCode() {
        RlDevice device = UsbHost.openCamera(rlContext);
        // Collects one real code from each failing path: -1 from clearing an unset area, -2 from a
        // bad area, -6 from a missing update file, and whatever start returns on a capture not
        // taken from a device.
        int[] codes = {0, device.closeFaceAeArea(), device.setFaceAeArea(0, 0, 0, 0),
                device.startDeviceUpdateOffline("/missing.bin"), new RlStreamCapture().start(0)};
        for (int code : codes) {
            assertNotNull(String.valueOf(code), RlErrorCode.getErrorDescribe(code));
        }
        // 1 is no code the library returns, so it has no description.
        assertNull(RlErrorCode.getErrorDescribe(1));
    }
}
