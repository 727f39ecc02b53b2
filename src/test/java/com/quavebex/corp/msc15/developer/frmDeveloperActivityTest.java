package com.quavebex.corp.msc15.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.msc15.actions.StartupChecks;
import com.quavebex.corp.msc15.actions.ServerEnvironment;
import com.quavebex.corp.msc15.developer.serversconfig.ConfAmbienteActivity;
import com.quavebex.corp.msc15.developer.serversconfig.ServersAdapter;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.brcAlalmDozeApp;
import com.quavebex.corp.orders.frmPrincipal;
import com.quavebex.corp.orders.frmSplash;

import corp.msc.pro.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The developer screen as the home menu's Developer module opens it, on a device past its gates. */
@RunWith(RobolectricTestRunner.class)
public class frmDeveloperActivityTest {

    private static final Intent HOME = new Intent().putExtra("idu", 1).putExtra("ide", 1).putExtra("user", "jperez")
            .putExtra("ida", 1).putExtra("idp", 1).putExtra("fromLogin", true);
    private appPedidos app;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (appPedidos) RuntimeEnvironment.getApplication();
        StandInSession.newProcess();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        StandInSession.signedInPastGates(app);
        StandInSession.homeMenu(app, Section.Cuentas, Section.Pedidos, Section.Developer);
    }


    private frmDeveloperActivity openFromHome() {
        frmPrincipal home = Robolectric.buildActivity(frmPrincipal.class, HOME).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.gridContainerMenu);
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(frmDeveloperActivity.class.getName(), intent.getComponent().getClassName());
        frmDeveloperActivity dev = Robolectric.buildActivity(frmDeveloperActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dev;
    }

    @Test
    public void aModuleSwitchedOffLeavesTheHomeMenu() {
        frmDeveloperActivity dev = openFromHome();
        View row = (View) StandInSession.withText(dev.findViewById(R.id.list), Section.Cuentas.name()).getParent();
        SwitchCompat toggle = row.findViewById(R.id.switchButton);
        assertTrue(toggle.isChecked());
        toggle.performClick();

        frmPrincipal home = Robolectric.buildActivity(frmPrincipal.class, HOME).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.gridContainerMenu);
        assertEquals(2, grid.getChildCount());
        assertEquals(Section.Pedidos.name(), ((TextView) grid.getChildAt(0).findViewById(R.id.nameModule)).getText().toString());
    }

    @Test
    public void configTogglesAreStoredWhereTheAppReadsThem() {
        frmDeveloperActivity dev = openFromHome();
        // the active log: LogWriter writes its day file only while it is on
        dev.findViewById(R.id.btnActiveLog).performClick();
        assertTrue(AppComponents.dialogs.getBooleanPref(app, app.getString(R.string.KEY_ACTIVE_LOG)));
        // the doze level: the keep-alive alarm is armed at once
        dev.findViewById(R.id.btnDozeMode).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(brcAlalmDozeApp.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        dev.findViewById(R.id.btnDozeMode).performClick(); // and off again
        assertNull(alarms.getNextScheduledAlarm());
        // the server environment the app builds its URLs for
        ((RadioButton) dev.findViewById(ServerEnvironment.qaServer.getCode())).setChecked(true);
        assertEquals(ServerEnvironment.qaServer, app.getServerEnvironment());
        // the database export: a blank name is refused, a name writes the copy
        dev.findViewById(R.id.btnExportBd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.txtEditar)).setText("MSC_General");
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
        File[] copies = new File(app.getFilesDir(), "dbmsc").listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().startsWith("MSC_General_") && copies[0].length() > 0);
    }

    @Test
    public void serverOrderIsStoredAndTheAppRestartsAtTheSplash() {
        openFromHome().findViewById(R.id.btnConfAmbiente).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ConfAmbienteActivity conf = Robolectric.buildActivity(ConfAmbienteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = conf.findViewById(R.id.toolbar);
        // nothing changed: nothing is stored, the screen stays
        toolbar.getMenu().performIdentifierAction(1, 0);
        assertFalse(conf.isFinishing());
        // the second server dragged above the first
        ((ServersAdapter) ((RecyclerView) conf.findViewById(R.id.rvServers)).getAdapter()).moveItem(0, 1);
        toolbar.getMenu().performIdentifierAction(1, 0);
        assertTrue(conf.isFinishing());
        assertEquals(frmSplash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ServerEnvironment.productionColServer, StartupChecks.serversToProbe(app)[0]);
        // and back: against the stored order, that is a change too
        conf = Robolectric.buildActivity(ConfAmbienteActivity.class, intent).setup().get();
        ((ServersAdapter) ((RecyclerView) conf.findViewById(R.id.rvServers)).getAdapter()).moveItem(0, 1);
        ((Toolbar) conf.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        assertTrue(conf.isFinishing());
        assertEquals(ServerEnvironment.productionServer, StartupChecks.serversToProbe(app)[0]);
    }
}
