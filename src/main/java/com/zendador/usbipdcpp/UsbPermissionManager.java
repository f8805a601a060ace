package com.zendador.usbipdcpp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;

import java.util.Map;

/** The attached USB devices and the user's USB access decisions, from the system's broadcasts. */
public class UsbPermissionManager {
    private static final String ACTION_USB_PERMISSION = "com.zendador.usbipdcpp.USB_PERMISSION";

    public interface OnDeviceListChangedListener {
        void onDeviceListChanged();
    }

    public interface OnPermissionResultListener {
        void onPermissionResult(UsbDevice device, boolean granted);
    }

    private final Context context;
    private final UsbManager usbManager;
    private OnDeviceListChangedListener onDeviceListChangedListener;
    private OnPermissionResultListener onPermissionResultListener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                UsbDevice device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice.class);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (device != null && onPermissionResultListener != null) {
                    onPermissionResultListener.onPermissionResult(device, granted);
                }
            } else if (onDeviceListChangedListener != null) {
                onDeviceListChangedListener.onDeviceListChanged();
            }
        }
    };

    public UsbPermissionManager(Context context, UsbManager usbManager) {
        this.context = context.getApplicationContext();
        this.usbManager = usbManager;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        ContextCompat.registerReceiver(this.context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public Map<String, UsbDevice> getDeviceList() {
        return usbManager.getDeviceList();
    }

    public OnDeviceListChangedListener getOnDeviceListChangedListener() {
        return onDeviceListChangedListener;
    }

    public void setOnDeviceListChangedListener(OnDeviceListChangedListener listener) {
        onDeviceListChangedListener = listener;
    }

    public OnPermissionResultListener getOnPermissionResultListener() {
        return onPermissionResultListener;
    }

    public void setOnPermissionResultListener(OnPermissionResultListener listener) {
        onPermissionResultListener = listener;
    }

    /** Reports at once when access is already held; else asks the user, answered by broadcast. */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            if (onPermissionResultListener != null) {
                onPermissionResultListener.onPermissionResult(device, true);
            }
            return;
        }
        // The system fills in the device and the decision, so the intent must stay mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }
}
