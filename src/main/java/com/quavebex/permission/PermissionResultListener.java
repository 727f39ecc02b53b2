package com.quavebex.permission;

/**
 * Receives the outcome of PermissionManager.requestPermissions.
 */
public interface PermissionResultListener {

    /**
     * @param showRationale        the request was not made because Android advises explaining it first
     *                             (only when the caller asked for that)
     * @param granted              every requested permission is granted
     * @param permanentlyDeclined  a permission was refused with "don't ask again": only the app
     *                             settings screen can grant it now
     * @param permission           the first refused permission, or the first requested one when all
     *                             were granted
     */
    void onPermissionResult(boolean showRationale, boolean granted, boolean permanentlyDeclined, String permission);
}
