package com.quavebex.corp.msc15.cuentas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Filter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.cuentas.Activity.frmCuentaEditActivity;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.master.MasterListFragment;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itServInfoSincroniza;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** J07: the accounts module after a sync from the stand-in: list, search, create and edit with photo, send, picker. */
@RunWith(RobolectricTestRunner.class)
public class CuentasTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Cuentas);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        app.getParameterStore().saveParams(1, 1, "Q", "Departamento", "Municipio", "IVA", 12, 2, "US$", "", "14.6349", "-90.5069",
                "Adm#Andina24", 1, 1, 1, 60, 300, 15, 60, 1); // EMPPARAM, as the sync stores it
        SyncRunner sync = new SyncRunner(app);
        StandInSession.offMain(() -> { sync.syncAccounts(); return sync.syncAccountRecords(1); });
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    /** The Cuentas module as the home menu opens it, with its list loaded. */
    private ActivityController<frmCuentasActivity> module() throws Exception {
        Intent intent = new Intent(app, frmCuentasActivity.class).putExtra("idModulo", Section.Cuentas.getCode())
                .putExtra("subModulo", ScreenId.ModuloPadre.getCode()).putExtra("nombreModulo", "Cuentas").putExtra("idu", 1)
                .putExtra("ide", 1);
        ActivityController<frmCuentasActivity> c = Robolectric.buildActivity(frmCuentasActivity.class, intent).setup();
        StandInSession.idleUntil(() -> StandInSession.tasksDone() && rows(c.get()).size() > 0, 20_000);
        return c;
    }

    private static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvCuenta)).getText().toString());
        return names;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String one(String sql) {
        Cursor c = app.getDataDao().runQuery(sql);
        assertTrue(sql, c.moveToFirst());
        String v = c.getString(0);
        c.close();
        return v;
    }

    /** Runs the send the edit screen asks for, as the service runs it. */
    private void runSend() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(itServInfoSincroniza.class.getName(), intent.getComponent().getClassName());
        itServInfoSincroniza service = Robolectric.buildIntentService(itServInfoSincroniza.class, intent).create().get();
        Method handle = itServInfoSincroniza.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true); // on the IntentService's worker thread
        StandInSession.offMain(() -> handle.invoke(service, intent));
    }

    private JsonObject stored(String table, String field, String value) {
        for (JsonObject row : server.table(table)) if (value.equals(row.get(field).getAsString())) return row;
        throw new AssertionError(table + " has no row with " + field + "=" + value);
    }

    @Test
    public void newAccountWithPhotoIsListedAndSentThenEditedAndSentAgain() throws Exception {
        ActivityController<frmCuentasActivity> list = module();
        assertEquals(List.of("Abarrotería La Esperanza", "Farmacia San Rafael", "Supermercado El Trébol"), rows(list.get()));

        list.get().findViewById(R.id.llAgregar).performClick();
        Intent add = shadowOf(list.get()).getNextStartedActivity();
        list.pause();
        ActivityController<frmCuentaEditActivity> edit = Robolectric.buildActivity(frmCuentaEditActivity.class, add).setup();
        frmCuentaEditActivity e = edit.get();
        type(e, R.id.txtNombre, "Ferretería El Martillo");
        type(e, R.id.txtRuc, "7788990-1");
        type(e, R.id.txtTelefono, "2230-1199");
        type(e, R.id.txtEmail, "ventas@martillo.com.gt");
        type(e, R.id.txtPagWeb, "https://martillo.com.gt");
        // the map tab's "Ubícame": the device's fix of today becomes the account's point
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(14.6512);
        fix.setLongitude(-90.5233);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        e.findViewById(R.id.ivUbicame).performClick();
        // the photo: the camera screen writes the picture where it was told, then answers OK
        e.findViewById(R.id.imageButton1).performClick();
        Intent camera = shadowOf(e).getNextStartedActivity();
        File photo = new File(camera.getStringExtra("mscPollMultimediaPath"), camera.getStringExtra("mscPollMultimediaFilename"));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(e).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(shadowOf(e).clickMenuItem(500)); // Guardar
        assertTrue(e.isFinishing());
        assertEquals("M", one("SELECT tipo FROM CNTAS WHERE nom='Ferretería El Martillo'"));

        runSend();
        JsonObject sent = stored("CUENTAS", "nom", "Ferretería El Martillo");
        assertEquals(List.of("7788990-1", "2230-1199", "ventas@martillo.com.gt", "https://martillo.com.gt", "14.6512", "-90.5233"),
                List.of(sent.get("ruc").getAsString(), sent.get("tel").getAsString(), sent.get("email").getAsString(),
                        sent.get("site").getAsString(), sent.get("lat").getAsString(), sent.get("lng").getAsString()));
        String id = sent.get("_id").getAsString();
        assertTrue(stored("ARCHIVOS", "Nombre", id + ".jpg").get("Tamano").getAsInt() > 0);
        assertEquals("S", one("SELECT tipo FROM CNTAS WHERE _id='" + id + "'")); // renamed to the server's id

        list.resume();
        StandInSession.idleUntil(() -> rows(list.get()).size() == 4, 20_000);
        int row = rows(list.get()).indexOf("Ferretería El Martillo");
        assertTrue(row >= 0);

        // its detail, then Editar: the change is stored and sent as an update of the same account
        ((RecyclerView) list.get().findViewById(R.id.list)).getChildAt(row).performClick();
        StandInSession.idleUntil(() -> list.get().findViewById(R.id.tvURL) != null, 5_000);
        list.get().findViewById(R.id.btnAbrirUrl).performClick();
        assertEquals("https://martillo.com.gt", shadowOf(list.get()).getNextStartedActivity().getDataString());
        shadowOf(list.get()).clickMenuItem(R.id.cuentaDetEditar);
        edit = Robolectric.buildActivity(frmCuentaEditActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        assertEquals("Ferretería El Martillo", ((EditText) edit.get().findViewById(R.id.txtNombre)).getText().toString());
        type(edit.get(), R.id.txtTelefono, "2230-7777");
        assertTrue(shadowOf(edit.get()).clickMenuItem(500));
        runSend();
        assertEquals("2230-7777", stored("CUENTAS", "_id", id).get("tel").getAsString());
        assertEquals("UPD", stored("CUENTAS", "_id", id).get("TAG").getAsString());
    }

    @Test
    public void pickerHandsTheChosenAccountToItsCaller() throws Exception {
        app.getAgendaDao().copyCallToTmp(0); // the call being edited, as CallFragment opens it
        for (String tipo : new String[]{"call", "cit", "ped"}) {
            Intent intent = new Intent(app, frmListaCuentasActivity.class).putExtra("idu", 1).putExtra("ide", 1).putExtra("idp", 1)
                    .putExtra("tipo", tipo).putExtra("idModuloPadre", Section.Llamadas.getCode());
            frmListaCuentasActivity picker = Robolectric.buildActivity(frmListaCuentasActivity.class, intent).setup().get();
            StandInSession.idleUntil(() -> rows(picker).size() == 3, 20_000);
            ((RecyclerView) picker.findViewById(R.id.list)).getChildAt(1).performClick();
            assertTrue(picker.isFinishing());
        }
        Cursor call = app.getAgendaDao().rawQuery2("SELECT idcont, cont FROM TMPCALL");
        assertTrue(call.moveToFirst());
        assertEquals(List.of("102", "Farmacia San Rafael"), List.of(call.getString(0), call.getString(1)));
        assertEquals(List.of("102", "Farmacia San Rafael"), List.of(app.clienteSeleccionadoId, app.clienteSeleccionadoNombre));
        Cursor order = app.getOrderDatabase().query("SELECT idcntas, cntas FROM PEDDTMP");
        assertTrue(order.moveToFirst());
        assertEquals(List.of("102", "Farmacia San Rafael"), List.of(order.getString(0), order.getString(1)));
    }

    @Test
    public void emptyNameIsRefusedAndNothingIsStored() throws Exception {
        Intent intent = new Intent(app, frmCuentaEditActivity.class).putExtra("idModulo", Section.Cuentas.getCode())
                .putExtra("subModulo", ScreenId.FrmCuentaEdit.getCode()).putExtra("idMovil", "0").putExtra("idu", 1).putExtra("ide", 1);
        frmCuentaEditActivity e = Robolectric.buildActivity(frmCuentaEditActivity.class, intent).setup().get();
        type(e, R.id.txtNombre, "   ");
        type(e, R.id.txtTelefono, "2230-1199");
        shadowOf(e).clickMenuItem(500);
        assertFalse(e.isFinishing());
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Introduzca el nombre de la cuenta", ((TextView) toast.findViewById(R.id.tvTitulo)).getText().toString());
        assertEquals("0", one("SELECT COUNT(1) FROM CNTAS WHERE tel='2230-1199'"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void searchNarrowsTheListByNameNitOrPhone() throws Exception {
        ActivityController<frmCuentasActivity> list = module();
        Filter filter = ((MasterListFragment) list.get().fragment).filter;
        String[][] cases = {{"FARM", "Farmacia San Rafael"}, {"1187345", "Supermercado El Trébol"}, {"2230-1101", "Abarrotería La Esperanza"},
                {"zz", ""}, {"", "Abarrotería La Esperanza,Farmacia San Rafael,Supermercado El Trébol"}};
        for (String[] c : cases) {
            filter.filter(c[0]);
            StandInSession.idleUntil(() -> false, 300);
            assertEquals(c[0], c[1], String.join(",", rows(list.get())));
        }
    }

    @Test
    public void detailActionsStartTheirIntentsAndTheMapToggles() throws Exception {
        ActivityController<frmCuentasActivity> list = module();
        ((RecyclerView) list.get().findViewById(R.id.list)).getChildAt(0).performClick();
        StandInSession.idleUntil(() -> list.get().findViewById(R.id.tvNombre) != null, 5_000);
        Activity a = list.get();
        Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:2230-3101"));
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = smsApp.activityInfo.name = "sms.app";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(sms, smsApp); // a device with an SMS app
        List<String> started = new ArrayList<>();
        for (int id : new int[]{R.id.btnTelefonoLLamar, R.id.btnCelularLLamar, R.id.btnPbxSMS, R.id.btnEnviarCorreo}) {
            a.findViewById(id).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i.hasExtra(Intent.EXTRA_INTENT)) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
            started.add(i.getAction() + " " + (i.hasExtra(Intent.EXTRA_EMAIL) ? i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] : i.getData()));
        }
        assertEquals(List.of("android.intent.action.DIAL tel:2230-1101", "android.intent.action.DIAL tel:5512-2101",
                "android.intent.action.VIEW sms:2230-3101", "android.intent.action.SEND compras101@esperanza.com.gt"), started);
        View map = a.findViewById(R.id.contenedorMapa);
        shadowOf(a).clickMenuItem(R.id.cuentaDetLocalizacion);
        assertEquals(View.VISIBLE, map.getVisibility());
        shadowOf(a).clickMenuItem(R.id.cuentaDetLocalizacion);
        assertEquals(View.GONE, map.getVisibility());
    }
}
