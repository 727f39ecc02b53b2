/*
 * Reports device state on demand: GPS provider, mobile and Wi-Fi connectivity, Wi-Fi radio state,
 * a network class code, and battery level and charging. Each method reads a system service or the
 * sticky battery broadcast afresh from the given Context, so there is no shared state and no call
 * order. All methods but the two battery ones wrap their work in a catch-all and return a fixed
 * default on failure: false, or 3 for getNetworkType.
 */
package com.quavebex.corp.msc15.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

public class NetworkStatus {

    public boolean isGpsEnabled(Context context) {
        boolean enabled = false;
        try {
            // Uses the application context for the LocationManager lookup; a missing service or
            // any exception leaves the result false.
            LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) {}
        return enabled;
    }

    public boolean isNetworkConnectedOrConnecting(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                // Below API 23, once any network is active, the result is the mobile network's own
                // state, whichever network is active; from API 23 on it is true only when the
                // active network itself is mobile and connected or connecting.
                if (activeNetwork != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    // If the device reports no mobile network info, the exception from this call
                    // is caught and false is returned.
                    connected = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
                } else if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connected = connectivity.getActiveNetworkInfo().isConnectedOrConnecting();
                }
            }
        } catch (Exception ignore) {}
        return connected;
    }

    public boolean isWifiEnabled(Context context) {
        boolean enabled = false;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) enabled = wifiManager.isWifiEnabled();
        } catch (Exception ignore) {}
        return enabled;
    }

    public int getBatteryLevel(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the current sticky ACTION_BATTERY_CHANGED
        // intent; nothing stays registered.
        Intent intent = context.registerReceiver(null, filter);
        // Returns the raw EXTRA_LEVEL value, not scaled by EXTRA_SCALE, -1 when the extra is
        // absent, and 0 when no intent is available.
        return intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
    }

    public boolean isPluggedIn(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = context.registerReceiver(null, filter);
        boolean charging = false;
        if (intent != null) {
            // A missing extra gives -1, which matches no plug type, so the result stays false.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            charging = (plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB);
            // Wireless charging counts only from API 17, where BATTERY_PLUGGED_WIRELESS exists.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                charging = charging || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            }
        }
        return charging;
    }

    public int getNetworkType(Context context) {
        // Starts at 1, which is returned when there is no active or connected network; 2 means
        // Wi-Fi, 4 to 6 come from the mobile subtype groups below, and 3 covers any other type,
        // unlisted subtype or exception. Example: a connected mobile network with subtype 8 gives
        // 5.
        int networkType = 1;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr != null) {
                NetworkInfo info = conMgr.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkType = 2;
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        switch (info.getSubtype()) {
                            case 1: // NETWORK_TYPE_GPRS
                            case 2: // NETWORK_TYPE_EDGE
                            case 4: // NETWORK_TYPE_CDMA
                            case 7: // NETWORK_TYPE_1xRTT
                            case 11: // NETWORK_TYPE_IDEN
                                networkType = 4;
                                break;
                            case 3: // NETWORK_TYPE_UMTS
                            case 5: // NETWORK_TYPE_EVDO_0
                            case 6: // NETWORK_TYPE_EVDO_A
                            case 8: // NETWORK_TYPE_HSDPA
                            case 9: // NETWORK_TYPE_HSUPA
                            case 10: // NETWORK_TYPE_HSPA
                            case 12: // NETWORK_TYPE_EVDO_B
                            case 14: // NETWORK_TYPE_EHRPD
                            case 15: // NETWORK_TYPE_HSPAP
                                networkType = 5;
                                break;
                            case 13: // NETWORK_TYPE_LTE
                                networkType = 6;
                                break;
                            default:
                                networkType = 3;
                                break;
                        }
                    } else {
                        networkType = 3;
                    }
                }
            }
        } catch (Exception localException) {
            networkType = 3;
        }
        return networkType;
    }

    public boolean isNetworkAvailable(Context context) {
        boolean available = false;
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                // Any network type counts, and connecting counts as available.
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    available = true;
                }
            }
        } catch (Exception ignore) {}
        return available;
    }

    public boolean isWifiActive(Context context) {
        boolean active = false;
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                // With no active network getActiveNetworkInfo returns null; the resulting
                // exception is caught and false is returned.
                active = connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception ignore) {}
        return active;
    }
}
