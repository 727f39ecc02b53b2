package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import app.db.DataUsageDbHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.srvSendAnalitics;
import com.quavebex.corp.msc15.services.srvSendDataUsage;

import corp.msc.pro.R;

import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

/** The data-usage report as the home menu opens it, and the upload of the usage and the screens' use the sync sends. */
@RunWith(RobolectricTestRunner.class)
public class frmdatausageTest {

    @Test
    public void theReportListsStoredUsageAndTheUploadsReachTheStandIn() throws Exception {
        appPedidos app = (appPedidos) RuntimeEnvironment.getApplication();
        StubServer server = StandInSession.startServer(app);
        try {
            StandInSession.signedInPastGates(app, Section.ConsumoDatos);
            StandInSession.homeMenu(app, Section.ConsumoDatos);
            // the module catalogue the menu sync stores, and three calls the app's requests recorded
            app.getUsageRepository().saveModule(Section.Pedidos.getCode(), "Pedidos", "pedidos", 1);
            app.getUsageRepository().saveModule(Section.Cuentas.getCode(), "Cuentas", "cuentas", 1);
            app.getUsageRepository().saveUsage("OrdersSync", "sendOrder", Section.Pedidos.getCode(), 1, 1, 2048, 0, 0, 0, 1);
            app.getUsageRepository().saveUsage("OrdersSync", "sendOrder", Section.Pedidos.getCode(), 1, 1, 3072, 0, 0, 0, 1);
            app.getUsageRepository().saveUsage("AccountSync", "syncAccounts", Section.Cuentas.getCode(), 1, 1, 3584, 0, 0, 0, 1);

            // home -> the data-usage module, with the permissions the home screen checks granted
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            ActivityController<frmPrincipal> home = Robolectric.buildActivity(frmPrincipal.class, new Intent().putExtra("idu", 1)
                    .putExtra("ide", 1).putExtra("user", "jperez").putExtra("ida", 1).putExtra("idp", 1)).setup();
            StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
            GridView grid = home.get().findViewById(R.id.gridContainerMenu);
            grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
            home.pause();
            ActivityController<frmdatausage> module = Robolectric.buildActivity(frmdatausage.class, shadowOf(app).getNextStartedActivity()).setup();
            frmdatausage report = module.get();
            StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
            ViewGroup rows = report.findViewById(R.id.detalle);
            assertEquals(2, rows.getChildCount());
            assertEquals("Pedidos", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());
            assertEquals("3.00 MB", ((TextView) rows.getChildAt(0).findViewById(R.id.txtDetalle2)).getText().toString());
            assertEquals("3.50 MB", ((TextView) report.findViewById(R.id.consumo)).getText().toString());
            assertNotNull(((LineChart) report.findViewById(R.id.lineChart1)).getData());

            // a day's usage is sent once the day is over: the sync writes its file, the service uploads it
            ContentValues yesterday = new ContentValues();
            String day = AppComponents.dates.formatDateOnly(new java.util.Date(System.currentTimeMillis() - 86_400_000L));
            yesterday.put("requestDateTime", day + " 10:00:00");
            DataUsageDbHelper.getInstance(app).getWritableDatabase().update("DataUsage", yesterday, null, null);
            new SyncRunner(app).syncUsage();
            Intent upload = shadowOf(app).getNextStartedService();
            assertEquals(srvSendDataUsage.class.getName(), upload.getComponent().getClassName());
            Robolectric.buildIntentService(srvSendDataUsage.class, upload).create().handleIntent();
            List<JsonObject> sent = server.table("CONSUMO_DATOS");
            assertEquals(2, sent.size());
            assertEquals(Section.Pedidos.getCode(), sent.get(0).get("IdModulo").getAsInt());
            assertEquals("2", sent.get(0).get("Peticiones").getAsString());

            // back home: the screens' use (MST_USE_APP) of a past day goes the same way, by srvSendAnalitics
            module.pause().stop().destroy();
            home.resume();
            ContentValues past = new ContentValues();
            past.put("fecha", day);
            past.put("fechaUltimaConsulta", day + " 10:00:00");
            DataUsageDbHelper.getInstance(app).getWritableDatabase().update("MST_USE_APP", past, null, null);
            new SyncRunner(app).closeUsage();
            Intent analytics = shadowOf(app).getNextStartedService();
            assertEquals(srvSendAnalitics.class.getName(), analytics.getComponent().getClassName());
            Robolectric.buildIntentService(srvSendAnalitics.class, analytics).create().handleIntent();
            List<JsonObject> uses = server.table("USO_APP");
            uses.sort(Comparator.comparingInt(u -> u.get("IdModulo").getAsInt()));
            assertEquals(2, uses.size());
            // the module's screen, shown once, and home, shown before it and again after it
            assertEquals(Section.ConsumoDatos.getCode(), uses.get(0).get("IdModulo").getAsInt());
            assertEquals(ScreenId.ModuloPadre.getCode(), uses.get(0).get("IdPantalla").getAsInt());
            assertEquals(1, uses.get(0).get("CantConsulta").getAsInt());
            assertEquals(Section.Home.getCode(), uses.get(1).get("IdModulo").getAsInt());
            assertEquals(2, uses.get(1).get("CantConsulta").getAsInt());
        } finally {
            StandInSession.stop(server);
        }
    }
}
