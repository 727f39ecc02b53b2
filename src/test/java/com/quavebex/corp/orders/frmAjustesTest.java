package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.msc15.helpers.adapters.WidgetConfigAdapter;
import com.quavebex.corp.msc15.location.ConnectionEvent;
import com.quavebex.corp.msc15.location.GeoPreferences;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;
import com.quavebex.corp.msc15.modulemenu.Module;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings screen as the home menu opens it, its widget configuration and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class frmAjustesTest {

    private appPedidos app;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (appPedidos) RuntimeEnvironment.getApplication();
        StandInSession.newProcess();
        StandInSession.signedInPastGates(app);
        StandInSession.homeMenu(app, Section.Cuentas, Section.Pedidos, Section.Productos);
    }


    private frmAjustes open() {
        frmAjustes a = Robolectric.buildActivity(frmAjustes.class, new Intent().putExtra("nombreModulo", "Configuración")
                .putExtra("idModulo", Section.Configuracion.getCode())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The row of the settings list with that title. */
    private static View row(frmAjustes a, String title) {
        ListView list = a.findViewById(R.id.lvAjustes);
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (title.contentEquals(((TextView) v.findViewById(R.id.textViewTitle)).getText())) return v;
        }
        throw new AssertionError(title);
    }

    @Test
    public void anAlertFlagIsStoredAndReadByTheAlertCode() {
        View gps = row(open(), "GPS ON/OFF");
        gps.findViewById(R.id.btnVibrar).performClick();
        gps.findViewById(R.id.btnAudio).performClick();
        gps.findViewById(R.id.btnAudio).performClick();

        // the alert of the GPS going off vibrates, with no sound
        GeoPreferences geo = new GeoPreferences(app);
        geo.setScheduleActive(true);
        geo.notifyEvent(app, ConnectionEvent.GpsOff);
        assertEquals(500, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertFalse(app.getSettingsDao().isSoundEnabled("GPS ON/OFF"));
        // and the screen shows the stored flags again
        View again = row(open(), "GPS ON/OFF");
        assertNull(((ImageView) again.findViewById(R.id.imgVibrar)).getColorFilter());
        assertTrue(((ImageView) again.findViewById(R.id.imgAudio)).getColorFilter() != null);
    }

    @Test
    public void theWidgetShowsTheConfiguredModulesAndAButtonOpensItsModule() {
        row(open(), "CONFIGURAR WIDGET").findViewById(R.id.itemsConfig).performClick();
        Intent config = shadowOf(app).getNextStartedActivity();
        frmWidgetConfig c = Robolectric.buildActivity(frmWidgetConfig.class, config).setup().get();
        RecyclerView list = c.findViewById(R.id.listaModulos);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Pedidos and Cuentas chosen for the widget; then Cuentas, the first, dragged below Pedidos
        for (String name : new String[]{"Pedidos", "Cuentas"}) {
            View item = (View) StandInSession.withText(list, name).getParent();
            while (item.getParent() != list) item = (View) item.getParent();
            item.findViewById(R.id.btnVibrar).performClick();
        }
        ((WidgetConfigAdapter) list.getAdapter()).moveItem(0, 1);
        List<Module> chosen = app.getOrderDatabase().getModules(null, MenuPosition.WidgetMenu, app.getPackageId());
        assertEquals(2, chosen.size());
        assertEquals("Pedidos", chosen.get(0).getName());
        assertEquals("Cuentas", chosen.get(1).getName());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(frmWidget.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.view0).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.view1).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.view2).getVisibility());
        assertEquals("¡Hola! " + app.getCurrentUser().getEmail(), ((TextView) widget.findViewById(R.id.nameUser)).getText().toString());

        // the home screen is open: the first button opens the first module there
        Robolectric.buildActivity(frmPrincipal.class, new Intent().putExtra("idu", 1).putExtra("ide", 1)).setup();
        shadowOf(app).clearNextStartedActivities();
        app.setActivated(true);
        app.setLoggedIn(true);
        widget.findViewById(R.id.view0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(frmPrincipal.class.getName(), home.getComponent().getClassName());
        assertEquals(chosen.get(0).getModuleId(), home.getIntExtra("modulo", 0));
        assertEquals(chosen.get(0).getName(), home.getStringExtra("nombreModulo"));
    }

    @Test
    public void clearDataAsksFirstThenEmptiesTheOrdersAndRestartsAtTheSplash() {
        app.getOrderDatabase().saveOrder(10, "M-1-7", "2026-12-16", "55", "Bodega Central", "0", "12.00", "112.00", 3, 0, "S", 1, 1,
                "P-10", "2026-12-17", "", 1, 0, 0, 0, 0, "", 0, 0);
        frmAjustes a = open();
        row(a, "LIMPIAR DATOS").findViewById(R.id.itemsConfig).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(app).getNextStartedActivity());
        StandInSession.withText(confirm.getWindow().getDecorView(), app.getString(R.string.aceptar_limpiar_datos)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(frmSplash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(app.getOrderDatabase().query("SELECT * FROM PEDD").moveToFirst());
    }
}
