/*
 * Decides whether a newer app version exists, keeping version state in the preference file that
 * the update screen also reads. isNewVersion takes the server's version when online and the last
 * cached one otherwise. It compares that with the installed version, caches the higher one, and
 * writes an install-history record through the application object. The context passed in must be
 * the appPedidos instance, because isNewVersion casts it.
 */
package com.quavebex.vas.corp.update.apk;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

import app.sync.remote.ServerSyncTask;

public class VersionChecker {

    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;



    public VersionChecker(Context cont)
    {
        appPedidos.currentMethod = "clsVersion.clsVersion(Activity cont)";

        this.context = cont;
        prefs = this.context.getApplicationContext().getSharedPreferences("VERSION_OFFLINE_VASCORP_18", Context.MODE_PRIVATE);
        editor = prefs.edit();

    }

    public java.util.Date getNotificationDate(){
        // Returns the epoch start when no date has been stored yet.
        long millis = prefs.getLong("NOTIFICATION_DATE", 0);
        java.util.Date date = new java.util.Date(millis);
        return date;
    }

    public void setNotificationDate(java.util.Date notificationDate){
        editor.putLong("NOTIFICATION_DATE", notificationDate.getTime());
        editor.commit();
    }


    /**
     * frmNuevaVersion reads this key to get the APK it downloads.
     */
    public void setUpdateUrl(String url){
        editor.putString("URL_ARCHIVO", url);
        editor.commit();
    }


    public boolean isNewVersion(ServerSyncTask session)
    {
        appPedidos.currentMethod = "clsVersion.isNewVersion(rjson js)";
        boolean bIsNewVersion = false;
        String sVersionWeb = "0";
        String sDBVersion = "0";
        int iVersionWeb;
        int iDBVersion;

        if (AppComponents.dialogs.isOnline(this.context))
        {
            sVersionWeb = session.checkAppVersion(this.context);
        }
        else
        {
            // When offline, the version cached by an earlier call is used instead of the server's
            // answer, or "0" when nothing is cached.
            sVersionWeb = prefs.getString("VS_OFFLINE", "0");
        }

        sDBVersion = AppComponents.device.getAppVersion(context);

        // Dots are stripped before parsing, so "2.1.0" becomes 210 and beats an installed "2.0.5"
        // at 205. Any other non-digit character makes parseInt throw.
        iVersionWeb = Integer.parseInt(sVersionWeb.replace(".", ""));
        iDBVersion = Integer.parseInt(sDBVersion.replace(".", ""));


        appPedidos main = (appPedidos) context;

        if (iVersionWeb > iDBVersion)
        {

            // The higher of the two versions is cached for the next offline check.
            editor.putString("VS_OFFLINE", sVersionWeb);
            editor.commit();
            main.setVersionWeb(sVersionWeb);
            bIsNewVersion = true;

        }
        else
        {
            editor.putString("VS_OFFLINE", sDBVersion);
            editor.commit();
        }


        // Before launching the installer, the update screen stores the version that was running.
        // When that matches the running version and an update URL is pending, a record with
        // updated = 1 is written and the pending state is cleared. Otherwise a still-pending
        // update is recorded with updated = 0.
        if (!main.getPendingUpdateUrl().equals("") && main.getStoredVersion().equals(sDBVersion)) {
            reportVersion(main, true);
            main.setLastUpdate("");
            main.setStoredVersion(AppComponents.device.getAppVersion(this.context));
            main.setUpdateRequired(false);
        } else if (main.isUpdatePending()){
            reportVersion(main, false);
            main.setUpdateRequired(false);
        }

        return  bIsNewVersion;
    }

    public void reportVersion(appPedidos main, boolean updated){
        main.getOrderDatabase().insertInstallHistory(main.getCurrentUser().getId(),
                AppComponents.device.getBrand(),
                main.getApplicationContext().getPackageName(),
                AppComponents.device.getAppVersion(main),
                main.getStoredVersion(),
                AppComponents.device.getImei(main),
                AppComponents.device.getModel(),
                AppComponents.device.getAndroidVersion(),
                AppComponents.dates.getLocalDateTime(),
                updated ? 1 : 0
        );
    }

}
