/*
 * Wraps Android's UsbManager to list attached devices, obtain permission, open devices and report
 * attach and detach events to listeners. The constructor registers one broadcast receiver at once.
 * requestUsbPermission either opens a device the app may already use and calls back right away, or
 * asks Android and lets the receiver open the device and call back when the answer arrives. Each
 * opened connection is kept in a list and its file descriptor is handed to onUsbPermissionGranted;
 * destroy closes them all and unregisters the receiver, so it should be the last call. Only one
 * permission callback is held at a time, and each request replaces it.
 */
package com.talridex.rlsense.librlsense;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;

import com.talridex.rlsense.librlsense.RlTypes.RlDeviceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RlUsbManager {

    private Context mContext = null;
    /**
     * Built as the package name followed by ".USB_PERMISSION". The same string is used for the
     * PendingIntent and the receiver's filter, so the permission answer comes back to this
     * receiver.
     */
    private String mUsbPermissionAction = null;
    /**
     * Set once the receiver is registered, so register adds it only once and unregister knows
     * whether there is anything to remove.
     */
    private boolean mBRegistered = false;
    private PendingIntent mPermissionIntent = null;

    /**
     * Single slot that each requestUsbPermission call overwrites. An answer still pending from an
     * earlier request is delivered to whichever callbacks were passed last.
     */
    private RlUsbPermissionCallbacks mPermissionCallBack = null;
    private UsbManager mUsbManager = null;

    private List<RlDeviceStateChangeListener> mDeviceChangeListenersList = null;
    /**
     * Holds every connection this class opened, so destroy can close them. The descriptor given to
     * a granted callback belongs to one of these connections.
     */
    private List<UsbDeviceConnection> mUsbDeviceConnections = null;

    public RlUsbManager(Context context) {
        mContext = context;
        mUsbPermissionAction = context.getPackageName() + ".USB_PERMISSION";
        mDeviceChangeListenersList = new ArrayList<>();
        mUsbDeviceConnections = new ArrayList<UsbDeviceConnection>();

        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        register();
    }


    /**
     * Returns 0 when the listener is added, or -1 if an equal listener is already present, so each
     * listener is notified once per event.
     */
    public int registerDeviceChangeListener(RlDeviceStateChangeListener deviceListener) {
        if (false == mDeviceChangeListenersList.contains(deviceListener)) {
            mDeviceChangeListenersList.add(deviceListener);
            return 0;
        }
        return -1;
    }

    /**
     * Returns 0 when the listener is removed, or -1 if it was never registered.
     */
    public int unregisterDeviceChangeListener(RlDeviceStateChangeListener deviceListener) {
        if (mDeviceChangeListenersList.contains(deviceListener)) {
            mDeviceChangeListenersList.remove(deviceListener);
            return 0;
        }
        return -1;
    }

    /**
     * Returns null only when there is no context; otherwise it returns every attached device that
     * passes isValidDevice, which is all of them. The list is empty when nothing is attached, and
     * its order follows the HashMap and is unspecified.
     */
    public List<UsbDevice> getUsbDeviceList() {
        if (mContext == null) {
            return null;
        }

        List<UsbDevice> devList = new ArrayList<UsbDevice>();
        HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iter = deviceMap.values().iterator();
        while (iter.hasNext()) {
            UsbDevice device = iter.next();
            if (isValidDevice(device)) {
                devList.add(device);
            }
        }
        return devList;
    }

    /**
     * Always returns 0. If permission is already held, the granted callback runs synchronously
     * before this method returns; with null callbacks nothing is opened, and if openDevice returns
     * null no callback runs at all. Otherwise the answer arrives later in mUsbReceiver.
     */
    public int requestUsbPermission(UsbDevice device, RlUsbPermissionCallbacks callbacks) {
        mPermissionCallBack = callbacks;

        if (mUsbManager.hasPermission(device)) {
            if (mPermissionCallBack != null) {
                UsbDeviceConnection devConnec = openDevice(device);
                if (devConnec != null) {
                    mPermissionCallBack.onUsbPermissionGranted(devConnec.getFileDescriptor(), device);
                    // Tracked so destroy closes it later.
                    mUsbDeviceConnections.add(devConnec);
                }
            }
        } else {
            // Android may prompt the user; the answer comes back as a broadcast through
            // mPermissionIntent.
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
        return 0;
    }

    /**
     * Closes every connection opened through this manager, drops all listeners and unregisters the
     * receiver. It returns 0 on success.
     */
    public int destroy() {
        // An exception from any step skips the remaining closes, the clears and the unregister,
        // and gives -1.
        try {
            // Closing a connection ends the descriptor that was handed to onUsbPermissionGranted,
            // so whatever uses that descriptor should be finished before destroy.
            for (UsbDeviceConnection usbDeviceConnection : mUsbDeviceConnections) {
                usbDeviceConnection.close();
            }
            mUsbDeviceConnections.clear();
            mDeviceChangeListenersList.clear();
            unregister();
            return 0;
        } catch (Exception e) {}
        return -1;
    }

    /**
     * Returns 0 if the receiver was already registered or is registered now, and -1 when no
     * context is available.
     */
    private int register() {
        if (mBRegistered) {
            return 0;
        }

        if (mPermissionIntent == null && mContext != null) {
            // Mutable, so that Android can add the device and the answer to the intent, and explicit,
            // as Android 14 asks of a mutable one.
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(mUsbPermissionAction).setPackage(mContext.getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            IntentFilter filter = new IntentFilter(mUsbPermissionAction);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // This one receiver handles the permission result as well as attach and detach. Android 14
            // asks for the export flag; the answer comes from this app and the rest are system broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbReceiver, filter);
            }
            mBRegistered = true;
            return 0;
        }

        return -1;
    }

    /**
     * Removes the receiver only if it was registered, and always returns 0.
     */
    private int unregister() {
        if (mBRegistered) {
            mContext.unregisterReceiver(mUsbReceiver);
        }
        return 0;
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (mUsbPermissionAction.equals(action)) {
                // Locks the anonymous receiver object, not the enclosing RlUsbManager.
                synchronized (this) {
                    // A permission broadcast without a device is ignored, and no callback runs.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        // A missing granted flag defaults to false, so it is treated as a denial.
                        if (intent.getBooleanExtra(
                                UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            // With no callback set, a granted permission opens nothing.
                            if (mPermissionCallBack != null) {
                                UsbDeviceConnection deviceConn = openDevice(device);
                                if (deviceConn != null) {
                                    mPermissionCallBack.onUsbPermissionGranted(deviceConn
                                            .getFileDescriptor(), device);
                                    mUsbDeviceConnections.add(deviceConn);
                                } else {
                                    // Tries to open the device exactly once more. If that also
                                    // returns null, the callback reports a denial even though
                                    // Android granted permission.
                                    deviceConn = openDevice(device);
                                    if (deviceConn != null) {
                                        mPermissionCallBack.onUsbPermissionGranted(deviceConn
                                                .getFileDescriptor(), device);
                                        mUsbDeviceConnections.add(deviceConn);
                                    }else {
                                        mPermissionCallBack.onUsbPermissionDenied();
                                    }
                                }
                            }
                        } else {
                            if(mPermissionCallBack != null) {
                                mPermissionCallBack.onUsbPermissionDenied();
                            }
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }

                if (isValidDevice(device)) {
                    String name = device.getDeviceName();
                    String[] v = !TextUtils.isEmpty(name) ? name.split("/") : null;
                    int busnum = 0;
                    int devnum = 0;
                    if (v != null) {
                        busnum = Integer.parseInt(v[v.length-2]);
                        devnum = Integer.parseInt(v[v.length-1]);
                    }
                    // Listeners get the product id padded to four lowercase hex digits followed by
                    // the device name; for example, product id 4660 gives "[usb device]
                    // pid(0x1234) " plus the name, and 255 gives "pid(0x00ff)".
                    onDeviceStateChanged(RlDeviceState.RL_DEVICE_STATE_DISCONNECT,
                            "[usb device] pid(" + String.format("0x%04x", device.getProductId()) + ") "
                                    + device.getDeviceName());

                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null){
                    return;
                }

                if (isValidDevice(device)) {
                    // Uses the same message format as the detach case, with the CONNECT state.
                    onDeviceStateChanged(RlDeviceState.RL_DEVICE_STATE_CONNECT,
                            "[usb device] pid(" + String.format("0x%04x", device.getProductId()) + ") "
                                    + device.getDeviceName());
                }
            }

        }
    };

    /**
     * Returns null when Android cannot open the device, and callers check for that.
     */
    private UsbDeviceConnection openDevice(UsbDevice device) {
        return mUsbManager.openDevice(device);
    }

    /**
     * Calls each listener in turn, in registration order.
     */
    private void onDeviceStateChanged(RlDeviceState state, String info) {
        for (RlDeviceStateChangeListener deviceListener : mDeviceChangeListenersList) {
            deviceListener.onDeviceStateChanged(state, info);
        }
    }

    /**
     * Accepts every device, so getUsbDeviceList returns all attached devices and every attach or
     * detach event reaches the listeners.
     */
    private boolean isValidDevice(UsbDevice device) {
        return true;
    }

    /**
     * extraInfo is the "[usb device] pid(0x....) name" text built by the receiver.
     */
    public interface RlDeviceStateChangeListener {
        void onDeviceStateChanged(RlDeviceState state, String extraInfo);
    };

    /**
     * fd comes from getFileDescriptor on a connection this manager keeps open until destroy.
     */
    public interface RlUsbPermissionCallbacks {
        void onUsbPermissionGranted(int fd, UsbDevice device);

        void onUsbPermissionDenied();
    };

}
