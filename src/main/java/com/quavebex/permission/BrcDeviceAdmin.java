package com.quavebex.permission;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-administrator component (manifest receiver with res/xml/device_admin), the one
 * AppHelper asks the user to activate and checks with DevicePolicyManager.isAdminActive.
 */
public class BrcDeviceAdmin extends DeviceAdminReceiver {
}
