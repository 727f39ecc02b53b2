/*
 * Shows one draggable marker on an osmdroid map for the first TMPCNTAS row and saves its
 * coordinates through setTmpLatLng. onResume picks the point from the row's lat and lng. When lat
 * is blank it uses EMPPARAM's latitude and longitude, and if that table has no row, fixed
 * coordinates. showPoint places the marker, centers the map and saves the point. Dragging the
 * marker or pressing the locate button moves the point and saves it again. The Back key asks for
 * confirmation before finishing the activity.
 */
package com.quavebex.corp.msc15.cuentas.fragments;

import timber.log.Timber;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.rutas.RouteMarkerRenderer;

import corp.msc.pro.R;


import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class AccountMapFragment extends Fragment {

    private View rootView;
    private Context context;

    MapView mapView;

    /**
     * Used as the marker title, where empty means no title; onResume fills it from column 1 of the
     * TMPCNTAS row before calling showPoint.
     */
    String customerName = "";

    // application component
    appPedidos app;

    IMapController mapController;
    Button locateButton;

    public static String simpleName;

    boolean mapLoaded = false;

    /**
     * The confirm listener finishes the host activity; showConfirmDialog shows the question with
     * the app name as its title.
     */
    private void showExitConfirm() {
        View.OnClickListener confirm = new View.OnClickListener() {

            public void onClick(View v) {
                getActivity().finish();
            }
        };

        String appName = getResources().getString(R.string.app_name);

        AppComponents.dialogs.showConfirmDialog(appName, "\u00bfDesea salir de la edici\u00f3n?", getActivity(), getActivity().getLayoutInflater(), confirm);
    }

    @Override
    public void onResume() {
        appPedidos.currentMethod = "frmCuentaMap.onResume()";

        super.onResume();

        // in case the map hasn't been loaded, refresh
        if (!mapLoaded) {
            Cursor cursor = null;
            try {
                cursor = app.getDataDao().runQuery("SELECT * FROM TMPCNTAS");

                if (cursor != null && cursor.moveToFirst()) {
                    String Lat, Lng
                            ;
                    // Only lat is tested for blank; when it is blank, lng is taken from the same
                    // fallback source, never from the row.
                    if (cursor.getString(cursor.getColumnIndex("lat")).equals("")) {
                        Cursor c = app.getParameterStore().rawQuery("SELECT latitude, longitude FROM EMPPARAM");

                        if (c.moveToFirst()) {
                            Lat = c.getString(0);
                            Lng = c.getString(1);
                        } else {
                            Lat = "12.127467000739918";
                            Lng = "-86.25851154327393";
                        }

                        // The EMPPARAM cursor is closed on both branches before parsing.
                        c.close();
                    } else {
                        Lat = cursor.getString(cursor.getColumnIndex("lat"));
                        Lng = cursor.getString(cursor.getColumnIndex("lng"));
                    }

                    GeoPoint location = new GeoPoint(Double.parseDouble(Lat), Double.parseDouble(Lng));
                    customerName = cursor.getString(1);

                    showPoint(location);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public void centerOnDevice() {
        // Uses the last known location, not a fresh fix.
        Location location = AppComponents.location.getLastKnownLocation(app);

        if (location != null) {
            GeoPoint deviceLocation = new GeoPoint(
                    location.getLatitude(),
                    location.getLongitude());
            showPoint(deviceLocation);
        } else {
            // With no last known location the map and the saved coordinates stay unchanged.
            Toast.makeText(context, "No se ha podido obtener ubicaci\u00f3n.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            simpleName = getClass().getSimpleName();
            appPedidos.currentMethod = simpleName + ".onCreateView";

            rootView = inflater.inflate(R.layout.frmcuentamap, container, false);

            rootView.setOnKeyListener(new View.OnKeyListener() {

                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the first Back event is handled; repeats from a held key return false
                    // and pass through.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                        showExitConfirm();

                        return true;
                    }

                    return false;
                }
            });

            context = container.getContext();
            app = (appPedidos) context.getApplicationContext();

            // components of the map
            locateButton = (Button) rootView.findViewById(R.id.ivUbicame);
            mapView = (MapView) rootView.findViewById(R.id.map);
            AppComponents.map.configureMap(mapView);

            mapController = mapView.getController();
            ((MapController) mapController).setZoom(16);

            Bundle bundle = getArguments();
            String client = bundle.getString("idMovil");

            // An idMovil of "0" centers on the device right away; a missing argument bundle throws
            // here, and the catch logs it.
            if (client.equals("0")) {
                centerOnDevice();
            }

            // center the map on the device when the locate button is clicked
            locateButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    centerOnDevice();
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }

        return rootView;
    }

    private void showPoint(final GeoPoint location) {
        // Clearing every overlay first keeps at most one marker on the map.
        mapView.getOverlays().clear();

        appPedidos.currentMethod = "frmCuentaMap.Marcar(String Titulo, GeoPoint location)";

        final Marker marker = new Marker(mapView, new RouteMarkerRenderer(getContext()));
        marker.setPosition(location);
        // Anchors the icon by its bottom center, so the marker's tip sits on the point.
        marker.setAnchor(0.5f, 1.0f);
        marker.setIcon(getResources().getDrawable(R.drawable.markerc));
        marker.setDraggable(true);

        String title = customerName;
        if (!title.isEmpty()) {
            marker.setTitle(title);
            marker.showInfoWindow();
        } else {
            // With no title the info window is opened and then closed at once, so none stays
            // visible.
            marker.showInfoWindow();
            marker.closeInfoWindow();
        }

        mapView.getOverlays().add(marker);
        ((MapController) mapController).setCenter(location);

        try {
            // Every shown point is saved as strings, including device locations from
            // centerOnDevice.
            app.getDataDao().setTmpLatLng(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        } catch (Exception e) {
            Timber.e(e);
        }

        mapView.invalidate();

        // Only drag end saves, so the stored point is where the marker was dropped, not each point
        // along the drag.
        marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {

            public void onMarkerDragEnd(Marker marker) {
                GeoPoint geoPoint = marker.getPosition();

                try {
                    app.getDataDao().setTmpLatLng(String.valueOf(geoPoint.getLatitude()), String.valueOf(geoPoint.getLongitude()));

                    mapView.invalidate();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            public void onMarkerDrag(Marker marker) {
            }

            public void onMarkerDragStart(Marker marker) {
            }
        });
    }
}
