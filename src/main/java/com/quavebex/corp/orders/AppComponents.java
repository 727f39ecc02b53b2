package com.quavebex.corp.orders;

import app.codec.AesCipher;

import com.quavebex.corp.msc15.helpers.AppHelper;
import com.quavebex.corp.msc15.helpers.DateUtils;
import com.quavebex.corp.msc15.helpers.DeviceUtils;
import com.quavebex.corp.msc15.helpers.LocationUtils;
import com.quavebex.corp.msc15.helpers.MapHelper;
import com.quavebex.corp.msc15.helpers.NetworkStatus;
import com.quavebex.corp.msc15.helpers.NotificationHelper;
import com.quavebex.corp.msc15.helpers.SqlQueryHelper;
import com.quavebex.corp.msc15.helpers.ThemeHelper;
import com.quavebex.util.LogWriter;

/**
 * Interface fields are implicitly public static final, so each helper here is one shared instance,
 * created when the interface is first initialized.
 */
public interface AppComponents {
    AppHelper dialogs = new AppHelper();
    DeviceUtils device = new DeviceUtils();
    DateUtils dates = new DateUtils();
    LocationUtils location = new LocationUtils();
    NetworkStatus network = new NetworkStatus();
    MapHelper map = createMap();
    static MapHelper createMap() {
        NotificationHelper notifications = new NotificationHelper();
        return new MapHelper();
    }
    SqlQueryHelper sqlQuery = new SqlQueryHelper();
    ThemeHelper theme = new ThemeHelper();
    PendingSync sync = new PendingSync();
    AesCipher crypto = new AesCipher();
    LogWriter errorReporter = new LogWriter();
    BroadcastSender broadcasts = new BroadcastSender();

}
