package com.quavebex.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.quavebex.corp.orders.appPedidos;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * The app's runtime permissions: whether one is granted, which ones the app still lacks, and the
 * request itself, which the manager runs in the current screen (through a headless fragment) and
 * whose answer it hands to a PermissionResultListener.
 */
public class PermissionManager {

    /** Runtime permissions the app's features check, with the last SDK level that still asks for them. */
    private static final String[] RUNTIME_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    private static final int[] MAX_SDK = {
            Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MAX_VALUE, Integer.MAX_VALUE, Build.VERSION_CODES.S_V2, Build.VERSION_CODES.P,
    };
    private static final String FRAGMENT_TAG = "com.quavebex.permission.request";
    private static final int REQUEST_CODE = 4711;

    private static PermissionManager instance;

    private final Context appContext;
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    private PermissionManager(Context context) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The shared manager; when context is a screen, requests are shown over it. */
    public static synchronized PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context);
        }
        if (context instanceof Activity) {
            instance.activityRef = new WeakReference<>((Activity) context);
        }
        return instance;
    }

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The runtime permissions the manifest declares and this Android version asks for, not granted yet. */
    public List<String> getMissingPermissions() {
        List<String> declared = new ArrayList<>();
        try {
            PackageInfo info = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                declared.addAll(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < RUNTIME_PERMISSIONS.length; i++) {
            String permission = RUNTIME_PERMISSIONS[i];
            if (Build.VERSION.SDK_INT <= MAX_SDK[i] && declared.contains(permission)
                    && !isPermissionGranted(permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Asks the user for the permissions over the current screen; the answer goes to listener.
     * Permissions already granted are answered at once. With showRationale, a permission that
     * Android advises explaining first is not asked: the listener gets showRationale=true so the
     * caller can explain and ask again.
     */
    public void requestPermissions(String[] permissions, boolean showRationale, PermissionResultListener listener) {
        List<String> pending = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                pending.add(permission);
            }
        }
        if (pending.isEmpty()) {
            listener.onPermissionResult(false, true, false, permissions.length > 0 ? permissions[0] : null);
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            activity = appPedidos.currentActivity;
        }
        if (activity == null || activity.isFinishing()) {
            Timber.w("No screen to ask for %s", pending);
            listener.onPermissionResult(false, false, false, pending.get(0));
            return;
        }
        if (showRationale) {
            for (String permission : pending) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    listener.onPermissionResult(true, false, false, permission);
                    return;
                }
            }
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = pending.toArray(new String[0]);
        fragment.listener = listener;
        FragmentManager fm = activity.getFragmentManager();
        Fragment previous = fm.findFragmentByTag(FRAGMENT_TAG);
        if (previous != null) {
            fm.beginTransaction().remove(previous).commitAllowingStateLoss();
        }
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /** Opens the system settings page of the app, where refused permissions can be granted. */
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", appContext.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /** Headless fragment that makes the system request and reports its result. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionResultListener listener;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null || listener == null) {
                // Recreated by the system without its request: nothing to report to.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            if (requestCode != REQUEST_CODE || listener == null) {
                return;
            }
            boolean granted = names.length > 0;
            boolean permanentlyDeclined = false;
            String first = names.length > 0 ? names[0] : null;
            String refused = null;
            for (int i = 0; i < names.length; i++) {
                if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    if (refused == null) {
                        refused = names[i];
                    }
                    // Refused and Android no longer advises explaining it: "don't ask again".
                    if (!shouldShowRequestPermissionRationale(names[i])) {
                        permanentlyDeclined = true;
                    }
                }
            }
            PermissionResultListener callback = listener;
            listener = null;
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            callback.onPermissionResult(false, granted, permanentlyDeclined, refused != null ? refused : first);
        }
    }
}
