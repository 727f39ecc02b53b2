package com.quavebex.corp.msc15.rutas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.quavebex.corp.msc15.location.ClusterOverlay;
import com.quavebex.corp.msc15.location.LocationEventType;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The Geolocalización module: the days of stored track and one day on the map, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class frmRutasActivityTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Cuentas, Section.Geolocalizacion);
        // the accounts and the visit plan (DETRUTERO) come from the sync: on Mondays accounts 101 then 102
        StandInSession.offMain(() -> {
            SyncRunner sync = new SyncRunner(app);
            sync.syncAccounts();
            return sync.syncAccountRecords(1);
        });
        // the track the tracking service stored on Monday 2024-01-15
        String[][] track = {{"14.6349", "-90.5069", "08:05:00"}, {"14.6390", "-90.5100", "08:20:00"},
                {"14.6400", "-90.5120", "08:25:00"}, {"14.6440", "-90.5150", "08:40:00"}};
        for (String[] p : track)
            app.getCoordinateStore().insertCoordinateDirect(1, p[0], p[1], "1500", "0", "10", LocationEventType.Location.getCode(),
                    "2024-01-15 " + p[2], "3", "80", 95, 2, 100, "", "1.0.0", "15", "robolectric", "robolectric");
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aDayOnTheMapDrawsTheTrackTheClientsAndTheirRoute() throws Exception {
        // as MenuBuilder opens the module
        Intent intent = new Intent(app, frmRutasActivity.class).putExtra("idu", 1).putExtra("nomc", "Juan Pérez Gómez")
                .putExtra("idModulo", Section.Geolocalizacion.getCode()).putExtra("nombreModulo", "Geolocalización");
        frmRutasActivity screen = Robolectric.buildActivity(frmRutasActivity.class, intent).setup().get();
        StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
        assertEquals(View.GONE, screen.findViewById(R.id.llAgregar).getVisibility());   // routes are not added here
        RecyclerView days = screen.findViewById(R.id.list);
        assertEquals(1, days.getAdapter().getItemCount());
        assertEquals("15 January 2024", text(days.getChildAt(0), R.id.tvFecha));

        days.getChildAt(0).performClick();
        StandInSession.idleUntil(() -> StandInSession.tasksDone() && !server.table("PETICIONES").isEmpty()
                && server.table("PETICIONES").get(server.table("PETICIONES").size() - 1).get("Metodo").getAsString().equals("json"), 20_000);
        View map = screen.findViewById(R.id.map).getRootView();
        assertEquals("8:05:00 AM", text(map, R.id.tvHoraInicio));
        assertEquals("8:40:00 AM", text(map, R.id.tvFin));
        assertEquals("00:35:00", text(map, R.id.tvTiempo));
        assertTrue(text(map, R.id.tvDistancia), text(map, R.id.tvDistancia).endsWith("km(s)"));

        // the map draws its overlays (no tiles here), the clustered markers among them
        MapView mapView = screen.findViewById(R.id.map);
        Bitmap frame = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(frame));
        List<Polyline> lines = new ArrayList<>();
        ClusterOverlay markers = null;
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof Polyline) lines.add((Polyline) o);
            if (o instanceof FolderOverlay) markers = (ClusterOverlay) ((FolderOverlay) o).getItems().get(0);
        }
        // the day's track (drawn last), under it the clients' driving route the stand-in's directions gave (101 -> 102)
        Polyline track = lines.remove(lines.size() - 1);
        assertEquals(4, track.getActualPoints().size());
        assertEquals(14.6440, track.getActualPoints().get(3).getLatitude(), 1e-5);
        assertTrue(lines.size() > 0);
        for (Polyline route : lines)
            assertEquals("[14.6407,-90.5133,0.0, 14.6259,-90.553,0.0]", route.getActualPoints().toString());
        List<String> titles = new ArrayList<>();
        for (StaticCluster c : markers.clusterer(mapView))
            for (int i = 0; i < c.getSize(); i++) titles.add(c.getItem(i).getTitle());
        assertTrue(titles.toString(), titles.containsAll(List.of("Abarrotería La Esperanza", "Farmacia San Rafael",
                "Juan Pérez Gómez - Hora: 8:05:00 AM", "Juan Pérez Gómez - Hora: 8:40:00 AM")));

        // the bottom sheet opens from its button
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(map.findViewById(R.id.bottom_sheet));
        map.findViewById(R.id.fab).performClick();
        StandInSession.idleUntil(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED, 3000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());

        // another day from the date picker: nothing stored
        map.findViewById(R.id.llFecha).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.dpFecha)).updateDate(2024, 0, 16);
        picker.findViewById(R.id.btnOk).performClick();
        StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
        assertEquals("16", text(map, R.id.tvDia));
        assertEquals("No se encontraron registros de recorrido", text(ShadowToast.getLatestToast().getView(), R.id.tvTitulo));
    }
}
