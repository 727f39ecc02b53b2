/*
 * Groups stateless device and app queries and actions built on Android system services: package
 * and permission data, build fields, battery and power state, telephony, Bluetooth, running
 * processes, preferences, and starting services, activities and the dialer. The class has no
 * fields, so calls do not depend on each other; several methods first write a label into the
 * shared static appPedidos.currentMethod, which therefore holds the label of the most recently
 * entered one. Failures take one of three paths: logging and returning a fallback such as an empty
 * string, "0", "0.0", 0 or false; printing the stack trace; or throwing BusinessSystemException,
 * as the Play Store, battery-whitelist, power-save and Bluetooth checks do. checkDeviceAdmin and
 * checkPermissions read preferences and permission state through AppComponents.dialogs and open
 * screens when something is off.
 */
package com.quavebex.corp.msc15.helpers;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quavebex.common.exceptions.BusinessSystemException;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.permission.ActivateDeviceAdminActivity;
import com.quavebex.permission.PermissionManager;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import logging.core.Logger;

public class DeviceUtils {

    /*
     * Metodo que retorna los permisos solicitados por la app, otorgados o no segun el parametro.
     */
    public String getPermissions(Context ctx, boolean permiso) {
        // Stores a label in the shared static; the text differs from this method's name and is
        // kept as written, so anything that reads the field sees this string.
        appPedidos.currentMethod = "funAndroidOS.obtenerPermisosOtorgados(Context ctx, boolean permiso)";

        StringBuilder sb = new StringBuilder();
        final String appName = ctx.getApplicationContext().getPackageName();
        try {
            PackageManager pManager = ctx.getPackageManager();
            // GET_PERMISSIONS fills both requestedPermissions and requestedPermissionsFlags, and
            // the two arrays share indexes, so flag i belongs to permission i.
            PackageInfo appInfo = pManager.getPackageInfo(appName, PackageManager.GET_PERMISSIONS);
            String[] requestedpermissions = appInfo.requestedPermissions;
            // An app that requests no permissions has a null array here; the resulting
            // NullPointerException lands in the catch below and the method returns an empty
            // string.
            int count = requestedpermissions.length;
            for( int i =0; i < count; i++ ) {
                int sdkInt = android.os.Build.VERSION.SDK_INT;
                if( permiso ) {
                    // Bit test on the grant flag. For example, if CAMERA and INTERNET are granted,
                    // the result is "android.permission.CAMERA - android.permission.INTERNET".
                    if( ( appInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED ) != 0 ) {
                        // The separator is added only when something is already present, so the
                        // string never begins with " - ".
                        if( sb.length() > 0 )
                            sb.append( " - " );
                        sb.append( appInfo.requestedPermissions[ i ] );
                    }
                } else {
                    // This mirrors the branch above but keeps the entries whose grant bit is
                    // clear, which means permissions that were requested but not granted.
                    if( ( appInfo.requestedPermissionsFlags[ i ] & PackageInfo.REQUESTED_PERMISSION_GRANTED ) == 0 ) {
                        if( sb.length() > 0 )
                            sb.append( " - " );
                        sb.append(appInfo.requestedPermissions[ i ]);
                    }
                }
            }
        } catch( Exception e) {
            Logger.logException( e );
        }
        return sb.toString();
    }

    /*
     *Metodo que retorna la version de plataforma.
     */
    public String getAndroidVersion() {
        appPedidos.currentMethod = "funAndroidOS.getAndroidVersion()";
        // This is the user-visible release string, such as "14", not the numeric API level.
        return Build.VERSION.RELEASE;
    }

    public SharedPreferences getPreferences( Context context, String name ) {
        // MODE_PRIVATE limits the file to this app; asking again with the same name gives the same
        // preference file.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void startService(Context context, Intent intent, boolean isForegroundService) {
        try {
            // From API 26 a background app cannot start an ordinary service, so a foreground start
            // is used there. The started service must then promote itself to the foreground soon
            // afterwards. Older versions, and non-foreground requests, use the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isForegroundService) {
                androidx.core.content.ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ex) {
            // Start failures are only printed. The caller gets no signal that the service did not
            // start.
            ex.printStackTrace();
        }
    }

    /**
     * Registers a receiver for the app's own broadcasts: not exported where the flag exists (API 26
     * and up); the older call has no flag.
     */
    public void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /*
    * Metodo que retorna la marca del dispositivo.
    */
    public String getDeviceBrand() {
        appPedidos.currentMethod = "funAndroidOS.getMarcaDsp()";
        return Build.BRAND;
    }

    /*
     * Metodo que retorna el modelo del dispositivo.
     */
    public String getModel() {
        appPedidos.currentMethod = "funAndroidOS.getModelDsp()";
        return Build.MODEL;
    }

    /*
     * Metodo que indica si el modo avion esta activado.
     */
    @TargetApi(17)
    public boolean isAirplaneModeOn(Context context) {
        // The airplane-mode setting lives in Settings.System before API 17 and in Settings.Global
        // from 17 on. A missing value defaults to 0, which reads as off.
        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    public void clearPreferences(Context ctx, String preferenceName) {
        SharedPreferences sp = ctx.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // clear marks every key of this preference file for removal. apply updates memory at once
        // and writes in the background, and commit then writes synchronously. Its boolean result
        // is ignored.
        editor.clear();
        editor.apply();
        editor.commit();
    }

    /*
     * Metodo que comprueba el estado del administrador de dispositivo segun la configuracion.
     */
    public boolean checkDeviceAdmin(Context context) {
        // The activation screen opens only when all three hold: the device-admin setting is on,
        // admin is not active, and the hide-message setting is off. Example: setting on, admin
        // inactive, hide off leads to the screen and false.
        if (AppComponents.dialogs.getBooleanPref(context, context.getResources().getString(R.string.KEY_ACTIVE_DEVICE_ADMIN))
                && !AppComponents.dialogs.isDeviceAdminActive(context)
                && !AppComponents.dialogs.getBooleanPref(context, context.getResources().getString(R.string.KEY_OCULTAR_MNJ_ADMON_DISP))) {
            Intent myIntent = new Intent(context, ActivateDeviceAdminActivity.class);
            // NEW_TASK is required because the context passed in may not be an Activity.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
            return false;
        }
        // With the setting off but admin still active, admin is removed, and the method still
        // reaches the return of true.
        if (!AppComponents.dialogs.getBooleanPref(context, context.getResources().getString(R.string.KEY_ACTIVE_DEVICE_ADMIN))
                && AppComponents.dialogs.isDeviceAdminActive(context)) {
            AppComponents.dialogs.removeDeviceAdmin(context);
        }
        // The only false result is the one where the activation screen was launched.
        return true;
    }

    public void dial(Context context, String number) {
        // ACTION_DIAL only opens the dialer with the number filled in. It places no call, so no
        // call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.fromParts("tel", number, null));
        // If no app handles the intent, startActivity throws ActivityNotFoundException, which is
        // not caught here.
        context.startActivity(intent);
    }

    public boolean isInstalledFromPlayStore(Context args) throws BusinessSystemException {
        // A null context or package manager becomes a BusinessSystemException rather than
        // returning false.
        if (args == null) {
            throw new BusinessSystemException("Ha ocurrido un error técnico interno al obtener información del administrador de paquetes");
        }
        PackageManager pckManager = args.getPackageManager();
        if (pckManager == null) {
            throw new BusinessSystemException("No es posible acceder al administrador de paquetes");
        }

        try {
            ApplicationInfo applicationInfo = pckManager.getApplicationInfo(args.getPackageName(), 0);
            // The installer name is null when the app was not installed through an installer app,
            // for example by adb. Calling equals on the literal turns that case into false.
            String getBirdDstSource = pckManager.getInstallerPackageName(applicationInfo.packageName);

            // com.android.vending is the Google Play Store package, so only Play installs return
            // true.
            if ("com.android.vending".equals(getBirdDstSource)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
            // Only a lookup failure for the app's own package ends here; it is logged and rethrown
            // as the business exception.
            throw new BusinessSystemException("Ha ocurrido un error en el sistema al obtener info de Play Store");
        }
        return false;
    }

    public void clearHandler(Handler handler) {
        if (handler != null) {
            try {
                // Passing a null token removes every pending callback and message on this handler.
                // A null handler is simply skipped.
                handler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    public String getDeviceName() {
        String marcaFab = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive. Manufacturer "Google" with model "Google Pixel"
        // gives capitalize("Google Pixel"), which avoids a repeated brand, while "google" with
        // "Pixel 7" gives capitalize("google") + " Pixel 7".
        if (model.startsWith(marcaFab)) {
            return AppHelper.capitalize(model);
        } else {
            return AppHelper.capitalize(marcaFab) + " " + model;
        }
    }

    public boolean isIgnoringBatteryOptimizations(Context context) throws BusinessSystemException {
        if (context == null) {
            throw new BusinessSystemException("Ha ocurrido un error técnico interno al obtener información de lista blanca");
        }
        // The checks run in order: null context, missing PowerManager, then API below 23. Each
        // throws, so callers receive either a real answer or an exception, never a default value.
        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pManager == null) {
            throw new BusinessSystemException("No es posible acceder al administrador de energía");
        }
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // True means this package is on the list of apps exempt from battery optimization.
                // Any failure here is logged and rethrown as BusinessSystemException.
                return pManager.isIgnoringBatteryOptimizations(context.getPackageName());
            } catch (Exception e) {
                Logger.logException(e);
                throw new BusinessSystemException("Ha ocurrido un error en el sistema al obtener la información de lista blanca");
            }
        } else {
            throw new BusinessSystemException("Versión de SO no soportada para obtener info de lista blanca");
        }
    }

    public String getBatteryLevel(Context context) {
        appPedidos.currentMethod = "funAndroidOS.g_fnObtBateria()";
        int escalaBtc = 0;
        int porcentajeCarga = 0;
        double cargaBateria;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without actually registering anything.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
        if( batteryStatus != null ) {
            escalaBtc = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            porcentajeCarga = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // The float cast keeps the division from truncating, since integer 45/100 would give
            // 0. Level 45 with scale 100 gives 45.0 and "45", and level 1 with scale 3 gives
            // 33.33, which the int cast turns into "33".
            cargaBateria = (porcentajeCarga / (float) escalaBtc) * 100.0f;
            return String.valueOf((int) cargaBateria) ;
        }
        // "0" is returned when there is no sticky battery intent.
        return "0";
    }

    public String getImei(Context context) {
        appPedidos.currentMethod = "funAndroidOS.g_fnobtIMEI(Context ctx)";

        String imei = AppComponents.dialogs.getStringPref(context, context.getString(R.string.imei));
        try {
            // The value saved in preferences is used first. TelephonyManager is asked only when it
            // is empty, and a non-empty answer is saved so later calls skip the telephony lookup.
            if (TextUtils.isEmpty(imei)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // Without READ_PHONE_STATE, getDeviceId throws SecurityException. That is
                    // logged, and the method returns the empty preference value.
                    imei = tm.getDeviceId();
                }
                if (!TextUtils.isEmpty(imei)) {
                    AppComponents.dialogs.setPreference(context, context.getString(R.string.imei), imei);
                }
            }
        } catch (SecurityException ex) {
            Logger.logException(ex);
        } catch (Exception ex) {
            Logger.logException( ex );
        }
        return imei;
    }

    public String getAppVersion(Context context) {
        appPedidos.currentMethod = "funAndroidOS.getAppVersion(Context context)";
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure, including a missing package, gives the fixed version "0.0".
            versionName = "0.0";
        }
        return versionName;
    }

    public String getAppPackageName(Context con) {
        appPedidos.currentMethod = "funAndroidOS.getAppPackageName(Context con)";
        return con.getApplicationContext().getPackageName();
    }

    /**
     * Obtiene el nombre del proceso de la app que esta en ejecución
     */
    public String getProcessName(Context c) {
        if (c != null) {
            // The running processes are scanned for the one whose pid matches this process. A null
            // context, a missing ActivityManager or no match all give "".
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
                    if (appProcess.pid == pid) {
                        return appProcess.processName;
                    }
                }
            }
        }
        return "";
    }

    public boolean isSdCardPresent() {
        appPedidos.currentMethod = "funAndroidOS.isSDCardPresent()";
        // Only a read-write mount counts as present; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /*
     * Retorna los paquetes en ejecucion que no son del sistema y que solicitan el permiso de ubicacion simulada.
     */
    public List<String> getMockLocationApps(Context c) {
        // Package names are gathered from three sources: the pkgList of each running process, the
        // top activity of up to 1000 running tasks, and up to 1000 running services. The names are
        // then deduplicated and filtered twice.
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<String> ServiceList = new ArrayList<>();
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    for (String pkg : processInfo.pkgList) {
                        ServiceList.add(pkg);
                    }
                }
            }

            try {
                // The task query is wrapped on its own. A failure, such as a task with no top
                // activity, is printed and ends the task loop, but the service list is still
                // collected.
                List<ActivityManager.RunningTaskInfo> runningAppList = am.getRunningTasks(1000);
                for (ActivityManager.RunningTaskInfo runningInfo : runningAppList) {
                    ServiceList.add(runningInfo.topActivity.getPackageName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<ActivityManager.RunningServiceInfo> svcList = am.getRunningServices(1000);
            for (ActivityManager.RunningServiceInfo si : svcList) {
                ServiceList.add(si.service.getPackageName());
            }
        }
        // Passing the names through a HashSet removes duplicates, so the order of the returned
        // list is unspecified.
        List<String> ServiceListRemovingDuplicated = new ArrayList<>(new HashSet<>(ServiceList));

        // Both filters walk backwards, so removing index i does not shift entries that have not
        // been visited yet.
        for (int i = ServiceListRemovingDuplicated.size() - 1; i >= 0; i--) {
            String packName = ServiceListRemovingDuplicated.get(i);
            PackageManager packageManager = c.getPackageManager();
            boolean isSystemApp = false;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packName, 0);
                isSystemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (isSystemApp) {
                ServiceListRemovingDuplicated.remove(i);
            }
        }

        for (int i = ServiceListRemovingDuplicated.size() - 1; i >= 0; i--) {
            String packName = ServiceListRemovingDuplicated.get(i);
            PackageManager packageManager = c.getPackageManager();
            boolean USES_PERMISSION = false;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packName, PackageManager.GET_PERMISSIONS);
                if (packageInfo.requestedPermissions != null) {
                    // check if uses ACCESS_MOCK_LOCATION permissions
                    for (String permission : packageInfo.requestedPermissions) {
                        // An exact string match on the mock-location permission name; a package
                        // that requests no permissions is dropped.
                        if (permission.equals("android.permission.ACCESS_MOCK_LOCATION")) {
                            USES_PERMISSION = true;
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (!USES_PERMISSION) {
                ServiceListRemovingDuplicated.remove(i);
            }
        }
        return ServiceListRemovingDuplicated;
    }

    public int getTargetSdkVersion(Context c) {
        try {
            // If the package is not found, the method returns 0 after printing the stack trace.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean isCharging(Context context) {
        boolean isBatteryCharging = false;
        // API 23 and above ask BatteryManager directly. Older versions read the status from the
        // sticky battery intent, where charging or full both count as charging, and a missing
        // status (-1) gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {
                isBatteryCharging = batteryManager.isCharging();
            }
        } else {
            IntentFilter intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, intentfilter);
            if (batteryStatus != null) {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                isBatteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            }
        }
        return isBatteryCharging;
    }

    /*
 * Metodo que retorna la marca del dispositivo.
 */
    public String getBrand() {
        // This returns the same value as getDeviceBrand but does not update
        // appPedidos.currentMethod.
        return Build.BRAND;
    }

    /*
     * Metodo que retorna la version de plataforma junto con el nivel de API.
     */
    public String getAndroidVersionWithSdk() {
        // Locale.US keeps the API number in ASCII digits. Release "14" on API 34 gives "14 (34)".
        return String.format(Locale.US, "%s (%d)", Build.VERSION.RELEASE, Integer.valueOf(Build.VERSION.SDK_INT));
    }

    public boolean isPowerSaveMode(Context context) throws BusinessSystemException {
        if (context == null) {
            throw new BusinessSystemException("Ha ocurrido un error técnico interno al obtener información de ahorro batería");
        }
        // The guard order and the exceptions match isIgnoringBatteryOptimizations: null context,
        // missing PowerManager and API below 23 all throw.
        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pManager == null) {
            throw new BusinessSystemException("No es posible acceder al administrador de energía");
        }
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                return pManager.isPowerSaveMode();
            } catch (Exception e) {
                Logger.logException(e);
                throw new BusinessSystemException("Ha ocurrido un error en el sistema al obtener la información de ahorro batería");
            }
        } else {
            throw new BusinessSystemException("Versión de SO no soportada para obtener info de ahorro batería");
        }
    }

    public boolean checkPermissions(Context context, String title) {
        // Returns true only when nothing is missing. Otherwise it opens the permissions screen
        // (frmDialogPermissions has no title, so both branches open it alike), which goes back to
        // the home screen once they are granted, and returns false. title must not be null.
        PermissionManager mPermissionManager = PermissionManager.getInstance(context);
        final List<String> missingPermissions = mPermissionManager.getMissingPermissions();
        final int missingSize = missingPermissions.size();
        if (missingSize > 0) {
            if (!title.equals("")) {
                AppComponents.dialogs.checkPrincipalPermissions(context);
            } else {
                AppComponents.dialogs.checkPrincipalPermissions(context);
            }
            return false;
        }
        return true;
    }

    public boolean isBluetoothOn() throws BusinessSystemException {
        // getDefaultAdapter is null on devices without Bluetooth, and the method then returns
        // false.
        final BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBTAdapter != null) {
            try {
                // Compruebo que el bluetooth esté encendido
                if (mBTAdapter.isEnabled() && mBTAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    return true;
                }
            } catch (Exception e) {
                Logger.logException(e);
                throw new BusinessSystemException("Ha ocurrido un error en el sistema al obtener la información del bluetooth");
            }
        }
        return false;
    }
}
