package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import app.db.OrderDatabase;
import app.network.EndpointsFactory;
import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.cuentas.frmCuentasActivity;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;
import com.quavebex.corp.msc15.modulemenu.Module;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itsrvInicioCierreSesion;

import corp.msc.pro.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StubServer;

/**
 * The home screen as login and sync open it (session extras, fromLogin), on the menu a sync stores
 * for the device's package, past the device-status gate.
 */
@RunWith(RobolectricTestRunner.class)
public class frmPrincipalTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        appPedidos.rememberSession.set(false);   // a new process: static state as it starts
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(EndpointsFactory.SERVER_SETTING, server.baseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // past activation and the device-status gate: the device's IMEI, line and package active, package 1
        AppComponents.dialogs.setPreference(app, app.getString(R.string.imei), "356938035643809");
        AppComponents.dialogs.setActiveLine(app, true);
        app.setPackageId(1);
        app.setPackageActive(true);
        // the signed-in user (TMPUSR) and the company parameters of its enterprise
        app.getUserRepository().insertUser(1, "jperez", "Ventas2024", "Juan Pérez Gómez", 1, 1, "Bodega Central", 1, 1, 0, 0);
        app.getUserRepository().loginUser("jperez", "Ventas2024", 1);
        // the company parameters and the menu a sync stores for package 1: its containers (colours, active flag, reorderable) and modules
        StandInSession.homeMenu(app);
        OrderDatabase db = app.getOrderDatabase();
        module(db, Section.Cuentas, "Cuentas", "cuentas", MenuPosition.GridView, 1);
        module(db, Section.Pedidos, "Pedidos", "pedidos", MenuPosition.GridView, 2);
        module(db, Section.Productos, "Productos", "productos", MenuPosition.GridView, 3);
        module(db, Section.Actividades, "Actividades", "actividades", MenuPosition.GridView, 4);
        module(db, Section.NavigationDrawer, "Menú", "navigation", MenuPosition.CabeceraLeft, 1);
        module(db, Section.Alertas, "Alerta", "alertas", MenuPosition.CabeceraRight, 1);
        module(db, Section.Sincronizar, "Sincronizar", "sincronizar", MenuPosition.BottomMenu, 1);
        module(db, Section.Configuracion, "Configuración", "configuracion", MenuPosition.BottomMenu, 2);
        module(db, Section.AcercaDe, "Acerca de", "acercade", MenuPosition.NavigationDrawer, 1);
        module(db, Section.CerrarSecion, "Cerrar sesión", "cerrarsesion", MenuPosition.NavigationDrawer, 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void module(OrderDatabase db, Section section, String name, String icon, MenuPosition zone, int order) {
        db.saveModule(section.getCode(), name, icon, 1);
        db.saveMenuConfig(section.getCode(), zone.getCode(), 1, order, Module.ModuleState.visible_activo.getCode());
    }

    /** frmPrincipal with the extras frmSincroniza passes on from the login screen. */
    frmPrincipal start() {
        Intent intent = new Intent(app, frmPrincipal.class);
        intent.putExtra("idu", 1);
        intent.putExtra("ide", 1);
        intent.putExtra("user", "jperez");
        intent.putExtra("pass", "Ventas2024");
        intent.putExtra("nomc", "Juan Pérez Gómez");
        intent.putExtra("mnd", "Q");
        intent.putExtra("ida", 1);
        intent.putExtra("idp", 1);
        intent.putExtra("fromLogin", true);
        frmPrincipal activity = Robolectric.buildActivity(frmPrincipal.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String name(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.nameModule)).getText().toString();
    }

    private static CardView card(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.contenedorprincipal);
    }

    /** The shown view whose text is text, e.g. a dialog's button or message. */
    private static TextView withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = withText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void homeShowsTheStoredModulesWithBadgesAndATapStartsThatModule() {
        app.getOrderDatabase().saveOrder(10, "M-1-7", "2026-12-16", "55", "Bodega Central", "0", "12.00", "112.00", 3, 0, "S", 1, 1,
                "P-10", "2026-12-17", "", 1, 0, 0, 0, 0, "", 0, 0);
        frmPrincipal activity = start();

        // the login is logged once, as the login screen sent the user here
        Intent log = shadowOf(app).getNextStartedService();
        assertEquals(itsrvInicioCierreSesion.class.getName(), log.getComponent().getClassName());
        assertEquals(1, log.getIntExtra("LogInOut", -1));
        assertTrue(app.isLoggedIn());

        GridView grid = activity.findViewById(R.id.gridContainerMenu);
        assertEquals(2, grid.getNumColumns());
        assertEquals(4, grid.getChildCount());
        assertEquals("Cuentas", name(grid, 0));
        assertEquals("Actividades", name(grid, 3));
        // the pending order is Pedidos' badge; Cuentas has none
        View pedidosBadge = grid.getChildAt(1).findViewById(R.id.flBackground);
        assertEquals(View.VISIBLE, pedidosBadge.getVisibility());
        assertEquals("1", ((TextView) pedidosBadge.findViewById(R.id.cantidad)).getText().toString());
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.flBackground).getVisibility());
        // an active module in the container's item colours
        assertEquals(Color.parseColor("#1565C0"), card(grid, 0).getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.parseColor("#FFFFFF"), ((TextView) grid.getChildAt(0).findViewById(R.id.nameModule)).getCurrentTextColor());
        // header, bottom bar and drawer hold their modules
        LinearLayout bottom = activity.findViewById(R.id.lvMenuPie);
        assertEquals(2, bottom.getChildCount());
        assertEquals("Juan Pérez Gómez", ((TextView) activity.findViewById(R.id.tvUsuario)).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(frmCuentasActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Section.Cuentas.getCode(), next.getIntExtra("idModulo", 0));
        assertEquals("Cuentas", next.getStringExtra("nombreModulo"));
        assertEquals(1, next.getIntExtra("idu", 0));
        assertNotNull(app.getPackageManager().resolveActivity(next, 0));

        // a module of the bottom bar opens the same way
        bottom.getChildAt(1).performClick();
        assertEquals(frmAjustes.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerLogoutLogsTheLogoutAndReturnsToLogin() throws Exception {
        frmPrincipal activity = start();
        shadowOf(app).clearStartedServices();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        LinearLayout left = activity.findViewById(R.id.lvMenuCabeceraLeft);
        left.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame drawn once the drawer's slide is over
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        ListView list = activity.findViewById(R.id.lvMenuNavigation);
        assertEquals(2, list.getCount());
        View logout = list.getAdapter().getView(1, null, list);
        assertEquals("Cerrar sesión", ((TextView) logout.findViewById(R.id.nameModule)).getText().toString());
        assertEquals(View.INVISIBLE, logout.findViewById(R.id.icon_premium).getVisibility());
        logout.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        withText(confirm.getWindow().getDecorView(), app.getString(R.string.aceptar_string)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(frmLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(app.isLoggedIn());
        Intent log = shadowOf(app).getNextStartedService();
        assertEquals(0, log.getIntExtra("LogInOut", -1));

        // the service keeps the event and sends it; once the server has it, it is deleted
        Robolectric.buildIntentService(itsrvInicioCierreSesion.class, log).create().handleIntent();
        List<JsonObject> sessions = server.table("HIST_SESION");
        assertEquals(1, sessions.size());
        assertEquals(1, sessions.get(0).get("IdUsuario").getAsInt());
        assertFalse(app.getLogInOutDao().queryLogInOuts("SELECT * FROM LOGINOUT").moveToFirst());
    }

    @Test
    public void aModuleOutsideThePackageOnlyShowsTheNotAvailableDialog() {
        app.getOrderDatabase().saveMenuConfig(Section.Productos.getCode(), MenuPosition.GridView.getCode(), 1, 3,
                Module.ModuleState.fuera_de_paquete.getCode());
        frmPrincipal activity = start();
        shadowOf(app).clearNextStartedActivities();
        GridView grid = activity.findViewById(R.id.gridContainerMenu);
        assertEquals("Productos", name(grid, 2));
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.flBackgroundStar).getVisibility());
        assertEquals(Color.parseColor("#B0BEC5"), card(grid, 2).getCardBackgroundColor().getDefaultColor());

        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.noDisponibleTitle), ((TextView) dialog.findViewById(R.id.txtTitulo)).getText().toString());
    }

    @Test
    public void draggingACellReordersTheGridAndBackStoresTheOrder() {
        frmPrincipal activity = start();
        GridView grid = activity.findViewById(R.id.gridContainerMenu);
        View first = grid.getChildAt(0);
        View second = grid.getChildAt(1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, grid.getItemIdAtPosition(0));

        float x0 = first.getLeft() + first.getWidth() / 2f, y0 = first.getTop() + first.getHeight() / 2f;
        float x1 = second.getLeft() + second.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y0, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        List<Module> stored = app.getOrderDatabase().getModules(null, MenuPosition.GridView, 1);
        assertEquals("Pedidos", stored.get(0).getName());
        assertEquals("Cuentas", stored.get(1).getName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pedidos", name(grid, 0));
    }

    @Test
    public void panicAlertSendsTheLocationToTheServer() {
        // the package has the (hidden) geolocation module, and the GPS has a fix of today
        app.getOrderDatabase().saveModule(Section.Geolocalizacion.getCode(), "Geolocalización", "geo", 1);
        app.getOrderDatabase().saveMenuConfig(Section.Geolocalizacion.getCode(), MenuPosition.GridView.getCode(), 1, 9,
                Module.ModuleState.invisible_activo.getCode());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(14.6349);
        fix.setLongitude(-90.5069);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        frmPrincipal activity = start();
        LinearLayout right = activity.findViewById(R.id.lvMenuCabecera);
        right.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<JsonObject> alerts = server.table("ALERTAS");
        assertEquals(1, alerts.size());
        assertEquals("14.6349", alerts.get(0).get("Latitud").getAsString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(withText(dialog.getWindow().getDecorView(), "Su Alerta fue enviada a su supervisor."));
        assertFalse(app.getLocationDao().queryLocations("SELECT * FROM DAT").moveToFirst());
    }
}
