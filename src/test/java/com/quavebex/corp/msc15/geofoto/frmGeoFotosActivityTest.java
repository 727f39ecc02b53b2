package com.quavebex.corp.msc15.geofoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.util.camera.CameraActivity;

import corp.msc.pro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The Geofotos module: a photo with its observation and place, stored and sent to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class frmGeoFotosActivityTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Geolocalizacion, Section.Geofotos);
        app.getOrderDatabase().saveModule(Section.Geofotos.getCode(), "Geofotos", "geofotos", 1);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(14.6100);
        here.setLongitude(-90.5250);
        here.setAccuracy(12);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    /** The app's message toasts carry their text in their own view. */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvTitulo)).getText().toString();
    }

    /** The module as MenuBuilder opens it. */
    private frmGeoFotosActivity open() {
        Intent open = new Intent(app, frmGeoFotosActivity.class).putExtra("idu", 1)
                .putExtra("idModulo", Section.Geofotos.getCode()).putExtra("nombreModulo", "Geofotos");
        return Robolectric.buildActivity(frmGeoFotosActivity.class, open).setup().get();
    }

    /** The camera button; the camera writes the picture where it was told and answers OK. */
    private File takePhoto(frmGeoFotosActivity screen) throws Exception {
        screen.findViewById(R.id.btnTomarFoto).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        File photo = new File(camera.getStringExtra("mscPollMultimediaPath"), camera.getStringExtra("mscPollMultimediaFilename"));
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        return photo;
    }

    @Test
    public void aGeoPhotoIsStoredWithItsPlaceAndSent() throws Exception {
        frmGeoFotosActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.llAgregar).getVisibility());   // no "+" on this page

        // sending without a photo is refused
        shadowOf(screen).clickMenuItem(R.id.mSubirGeoFoto);
        assertEquals("Tome la Foto", toast());

        File photo = takePhoto(screen);
        ((EditText) screen.findViewById(R.id.txtObservacion)).setText("Entrega en Bodega Central");
        shadowOf(screen).clickMenuItem(R.id.mSubirGeoFoto);
        StandInSession.idleUntil(() -> screen.isFinishing() && StandInSession.tasksDone(), 20_000);

        // the picture, then its record with the observation and the place (lat in Codigo, lng in Descripcion)
        JsonObject sent = server.table("GEOFOTOS").get(0);
        assertEquals("img/eventos/" + photo.getName(), sent.get("Ruta").getAsString());
        assertTrue(sent.get("Archivo").getAsBoolean());
        assertEquals("Entrega en Bodega Central|14.61|-90.525", sent.get("Nombre").getAsString() + "|"
                + sent.get("Codigo").getAsString() + "|" + sent.get("Descripcion").getAsString());
        assertEquals("Geofotos enviada", toast());
        // sent, it leaves the pending photos
        assertEquals(0, app.getEventStore().rawQuery("SELECT * FROM EVE").getCount());
    }

    @Test
    public void offlineThePhotoWaitsAndTheSyncSendsIt() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        frmGeoFotosActivity screen = open();
        File photo = takePhoto(screen);
        ((EditText) screen.findViewById(R.id.txtObservacion)).setText("Anaquel vacío");
        shadowOf(screen).clickMenuItem(R.id.mSubirGeoFoto);
        assertEquals("Se enviarán Geofotos al tener conexión a Internet", toast());
        assertEquals(1, app.getEventStore().rawQuery("SELECT * FROM EVE").getCount());

        // back online, the sync sends what waited (HttpFileUpload)
        shadowOf(connectivity).setActiveNetworkInfo(online);
        StandInSession.offMain(() -> {
            new SyncRunner(app).syncPhotos();
            return null;
        });
        JsonObject sent = server.table("GEOFOTOS").get(0);
        assertEquals("img/eventos/" + photo.getName() + "|Anaquel vacío", sent.get("Ruta").getAsString() + "|" + sent.get("Nombre").getAsString());
        assertTrue(sent.get("Archivo").getAsBoolean());
        assertEquals(0, app.getEventStore().rawQuery("SELECT * FROM EVE").getCount());
    }
}
