package com.quavebex.corp.msc15.kpidashboard;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The supervisor's KPI dashboard over the goals and compliance the sync stored from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KPIDashboardActivityTest {

    private appPedidos app;
    private StubServer server;
    private KPIDashboardActivity screen;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.supervisorPastGates(app, Section.KPIDashBoard);
        app.getOrderDatabase().saveModule(5, "Pedidos", "pedidos", 1); // the module catalogue of the menu sync
        // the sync screen's users, goals and goal compliance steps
        StandInSession.offMain(() -> {
            app.getWebService().syncUsers(app.getUserRepository().getVersionDate(), app.getUserRepository().getMaxUserId(), app);
            SyncRunner sync = new SyncRunner(app);
            sync.syncMetas();
            sync.syncKpiTargets();
            return null;
        });
        // as the home menu opens the module
        Intent kpi = new Intent(app, KPIDashboardActivity.class).putExtra("nombreModulo", "KPI").putExtra("idModulo", 29)
                .putExtra("subModulo", 1).putExtra("idu", 3).putExtra("mnd", "US$");
        // On a device the first layout (where the pager makes its chart pages) runs before any result
        // of the screen's load task; here the tasks wait for it, then run on the main thread.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        screen = Robolectric.buildActivity(KPIDashboardActivity.class, kpi).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        screen.findViewById(R.id.btn_expand_toggle).performClick();
        choose(R.id.spnModulo, "Pedidos");
        choose(R.id.spnGrupo, "Vendedores de ruta");
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private void choose(int spinner, String item) throws InterruptedException {
        Spinner s = screen.findViewById(spinner);
        StandInSession.idleUntil(() -> s.getCount() > 0, 2_000);
        for (int i = 0; i < s.getCount(); i++)
            if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
        StandInSession.idleUntil(StandInSession::tasksDone, 5_000);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private List<String> pie() {
        return ((PieChart) screen.findViewById(R.id.chart1)).getData().getXVals();
    }

    @Test
    public void goalShowsItsDoneAndPendingShareAndEachUsersBar() {
        assertEquals("Pedidos de enero", text(R.id.tvTituloMeta));
        assertEquals("Vendedores de ruta", text(R.id.tvGrupo));
        assertEquals("1 de Enero del 2024 al 31 de Enero del 2024", text(R.id.tvRangoFecha));
        // the group's goal (20 orders, 12 500) against what its users did: jperez's one order of 221.76
        assertEquals("20", text(R.id.tvMeta));
        assertEquals("1", text(R.id.tvMetaActual));
        assertEquals("US$ 12.500.00", text(R.id.tvMonto));
        assertEquals("US$ 221.76", text(R.id.tvMontoActual));
        assertEquals(List.of("95% Pendiente", "5% Cumplido"), pie());
        // one bar per user of the group: done, then the share of the user's part still missing
        BarDataSet bars = ((CombinedChart) screen.findViewById(R.id.combineChart1)).getData().getBarData().getDataSetByIndex(0);
        assertEquals(2, bars.getEntryCount());
        assertEquals(1f, bars.getEntryForIndex(0).getVals()[0], 0f);
        assertEquals(90f, bars.getEntryForIndex(0).getVals()[1], 0f);
        assertEquals(100f, bars.getEntryForIndex(1).getVals()[1], 0f);
    }

    @Test
    public void theDateRangeBoundsTheComplianceAndRefusesAFutureDate() throws Exception {
        // from the 13th on, jperez's order of the 12th is out of the range
        pickDate(R.id.flFecIni, 2024, 0, 13);
        assertEquals("Enero 13, 2024", text(R.id.txtFecIni));
        assertEquals("0", text(R.id.tvMetaActual));
        assertEquals(List.of("100% Pendiente", "0% Cumplido"), pie());

        // a date after today is refused and the range stays
        pickDate(R.id.flFecFin, 2999, 0, 1);
        assertEquals(app.getString(R.string.validacion_fecha_menor_reporte),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvTitulo)).getText().toString());
        assertEquals("Enero 31, 2024", text(R.id.txtFecFin));
    }

    private void pickDate(int field, int year, int month, int day) throws InterruptedException {
        screen.findViewById(field).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.dpFecha)).updateDate(year, month, day);
        picker.findViewById(R.id.btnOk).performClick();
        StandInSession.idleUntil(StandInSession::tasksDone, 5_000);
    }

    @Test
    public void backFromTheLocationMonitoringTheChartsStillDraw() throws Exception {
        screen.findViewById(R.id.btnMonitoreoUbicacion).performClick();
        StandInSession.idleUntil(() -> screen.findViewById(R.id.sliding_layout) != null, 2_000);
        screen.onBackPressed();
        StandInSession.idleUntil(() -> screen.findViewById(R.id.spnMeta) != null, 2_000);
        screen.findViewById(R.id.btn_expand_toggle).performClick();
        choose(R.id.spnModulo, "Pedidos");
        choose(R.id.spnGrupo, "Vendedores de ruta");
        assertEquals(List.of("95% Pendiente", "5% Cumplido"), pie());
    }
}
