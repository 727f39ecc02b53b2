package com.quavebex.corp.orders;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import app.network.EndpointsFactory;
import com.quavebex.corp.msc15.login.interactors.AppSetup;

/**
 * A device past its gates, as the app itself leaves it: the user granted the runtime permissions,
 * the activation (AppSetup) stored the device id, the active line and the server, the enterprise
 * and users sync stored EMPPARAM, USR and TMPUSR (user 1 of the stand-in's seed, not remembered).
 */
public final class ActivatedDevice {

    public static final String IMEI = "356938035643809";
    public static final String USER = "jperez";
    public static final String PASSWORD = "Ventas2024";

    private ActivatedDevice() {
    }

    public static void set(appPedidos app, String serverUrl) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(EndpointsFactory.SERVER_SETTING, serverUrl).commit();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppSetup setup = new AppSetup(app);
        setup.updateActiveState(true);
        setup.setActiveLine(true);
        setup.saveImei(IMEI);
        setup.switchServer(1);
        app.getParameterStore().saveParams(1, 1, "Q", "Departamento", "Municipio", "IVA", 12, 2, "US$", "",
                "14.6349", "-90.5069", "Adm#Andina24", 1, 1, 1, 60, 300, 15, 60, 1);
        app.getUserRepository().insertUser(1, USER, PASSWORD, "Juan Pérez Gómez", 1, 1, "Bodega Central", 1, 1, 0, 0);
        app.getUserRepository().loginUser(USER, PASSWORD, 0);
    }
}
