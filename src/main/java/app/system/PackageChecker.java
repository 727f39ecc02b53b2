/*
 * Answers two questions through the system services of a held Context: whether a service with a
 * given class name is running, and whether an installed package is enabled. getInstance lazily
 * creates one shared instance under synchronization, while the public constructor still allows
 * separate instances.
 */
package app.system;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;

import logging.core.Logger;

public class PackageChecker implements Serializable {

    @SuppressLint("StaticFieldLeak")
    private static PackageChecker instance = null;

    private Context context;

    /**
     * The first context passed is kept; later calls ignore their argument.
     */
    public static synchronized PackageChecker getInstance(Context context) {
        if (instance == null) {
            instance = new PackageChecker(context);
        }
        return instance;
    }

    public PackageChecker(Context context) {
        this.context = context;
    }

    public boolean isServiceRunning(String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares each running service's full class name, not its package. Integer.MAX_VALUE sets
        // no limit, and since Android 8.0 this list holds only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (packageName.equals(service.service.getClassName())) {
                Logger.info("%s.Running: true", packageName);
                return true;
            }
        }
        Logger.warn("%s.Running: false", packageName);
        return false;
    }

    public boolean isPackageEnabled(String packageName) {
        ApplicationInfo ai;
        PackageManager pm = context.getPackageManager();
        try {
            // An unknown package throws NameNotFoundException and yields false; a found package
            // reports its ApplicationInfo enabled flag.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
            return false;
        }
        return ai.enabled;
    }

}
