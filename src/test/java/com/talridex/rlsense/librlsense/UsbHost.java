/*
 * Plays the Android side of USB for the tests through Robolectric. It adds devices to the shadow
 * USB manager, delivers attach, detach and permission broadcasts and runs them at once on the main
 * looper. It also opens the two-sensor camera the way an app would. Every method uses the same
 * Robolectric application, so devices added in one call are seen by the next.
 */
package com.talridex.rlsense.librlsense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.talridex.rlsense.librlsense.RlTypes.RlPermissionType;

import org.robolectric.RuntimeEnvironment;

/**
 * The Android host of the tests: Robolectric's USB manager with the camera's sensors attached,
 * and the broadcasts that Android sends when a device comes or goes or a permission is answered.
 */
final class UsbHost {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static UsbDevice attach(int vendorId, int productId, boolean permission) {
        UsbManager usbManager = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        // Names follow the list size: the first device gets /dev/bus/usb/001/002 and the second
        // 003, as the device tests assert.
        String name = "/dev/bus/usb/001/00" + (usbManager.getDeviceList().size() + 2);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // permission true marks the device as already allowed, so no answer broadcast is needed.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    static void broadcast(String action, UsbDevice device, boolean granted) {
        Intent intent = new Intent(action);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        context().sendBroadcast(intent);
        // Idling runs the queued receivers now, so listeners have fired when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's answer to a permission request: Android records a grant, then broadcasts the answer. */
    static void answerPermission(UsbDevice device, boolean granted) {
        if (granted) {
            ((UsbManager) context().getSystemService(Context.USB_SERVICE)).grantPermission(device);
        }
        // A denial records nothing and only broadcasts granted false.
        broadcast(context().getPackageName() + ".USB_PERMISSION", device, granted);
    }

    /** A color camera and a 3D sensor with USB permission held, opened as an app opens them. */
    static RlDevice openCamera(RlContext rlContext) {
        attach(0x2dbb, 0x0202, true);
        attach(0x2dbb, 0x0300, true);
        RlDevice device = rlContext.getDeviceList().get(0);
        // Permission is already held from attach, so no listener is passed and no answer is
        // broadcast; open must then return 0.
        device.requestPermission(RlPermissionType.RL_PERMISSION_SENSOR_ALL, null);
        assertEquals(0, device.open());
        return device;
    }
}
