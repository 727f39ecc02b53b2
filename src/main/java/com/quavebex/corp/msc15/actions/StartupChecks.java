package com.quavebex.corp.msc15.actions;

import android.content.Context;

import com.quavebex.corp.msc15.developer.serversconfig.ServerPreferences;
import com.quavebex.corp.orders.AppComponents;

import java.util.ArrayList;
import java.util.List;

import corp.msc.pro.R;

/**
 * The production environments the splash probes, and whether a Play Store update is waiting.
 */
public class StartupChecks {

    /**
     * The environments to probe for this device's line, in the order kept in the server settings
     * ("CENAM,COL" by default; the developer screen can reorder them).
     */
    public static ServerEnvironment[] serversToProbe(Context context) {
        List<ServerEnvironment> environments = new ArrayList<>();
        for (String name : new ServerPreferences(context).getServers().split(",")) {
            switch (name.trim()) {
                case "CENAM":
                    environments.add(ServerEnvironment.productionServer);
                    break;
                case "COL":
                    environments.add(ServerEnvironment.productionColServer);
                    break;
                default:
                    break;
            }
        }
        return environments.toArray(new ServerEnvironment[0]);
    }

    /**
     * True when the version last published by the server (kept by VersionChecker as VS_OFFLINE) is
     * newer than the installed one and updates go through Play Store (KEY_TYPE_UPDATE is not "1",
     * the direct APK download).
     */
    public static boolean isStoreUpdatePending(Context context) {
        String published = context.getApplicationContext()
                .getSharedPreferences("VERSION_OFFLINE_VASCORP_18", Context.MODE_PRIVATE)
                .getString("VS_OFFLINE", "0");
        String installed = AppComponents.device.getAppVersion(context);
        boolean directDownload = "1".equals(AppComponents.dialogs.getStringPref(context,
                context.getString(R.string.KEY_TYPE_UPDATE)));
        try {
            return !directDownload
                    && Integer.parseInt(published.replace(".", "")) > Integer.parseInt(installed.replace(".", ""));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
