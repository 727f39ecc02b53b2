/*
 * Shows one user's day on an osmdroid map: the recorded GPS track for a chosen date, the route-day
 * clients in visiting order with a driving route between them fetched in chunks from a directions
 * service, and geo-routes picked from a multi-choice dialog. onCreateView reads the fragment
 * arguments, fills the geo-route list, marks clients and starts TrackRouteTask. Each
 * TrackRouteTask run clears every map overlay, rebuilds the cluster overlay, redraws the track,
 * clients and event markers, and fills the summary views. Client and track markers go into
 * clusterOverlay, which sits inside locationOverlay and reaches the map only when a track run
 * finishes. The day, month and year text views are shared state from which several methods rebuild
 * a yyyy-MM-dd string.
 */
package com.quavebex.corp.msc15.rutas.fragments;

import app.network.EndpointsFactory;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.actions.ServerEnvironment;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.cuentas.frmCuentasActivity;
import com.quavebex.corp.msc15.helpers.AppHelper;
import com.quavebex.corp.msc15.location.ClusterOverlay;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.rutas.RouteMarkerRenderer;
import com.quavebex.util.MscUtils;

import app.sync.remote.GeoSyncClient;

import corp.msc.pro.R;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;


import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public class RouteMapFragment extends Fragment
{
    /**
     * Held as the IMapController interface but cast to MapController wherever zoom or center is
     * set.
     */
    IMapController mapController;
    Context context;
    /**
     * Client positions in route order, refilled by marcaClientes and read on a background thread
     * by RouteDirectionsTask, which turns that order into origin, waypoints and destination.
     */
    ArrayList<IGeoPoint> clientPoints;

    private MapView mapView;

    private TextView monthView, dayView, yearView, titleView;
    private TextView startView, endView, timeView, distanceView;
    private RelativeLayout geoRouteLayout;
    /**
     * labels and routeIds are parallel arrays built by crearGeoRuta; slot 0 is the select-all
     * entry with id 0, and slot i holds the i-th geo-route's description and id.
     */
    private String[] labels;
    /**
     * selectedIds holds the dialog indices last accepted, including 0 when select-all was checked;
     * it stays null until the first accept and is passed back to the dialog as its preselection.
     */
    private Integer[] routeIds, selectedIds = null;
    /**
     * Folder that wraps clusterOverlay; initOverlays replaces it, and TrackRouteTask.onPostExecute
     * adds it to the map.
     */
    private FolderOverlay locationOverlay;
    private Bundle arguments;
    private int userId;
    private String clientName;
    private ClusterOverlay clusterOverlay;
    /**
     * One entry per route drawn by drawGeoRoute: the last detail point that parsed, used to center
     * the map after a selection.
     */
    private ArrayList<IGeoPoint> endPoints = new ArrayList<>();

    /**
     * Bottom view
     */
    private BottomSheetBehavior bottomSheet;
    private FloatingActionButton fab;

    /**
     * Dat2
     */
    private boolean showDat2 = false;
    /**
     * When these are null, TrackRouteTask.onPostExecute builds a new start or end marker into
     * clusterOverlay; otherwise it only moves the existing marker.
     */
    private Marker endMarker = null, startMarker = null;
    /**
     * routeLines and routeMarkers record what drawGeoRoute put on the map, so the next call can
     * take exactly those overlays off again.
     */
    private List<Polyline> routeLines = new ArrayList<>();
    private List<Marker> routeMarkers = new ArrayList<>();
    /**
     * The date from the arguments; drawGeoRoute takes the weekday from this value, not from the
     * date views, so picking another date does not change it.
     */
    private String dateString;

    private appPedidos app;

    public RouteMapFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frmruta, container, false);

        // currentMethod is a static label that the error reporter reads in catch blocks; each
        // method sets it on entry.
        appPedidos.currentMethod = "frmRecorridoFragment.onCreate(Bundle savedInstanceState)";

        // The application context is cast to appPedidos, so this throws ClassCastException unless
        // the app's Application class is appPedidos.
        context = getActivity().getApplicationContext();
        app = (appPedidos) context;
        // getArguments must be non-null and carry idu, nomc, titulo and fecha; fecha must be in
        // yyyy-MM-dd form, as it is parsed with that pattern below and in several tasks.
        arguments = getArguments();
        userId = arguments.getInt("idu");
        clientName = arguments.getString("nomc");
        endPoints = new ArrayList<>();

        clientPoints = new ArrayList<>();

        /**
         * Bottom sheet
         */
        final View bottomSheetView = rootView.findViewById(R.id.bottom_sheet);
        // BottomSheetBehavior.from throws IllegalArgumentException unless the view is a child of a
        // CoordinatorLayout and has a bottom sheet behavior set in the layout.
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);

        LinearLayout dateLayout = (LinearLayout) rootView.findViewById(R.id.llFecha);
        dayView = (TextView) rootView.findViewById(R.id.tvDia);
        monthView = (TextView) rootView.findViewById(R.id.tvMes);
        yearView = (TextView) rootView.findViewById(R.id.tvAnio);

        startView = (TextView) rootView.findViewById(R.id.tvHoraInicio);
        endView = (TextView) rootView.findViewById(R.id.tvFin);
        timeView = (TextView) rootView.findViewById(R.id.tvTiempo);
        distanceView = (TextView) rootView.findViewById(R.id.tvDistancia);

        mapView = (MapView) rootView.findViewById(R.id.map);

        Button btn_buscar = (Button) rootView.findViewById(R.id.btnBuscar);

        titleView = (TextView) rootView.findViewById(R.id.tvTitulo);
        String title = arguments.getString("titulo");

        try
        {
            // WordUtils.capitalize uppercases the first letter of each whitespace-separated word,
            // for example "ruta norte" becomes "Ruta Norte"; a null or empty title is left as is.
            if( !TextUtils.isEmpty(title) )
                title = WordUtils.capitalize(title);
        }
        catch (Exception e)
        {
            Timber.e(e);
        }
        titleView.setText(title);

        geoRouteLayout = (RelativeLayout) rootView.findViewById(R.id.rlGeoruta);
        geoRouteLayout.setBackgroundColor(AppComponents.dialogs.getAppColor(getActivity()));

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(AppComponents.dialogs.getAppColor(getActivity())));

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Expanding sets the map's bottom margin to the full sheet height, so the map's
                // visible area ends above the sheet; the arrow icon flips to show the next action.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    fab.setImageResource(R.drawable.ic_expand_more_black_24dp);

                    AppComponents.theme.setMargins2(mapView, 0, 0, 0, bottomSheetView.getHeight());
                }
                else
                {
                    // Collapsing shrinks the margin back to the peek height, the part of the sheet
                    // still on screen.
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    fab.setImageResource(R.drawable.ic_expand_less_black_24dp);

                    AppComponents.theme.setMargins2(mapView, 0, 0, 0, bottomSheet.getPeekHeight());
                }
            }
        });

        dateLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker();
            }
        });

        btn_buscar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The date views are zero-padded by rellena, so day 5 shows as "05" and the joined
                // string matches the yyyy-MM-dd pattern the task parses.
                new TrackRouteTask().execute(yearView.getText().toString() + "-" + monthView.getText().toString() + "-" + dayView.getText().toString());
            }
        });

        geoRouteLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A one-element array lets the anonymous callback flip the flag; it starts false
                // on each opening, even when selectedIds preselects every item.
                final boolean[] allSelected = {false};

                AppHelper helper = AppComponents.dialogs;

                // Both enabled and disabled states get the app color, so the checkboxes look the
                // same either way.
                int[][] states = {{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}};
                int[] colors = {helper.getAppColor(getActivity()), helper.getAppColor(getActivity())};

                // alwaysCallMultiChoiceCallback fires the callback on every toggle, which the
                // select-all logic needs; with autoDismiss off, the positive and negative handlers
                // must dismiss the dialog themselves.
                MaterialDialog.Builder mPrd = new MaterialDialog.Builder(getActivity())
                        .title("Georutas")
                        .alwaysCallMultiChoiceCallback()
                        .autoDismiss(false)
                        .items(Arrays.asList(labels))
                        .choiceWidgetColor(new ColorStateList(states, colors))
                        .negativeText(R.string.cancelar_string)
                        .positiveText(R.string.aceptar_string);

                // Preselects the indices accepted last time; null means nothing is checked.
                mPrd.itemsCallbackMultiChoice(selectedIds, new MaterialDialog.ListCallbackMultiChoice()
                {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] integers, CharSequence[] charSequences)
                    {
                        try
                        {
                            if( !ArrayUtils.contains(integers, 0) && allSelected[0] )
                            {
                                // Select-all was just unchecked while everything was selected, so
                                // every item is cleared; with 4 labels, {1,2,3} becomes {}.
                                allSelected[0] = !allSelected[0];
                                dialog.clearSelectedIndices();
                            }
                            else if( integers.length >= 1 && ArrayUtils.contains(integers, 0) && !allSelected[0] )
                            {
                                // Select-all was just checked, so every item is checked; with 4
                                // labels, {0} becomes {0,1,2,3}.
                                allSelected[0] = !allSelected[0];
                                dialog.selectAllIndices();
                            }
                            else if( !allSelected[0] && integers.length == labels.length - 1 && !ArrayUtils.contains(integers, 0) )
                            {
                                // Every route item got checked one by one without select-all, for
                                // example {1,2,3} with 4 labels, whose length 3 equals
                                // labels.length - 1, so select-all is checked as well.
                                dialog.selectAllIndices();
                                allSelected[0] = !allSelected[0];
                            }
                            else if( allSelected[0] && integers.length < labels.length && ArrayUtils.contains(integers, 0) )
                            {
                                // A route was unchecked while everything was selected, for example
                                // {0,1,3}, so index 0 is removed, leaving {1,3}, and the dialog
                                // leaves the all-selected state.
                                dialog.setSelectedIndices
                                        (
                                                ArrayUtils.removeElement(integers, 0)
                                        );

                                allSelected[0] = !allSelected[0];
                            }
                        }
                        catch (Exception e)
                        {
                            Timber.e(e);
                        }
                        // Returning true lets the toggle the user made stand.
                        return true;
                    }
                });

                mPrd.onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        try
                        {
                            // An unchanged selection closes the dialog without redrawing; on the
                            // first accept selectedIds is null, so any non-null selection counts
                            // as a change.
                            if ( Arrays.equals(selectedIds, dialog.getSelectedIndices()) )
                            {
                                dialog.dismiss();
                            }
                            else
                            {
                                // Stored before drawing, so reopening the dialog shows this
                                // selection even if drawing fails.
                                selectedIds = dialog.getSelectedIndices();

                                ArrayList<Integer> idGeorutas = new ArrayList<>();

                                // Index 0 is the select-all entry and is dropped; the other
                                // indices point straight into routeIds, since crearGeoRuta fills
                                // labels and routeIds at the same positions, so {0,2} gives
                                // [routeIds[2]].
                                for (Integer id : ArrayUtils.removeElement(dialog.getSelectedIndices(), 0))
                                    idGeorutas.add(routeIds[id]);

                                // drawGeoRoute first removes the previous lines, markers and end
                                // points; with an empty list it only clears them.
                                drawGeoRoute(idGeorutas);

                                // Centers on the first drawn route's end point; if no selected
                                // route had detail rows, endPoints is empty, get(0) throws, the
                                // catch logs it, and the dialog stays open.
                                if (idGeorutas.size() > 0)
                                    ((MapController) mapController).setCenter(endPoints.get(0));

                                dialog.dismiss();
                            }
                        }
                        catch (Exception e)
                        {
                            Timber.e(e);
                        }
                    }
                });

                mPrd.onNegative(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        dialog.dismiss();
                    }
                });

                mPrd.show();
            }
        });

        AppComponents.map.configureMap(mapView);

        mapController = mapView.getController();
        ((MapController) mapController).setZoom(14);

        // Must run before marcaClientes, which adds markers to clusterOverlay.
        initOverlays();

        try
        {
            // The deprecated Date getters are used: getDate is the day of the month, getMonth is
            // zero-based, hence the + 1, and getYear counts from 1900. On a parse error the views
            // keep their layout text and the error is only logged.
            Date fecha = new SimpleDateFormat("yyyy-MM-dd").parse(arguments.getString("fecha"));

            dayView.setText(rellena(fecha.getDate()));
            monthView.setText(rellena(fecha.getMonth() + 1));
            yearView.setText(String.valueOf(fecha.getYear() + 1900));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            AppComponents.errorReporter.writeLog(appPedidos.currentMethod, e.toString());
        }

        // Fills labels and routeIds, which the geo-route dialog reads, before any click on
        // geoRouteLayout can open it.
        crearGeoRuta(arguments.getString("fecha"));

        dateString = arguments.getString("fecha");

        // marcaClientes gets the route day from the date views, so it must follow the lines above
        // that fill them.
        marcaClientes(userId);

        // execute runs onPreExecute at once on this thread; it calls initOverlays, which drops the
        // client markers just added, and onPostExecute adds them again through marcaClientes.
        new TrackRouteTask().execute(arguments.getString("fecha"));

        AppComponents.dialogs.setupSlideTransitions((AppCompatActivity) getActivity());
        btn_buscar.setBackgroundColor(AppComponents.dialogs.getAppColor(getActivity()));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Item ids 300, 400 and 401 are the cases handled in onOptionsItemSelected.
        menu.add(0, 300, 0, "Mostrar_Cuenta")
                .setIcon(R.drawable.ic_edit_black_24dp)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                .setVisible(true);

        menu.add(0, 400, 1, "Guardar")
                .setIcon(R.drawable.ic_today_black_24dp)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                .setVisible(true);

        // The Dat2 toggle is offered only when the server environment equals rdServer.
        if ( app.getServerEnvironment().equals(ServerEnvironment.rdServer) )
        {
            menu.add(0, 401, 2, "Recorrido Dat2")
                    .setIcon(R.drawable.ic_breadcrumb)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    .setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch ( item.getItemId() )
        {
            case 300:
                Intent i = new Intent(getActivity(), frmCuentasActivity.class);
                // The day id comes from the date currently shown in the views, not from the fecha
                // argument.
                i.putExtra("idDia", getSelectedDay());

                // putModuleExtras is handed the fragment's own arguments bundle, and that whole
                // bundle is then copied into the intent, so idu, fecha and the other arguments
                // also reach the accounts activity.
                MscUtils.putModuleExtras
                (
                        arguments,
                        "Lista de " + AppComponents.dialogs.getModuleName(getActivity().getApplicationContext(), Section.Cuentas),
                        Section.Geolocalizacion.getCode(),
                        ScreenId.ListaCuentas.getCode()
                );

                i.putExtras(arguments);
                startActivity(i);
                return true;
            case 400:
                showDatePicker();
                return true;
            case 401:
                // Switches the track source between DAT and DAT2 and reloads; the date used is the
                // fecha argument, not the date shown in the views.
                showDat2 = !showDat2;
                new TrackRouteTask().execute(arguments.getString("fecha"));
                return true;
        }

        // false passes unhandled items on to other menu handlers.
        return false;
    }

    /**
     * Marks the clients of the selected route day on the map and requests the driving route between them
     */
    private void marcaClientes(int idu)
    {
        appPedidos.currentMethod = "frmRecorridoFragment.MarcaClientes(int idu)";

        // Cleared so that repeat calls, from onCreateView and from every track run, do not
        // duplicate the points sent to the directions request.
        clientPoints.clear();

        Cursor cursor = null;

        try
        {
            // Only accounts of user idu with non-empty, non-zero lat and lng on the selected route
            // day are returned, ordered by Orden; that order becomes the visiting order of the
            // driving route.
            cursor = app.getDataDao().runQuery(
            "SELECT c.*, r.Orden "
            + "FROM CNTAS c INNER JOIN DETRUTERO r "
            + "ON c._id = r.IdCuenta AND c.idu = r.IdUsuario "
            + "WHERE c.lat <> '' and c.lat <> 0 and c.lng <> '' and c.lng <> 0 and c.idu=" + idu + " AND r.IdDia = " + getSelectedDay() + " "
            + "ORDER BY r.Orden"
            );

            if ( cursor.moveToFirst() )
            {
                do
                {
                    // lat and lng are read as strings; a value that does not parse throws out of
                    // the loop into the catch, so later rows are skipped while the route request
                    // below still starts.
                    GeoPoint clientPoint = new GeoPoint(
                        Double.parseDouble(cursor.getString(cursor.getColumnIndex("lat"))),
                        Double.parseDouble(cursor.getString(cursor.getColumnIndex("lng")))
                    );

                    Marker cliMarker = new Marker(mapView, new RouteMarkerRenderer(getContext()));

                    cliMarker.setPosition(clientPoint);
                    cliMarker.setAnchor(0.5f, 0.5f);
                    cliMarker.setIcon(getResources().getDrawable(R.drawable.markerc));
                    cliMarker.setTitle(cursor.getString(cursor.getColumnIndex("nom")));

                    // Added to the cluster overlay rather than straight to the map, so nearby
                    // markers are grouped.
                    clusterOverlay.add(cliMarker);
                    mapView.invalidate();

                    clientPoints.add(clientPoint);
                }
                while( cursor.moveToNext() );
            }
        }
        catch (Exception e)
        {
            Timber.e(e);
        }
        finally
        {
            if ( cursor != null )
                cursor.close();

            // Runs whether or not the query failed, releasing the database the DAO opened.
            app.getDataDao().releaseDatabase();
            mapView.invalidate();
        }

        // A new directions task starts on every call; with no client points its loop does nothing,
        // and it adds an empty line.
        new RouteDirectionsTask().execute();
    }

    private void initOverlays()
    {
        // Removes every overlay: the track line, geo-route lines and markers, arrows, pause
        // circles and the directions line all have to be drawn again.
        mapView.getOverlays().clear();

        // Fresh overlays; markers added to the previous clusterOverlay no longer reach the map.
        locationOverlay = new FolderOverlay(context);
        clusterOverlay = new ClusterOverlay(context);

        // decodeResource may return an immutable bitmap, and a Canvas needs a mutable one, hence
        // the ARGB_8888 copy.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circulo).copy(Bitmap.Config.ARGB_8888, true);

        Paint mPaint2 = new Paint();
        // With SRC_ATOP the filter color is applied only where the bitmap already has pixels, so
        // drawing the bitmap onto itself tints the circle and keeps its shape and transparency.
        mPaint2.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.color_icon_cluster_map), PorterDuff.Mode.SRC_ATOP));
        Canvas mCanvas = new Canvas(bitmap);
        mCanvas.drawBitmap(bitmap, 0, 0, mPaint2);
        clusterOverlay.setIcon(bitmap);

        // locationOverlay is not added to the map here; TrackRouteTask.onPostExecute adds it after
        // the track is drawn.
        locationOverlay.add(clusterOverlay);
    }

    /**
     * Draws the selected geo-routes and their markers on the map
     */
    private void drawGeoRoute(ArrayList<Integer> idGeorutas)
    {
        appPedidos.currentMethod = "frmRecorridoFragment.dibujarGeoRutaListado(ArrayList<Integer> lista)";

        for ( Polyline line : routeLines )
            mapView.getOverlays().remove(line);

        for ( Marker marker : routeMarkers )
        {
            // An open info window is closed before its marker is removed, so none is left on
            // screen after the marker is gone.
            if ( marker.isInfoWindowShown() )
                marker.closeInfoWindow();

            mapView.getOverlays().remove(marker);
        }

        // Clean lists
        routeLines.clear();
        // endPoints is cleared with the lists, so only routes of the current selection can be
        // centered on.
        routeMarkers.clear();
        endPoints.clear();

        Calendar c = Calendar.getInstance();

        try
        {
            // If dateString does not parse, the calendar keeps the current time, and today's
            // weekday is used.
            c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateString));
        }
        catch (ParseException e)
        {
            Timber.e(e);
        }

        // DAY_OF_WEEK - 1, with Sunday stored as day 7
        int d = c.get(Calendar.DAY_OF_WEEK) - 1;
        boolean isRouteAssigned = true;
        // Same assignment query as crearGeoRuta, narrowed below to the chosen route ids.
        String query = "SELECT DISTINCT m._idGeoRuta, m.Descripcion FROM GEORUTA m INNER JOIN DET_ASIGNACION_GEORUTA a ON a._idGeoRuta = m._idGeoRuta "
                        + "Where a.DiaAsignado = " + (d == 0 ? 7 : d) + " AND a._idEmpleado = " + userId;

        if( idGeorutas.size() > 1 )
        {
            // Builds an IN list: ids [4, 9] give "IN (4, 9, ", the substring drops the trailing ",
            // ", and the closing parenthesis makes "IN (4, 9)".
            query += " AND  m._idGeoRuta IN (";

            for ( int idGeoruta : idGeorutas )
                query += idGeoruta + ", ";

            query = query.substring(0, query.length() - 2);
            query += ")";
        }
        else if( idGeorutas.size() == 1 )
            query += " AND m._idGeoRuta = " + idGeorutas.get(0);
        else
        {
            // An empty selection runs no query; the previous lines and markers are already removed
            // above, so the map only shows what is left.
            mapView.invalidate();
            isRouteAssigned = false;
        }

        query += " ORDER BY m.Descripcion ASC";

        if ( isRouteAssigned )
        {
            Cursor cursor = app.getGeoRouteDao().query(query);

            // The i-th marker row of a route, counted from 0, gets the drawable marker_ plus the
            // i-th letter; the count restarts for each route, and a 27th marker row indexes past
            // the array, which the catch below logs, ending that route's markers.
            String markerAlphabet[] = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};

            if( cursor.moveToFirst() )
            {
                do
                {
                    ArrayList<GeoPoint> points = new ArrayList<>();

                    // Column 0 is _idGeoRuta, as selected by the query above.
                    int rid = cursor.getInt(0);

                    // Detail rows ordered by _idDetGeoRuta give the order in which the polyline
                    // joins the points.
                    query = "SELECT d.Latitud, d.Longitud, d.Marcador FROM DETGEORUTA d "
                            + "INNER JOIN GEORUTA m ON m._idGeoRuta = d._idGeoRuta "
                            + "Where m._idGeoRuta = " + rid + " ORDER BY d._idDetGeoRuta ";

                    Cursor details = app.getGeoRouteDao().query(query);

                    GeoPoint item = null;

                    if( details.moveToFirst() )
                    {
                        do
                        {
                            try
                            {
                                // A row whose coordinates do not parse is logged and skipped, and
                                // the line joins its neighbours directly.
                                item = new GeoPoint(Double.parseDouble(details.getString(0)), Double.parseDouble(details.getString(1)));

                                points.add(item);
                            }
                            catch (NumberFormatException e)
                            {
                                Timber.e(e);
                            }
                        }
                        while (details.moveToNext());

                        // item is the last point that parsed, or null if none did, and endPoints
                        // gets one entry per route. endPoints is cleared at the start of this
                        // method, so it holds only the current selection.
                        if( details.moveToLast() )
                            endPoints.add(item);

                    }
                    details.close();

                    // One black line per route, 10 pixels wide, recorded in routeLines so the next
                    // selection can remove it.
                    Polyline georutaPointLine = new Polyline();

                    georutaPointLine.setColor(Color.BLACK);
                    georutaPointLine.setWidth(10.0f);
                    georutaPointLine.setPoints(points);

                    routeLines.add(georutaPointLine);

                    mapView.getOverlays().add(georutaPointLine);
                    mapView.invalidate();

                    Cursor markersDetailsCursor = null;

                    // A second query over the same details, keeping only rows with Marcador = 1,
                    // gives the lettered markers.
                    query = "SELECT d.Latitud, d.Longitud, d.Marcador "
                            + "FROM DETGEORUTA d INNER JOIN GEORUTA m "
                            + "ON m._idGeoRuta = d._idGeoRuta "
                            + "Where m._idGeoRuta = " + rid + " AND d.Marcador = 1 "
                            + "ORDER BY d._idDetGeoRuta ";

                    try
                    {
                        markersDetailsCursor = app.getGeoRouteDao().query(query);

                        int i = 0;

                        if( markersDetailsCursor.moveToFirst() )
                        {
                            do
                            {
                                try
                                {
                                    GeoPoint point = new GeoPoint(Double.parseDouble(markersDetailsCursor.getString(0)), Double.parseDouble(markersDetailsCursor.getString(1)));

                                    Marker marker = new Marker(mapView, new RouteMarkerRenderer(getContext()));

                                    marker.setPosition(point);
                                    marker.setAnchor(0.5f, 0.5f);

                                    String name = "drawable/marker_" + markerAlphabet[i];
                                    marker.setIcon(getResources().getDrawable(getResources().getIdentifier(name, null, getActivity().getPackageName())));

                                    // With several routes, each marker is titled with its route's
                                    // Descripcion from the outer cursor, so routes can be told
                                    // apart.
                                    if( idGeorutas.size() > 1 )
                                        marker.setTitle(cursor.getString(cursor.getColumnIndex("Descripcion")));
                                    else
                                    {
                                        // With a single route, the marker gets a click listener
                                        // that only returns false, leaving the tap unhandled by
                                        // this marker.
                                        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener()
                                        {
                                            @Override
                                            public boolean onMarkerClick(Marker marker, MapView mapView)
                                            {
                                                return false;
                                            }
                                        });
                                    }

                                    mapView.getOverlays().add(marker);
                                    mapView.invalidate();

                                    routeMarkers.add(marker);
                                }
                                catch (NumberFormatException e)
                                {
                                    Timber.e(e);
                                }

                                // i advances even when a row fails to parse, so each letter stays
                                // tied to the row's position in the route.
                                i++;
                            }
                            while (markersDetailsCursor.moveToNext());
                        }
                    }
                    catch(Exception e)
                    {
                        Timber.e(e);
                    }
                    finally
                    {
                        if ( markersDetailsCursor != null )
                            markersDetailsCursor.close();
                    }
                }
                while( cursor.moveToNext() );
            }
            else
            {
                // The query found no route for this weekday among the ids, so the geo-route button
                // is hidden.
                geoRouteLayout.setVisibility(RelativeLayout.INVISIBLE);
            }
            cursor.close();
        }
    }

    private void showDatePicker() {
        try {
            appPedidos.currentMethod = "frmRecorridoFragment.fechaDialog()";

            // The dialog's views are looked up only after show(), because an AlertDialog builds
            // its content view when first shown.
            final AlertDialog dialog = AppComponents.dialogs.showDateDialog(getActivity(), "Seleccione la Fecha");

            dialog.show();

            Button buttonDatePicker = (Button) dialog.findViewById(R.id.btnOk);
            final DatePicker picker = (DatePicker) dialog.findViewById(R.id.dpFecha);

            buttonDatePicker.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // DatePicker months are zero-based, hence the + 1; rellena pads day and
                        // month to two digits, for example 3 becomes "03".
                        dayView.setText(String.valueOf(rellena(picker.getDayOfMonth())));
                        monthView.setText(String.valueOf(rellena(picker.getMonth() + 1)));
                        yearView.setText(String.valueOf(picker.getYear()));

                        // Reloads the track for the picked date, and its onPostExecute marks
                        // clients for the new day read from the views; dateString is not changed,
                        // so geo-routes keep the argument's weekday.
                        new TrackRouteTask().execute(yearView.getText().toString() + "-" + monthView.getText().toString() + "-" + dayView.getText().toString());
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        Timber.e(e);
                    }
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private int getSelectedDay() {
        appPedidos.currentMethod = "frmRecorridoFragment.getDiaSeleccionado()";

        Calendar calendar = Calendar.getInstance();
        // Rebuilt from the views, so it follows any date picked; if it does not parse, the
        // calendar stays at the current date.
        String dateString = yearView.getText().toString() + "-" + monthView.getText().toString() + "-" + dayView.getText().toString();

        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateString));
        } catch (ParseException e) {
            Timber.e(e);
        }

        // The helper turns the calendar into the day id matched against DETRUTERO.IdDia and sent
        // as idDia.
        return AppComponents.dialogs.getDayOfWeek(calendar);
    }

    /**
     * Left-pads numbers below 10 with a zero
     */
    private String rellena(int data) {
        appPedidos.currentMethod = "frmRecorridoFragment.rellena(int data)";

        // Only values below 10 get a leading zero: 7 gives "07" and 12 gives "12".
        if (data < 10)
            return "0" + String.valueOf(data);

        return String.valueOf(data);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Datos clientes
////////////////////////////////////////////////////////////////////////////////////////////////////

    private void addGpsMarkersAlt(ArrayList<TrackRouteTask.RoutePoint> data) {
        appPedidos.currentMethod = "frmRecorridoFragmentsetOverlaysGpsOn(ArrayList<com.quavebex.corp.msc15.frmRecorridoFragment.trazaRecorrido.DataFlecha> data, MapView map)";

        // One clustered marker per entry, with the icon found by name from the entry's drawable
        // path and the entry's time as title; onPostExecute calls this with the gpsOn list.
        for (int i = 0; i < data.size(); i++) {
            Marker imgFlecha = new Marker(mapView, new RouteMarkerRenderer(getContext()));

            imgFlecha.setPosition(data.get(i).point);
            imgFlecha.setAnchor(0.5f, 0.5f);
            // getIdentifier with a "drawable/name" string and a null type looks the name up in the
            // app package; it returns 0 when the name is unknown, and getDrawable(0) then throws
            // Resources.NotFoundException.
            imgFlecha.setIcon(getResources().getDrawable(getResources().getIdentifier(data.get(i).icon, null, getActivity().getPackageName())));
            imgFlecha.setTitle(data.get(i).time);

            clusterOverlay.add(imgFlecha);
            mapView.invalidate();
        }
    }

    private void addGpsMarkers(ArrayList<TrackRouteTask.RoutePoint> data) {
        appPedidos.currentMethod = "frmRecorridoFragmentFragment.setOverlaysGpsOn(ArrayList<com.quavebex.corp.msc15.frmRecorridoFragment.trazaRecorrido.DataFlecha> data, MapView map)";

        // Same marker building as addGpsMarkersAlt; onPostExecute calls this with the gpsOff list.
        for (int i = 0; i < data.size(); i++) {
            Marker imgFlecha = new Marker(mapView, new RouteMarkerRenderer(getContext()));

            imgFlecha.setPosition(data.get(i).point);
            imgFlecha.setAnchor(0.5f, 0.5f);
            imgFlecha.setIcon(getResources().getDrawable(getResources().getIdentifier(data.get(i).icon, null, getActivity().getPackageName())));
            imgFlecha.setTitle(data.get(i).time);

            clusterOverlay.add(imgFlecha);
            mapView.invalidate();
        }
    }

    private void drawArrows(ArrayList<TrackRouteTask.RoutePoint> data) {
        appPedidos.currentMethod = "frmRecorridoFragment.setFlechas(ArrayList<com.quavebex.corp.msc15.frmRecorridoFragment.trazaRecorrido.DataFlecha> data, MapView map)";

        // Arrow markers go straight onto the map's overlay list rather than into clusterOverlay,
        // so they are never grouped, and they carry no title.
        for (int i = 0; i < data.size(); i++) {
            Marker imgFlecha = new Marker(mapView, new RouteMarkerRenderer(getContext()));

            imgFlecha.setPosition(data.get(i).point);
            imgFlecha.setAnchor(0.5f, 0.5f);
            imgFlecha.setIcon(getResources().getDrawable(getResources().getIdentifier(data.get(i).icon, null, getActivity().getPackageName())));

            mapView.getOverlays().add(imgFlecha);
            mapView.invalidate();
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Georuta
////////////////////////////////////////////////////////////////////////////////////////////////////

    private void crearGeoRuta(String fecha) {
        appPedidos.currentMethod = "frmRecorridoFragment.crearGeoRuta(String fecha)";

        Calendar c = Calendar.getInstance();

        try {
            c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(fecha));
        } catch (ParseException e) {
            Timber.e(e);
        }

        // Calendar numbers Sunday as 1, so this gives 0 for Sunday and 1 for Monday; the query
        // turns 0 into 7.
        int d = c.get(Calendar.DAY_OF_WEEK) - 1;

        // Every geo-route assigned to this user on that weekday, sorted by description, the same
        // ordering drawGeoRoute uses.
        String query = "SELECT DISTINCT m._idGeoRuta, m.Descripcion FROM GEORUTA m INNER JOIN DET_ASIGNACION_GEORUTA a ON a._idGeoRuta = m._idGeoRuta "
                + "Where a.DiaAsignado = " + (d == 0 ? 7 : d) + " AND a._idEmpleado = " + userId + " ORDER BY m.Descripcion ASC"
                ;

        Cursor cursor = app.getGeoRouteDao().query(query);

        // One slot more than the row count for the select-all entry, so 3 routes give arrays of
        // length 4.
        labels = new String[cursor.getCount() + 1];
        routeIds = new Integer[cursor.getCount() + 1];

        labels[0] = "(Seleccionar todo)";
        routeIds[0] = 0;

        if( cursor.moveToFirst() )
        {
            int i = 1;

            do
            {
                labels[i] = cursor.getString(1);
                routeIds[i] = cursor.getInt(0);
                i++;
            }
            while( cursor.moveToNext() );
        }
        else
        {
            // No route is assigned for the weekday; the button is hidden, and labels holds only
            // the select-all entry.
            geoRouteLayout.setVisibility(RelativeLayout.INVISIBLE);
        }
        cursor.close();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Ruta mejor opcion
////////////////////////////////////////////////////////////////////////////////////////////////////

    public List<List<HashMap<String, String>>> parseRoutes(JSONObject jObject)
    {
        appPedidos.currentMethod = "frmRecorridoFragment.parse(JSONObject jObject)";
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes;
        JSONArray jLegs;
        JSONArray jSteps;
        try
        {

            // Expects routes, each with legs, each with steps, each step holding an encoded
            // polyline under polyline.points; a missing key throws JSONException.
            jRoutes = jObject.getJSONArray("routes");

            for ( int i = 0; i < jRoutes.length(); i++ )
            {
                jLegs = ( (JSONObject) jRoutes.get(i) ).getJSONArray("legs");
                List<HashMap<String, String>> path = new ArrayList<>();

                for ( int j = 0; j < jLegs.length(); j++ )
                {
                    jSteps = ( (JSONObject) jLegs.get(j) ).getJSONArray("steps");

                    for ( int k = 0; k < jSteps.length(); k++ )
                    {
                        String polyline = "";
                        // The encoded string of one step is decoded to GeoPoints and appended to
                        // the current route's path.
                        polyline = ( (String) ( (JSONObject) ( (JSONObject) jSteps.get(k) ).get("polyline") ).get("points") );
                        List<GeoPoint> list = decodePoly(polyline);

                        for ( int l = 0; l < list.size(); l++ )
                        {
                            HashMap<String, String> hm = new HashMap<>();

                            // Coordinates are stored as strings; RouteDirectionsTask parses them
                            // back to doubles.
                            hm.put("lat", Double.toString(list.get(l).getLatitude()));
                            hm.put("lng", Double.toString(list.get(l).getLongitude()));

                            path.add(hm);
                        }
                    }
                    // Runs once per leg with the same growing path list, so a route with three
                    // legs adds three references to one list holding all of its legs' points.
                    routes.add(path);
                }
            }
        }
        catch ( JSONException e )
        {
            // On a parse error, the routes gathered so far are still returned.
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            Timber.e(e);
        }

        return routes;
    }

    private List<GeoPoint> decodePoly(String encoded) {
        appPedidos.currentMethod = "frmRecorridoFragment.decodePoly(String encoded)";

        List<GeoPoint> poly = new ArrayList<>();

        // lat and lng are running sums, because each encoded pair is the change from the previous
        // point.
        int index = 0, len = encoded.length(), lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;

            do {

                // Each character minus 63 gives 6 bits: the low 5 are data, placed least
                // significant first, and 0x20 means another chunk follows; input that ends
                // mid-value makes charAt throw, and parseRoutes catches it.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);

            // Zigzag sign decoding: an odd result is negative, so 3 gives ~1 = -2, while 4 gives
            // 2.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;

            do {

                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);

            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Values are whole units of 1E-5 degrees, so a running sum of 1934567 becomes
            // 19.34567.
            poly.add(new GeoPoint((double) lat / 1E5, (double) lng / 1E5));
        }

        return poly;
    }

    /**
     * Requests the driving route through clientPoints in chunks and joins the returned paths into
     * one line, which is added under all other overlays when done.
     */
    @SuppressWarnings("StaticFieldLeak")
    private class RouteDirectionsTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Georuta para dibujar
         */
        Polyline routeLine;

        /**
         * Shown in onPreExecute; it may be null if showing failed, which is why dismiss is
         * guarded.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            appPedidos.currentMethod = "frmRecorridoFragment.ATGetRutaClientes.onPreExecute()";

            // Created on the UI thread, filled with points on the background thread, and put on
            // the map only in onPostExecute.
            routeLine = new Polyline();

            try
            {
                // An indeterminate, non-cancelable dialog; failure to show it, for example when
                // the activity is gone, is only logged.
                progressDialog = ProgressDialog.show(getActivity(), "", "Cargando ruta de clientes", true, false);
            }
            catch(Exception e)
            {
                Timber.e(e);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            appPedidos.currentMethod = "frmRecorridoFragment.ATGetRutaClientes.doInBackground(Void... arg0)";

            // Chunks overlap by one point so consecutive routes meet: with 25 points the ranges
            // are [0,10), [9,19) and [18,25); iMax then becomes 28, index is 25, and the loop
            // stops.
            int index = 0;
            int iMax = 0;

            while (index < clientPoints.size())
            {
                // Each request carries at most 10 points: origin, destination and up to 8
                // waypoints.
                final int GOOGLE_LIMIT_POINTS = 10;

                if (iMax > 0)
                    iMax--;

                index = iMax + GOOGLE_LIMIT_POINTS;

                // The last chunk is cut at the list end; a single point gives an origin equal to
                // its destination.
                if ( index > clientPoints.size() )
                    index = clientPoints.size();

                // The first point of the chunk is the origin, the last one the destination, the rest are waypoints
                List<IGeoPoint> subPoints = clientPoints.subList(iMax, index);

                iMax += GOOGLE_LIMIT_POINTS;

                // Building the parameters to the web service
                String strOrigin = "origin=" + ((GeoPoint) subPoints.get(0)).getLatitude() + "," + ((GeoPoint) subPoints.get(0)).getLongitude();
                String strDestination = "destination=" + ((GeoPoint) subPoints.get(subPoints.size() - 1)).getLatitude() + "," + ((GeoPoint) subPoints.get(subPoints.size() - 1)).getLongitude();

                String strWaypoints = "";
                for ( int i = 1; i < subPoints.size() - 1; i++ )
                {
                    try
                    {
                        // Waypoint
                        if ( i == 1 )
                            strWaypoints = "waypoints=";

                        // Waypoints are separated by a URL-encoded vertical bar, which also
                        // follows the last one, so p1 and p2 give "waypoints=p1%7Cp2%7C".
                        strWaypoints += ((GeoPoint) subPoints.get(i)).getLatitude() + "," + ((GeoPoint) subPoints.get(i)).getLongitude() + URLEncoder.encode("|", "UTF-8");
                    } catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Fixed options ask for a single driving route that avoids tolls.
                String parameters = strOrigin + "&" +
                strDestination + "&" +
                "sensor=false" + "&" +
                "mode=" + "driving" + "&" +
                "alternatives=false" + "&" +
                "avoid=tolls";

                if ( strWaypoints.length() > 0 )
                    parameters += "&" + strWaypoints;

                // Output format
                String output = "json";

                // Building the url to the web service
                // With the server setting on, the request goes to that server instead.
                String base = EndpointsFactory.serverSetting();
                // A non-null server setting replaces the public Google Maps Directions API base;
                // the path and query are the same either way.
                String url = (base != null ? base : "https://maps.googleapis.com/maps/api/") + "directions/" + output + "?" + parameters;

                try
                {
                    // getActivity is called on the background thread and is null once the fragment
                    // is detached; the exception is caught below, and that chunk adds no points.
                    JSONObject jObject = new GeoSyncClient((appPedidos) getActivity().getApplicationContext()).buildJsonObject(url);

                    // An empty result ends the whole background run, so chunks after it are not
                    // requested, and the line keeps only earlier chunks.
                    List<List<HashMap<String, String>>> routes = parseRoutes(jObject);

                    /* Traversing all routes */
                    if( routes.size() == 0 )
                        return null;

                    // size starts at the last list's length and p at 0; only lists from index 1 on
                    // that are strictly shorter replace them, so p ends at the first index holding
                    // the shortest of those.
                    int size = routes.get(routes.size() - 1).size();
                    int p = 0;

                    for ( int i = 1; i < routes.size(); i++ )
                    {
                        if ( routes.get(i).size() < size )
                        {
                            size = routes.get(i).size();
                            p = i;
                        }
                    }

                    List<HashMap<String, String>> path = routes.get(p);

                    for ( int j = 0; j < path.size(); j++ )
                    {
                        HashMap<String, String> point = path.get(j);

                        // Points of each chunk are appended to the same line, giving one line
                        // across all chunks.
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        GeoPoint position = new GeoPoint(lat, lng);

                        // each point of the path is added to the line, chunk after chunk
                        routeLine.addPoint(position);
                    }
                }
                catch ( Exception e )
                {
                    Timber.e(e);
                }
            }
            // The line is filled as a side effect, so there is no result value.
            return null;
        }

        @Override
        protected void onPostExecute(Void rutaOptima)
        {
            super.onPostExecute(rutaOptima);
            appPedidos.currentMethod = "frmRecorridoFragment.ATGetRutaClientes.onPostExecute(Void rutaOptima)";

            routeLine.setWidth(8.0f);
            routeLine.setColor(Color.parseColor("#73b9ff"));

            // Index 0 makes the route line draw first, under the track, markers and geo-routes.
            mapView.getOverlays().add(0, routeLine);
            mapView.invalidate();

            try
            {
                // Guarded, since progressDialog is null when showing it failed.
                progressDialog.dismiss();
            }
            catch (Exception e)
            {
                Timber.e(e);
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("StaticFieldLeak")
    private class TrackRouteTask extends AsyncTask<String, String, Integer>
    {
        /**
         * eventIndex and pauseIndex record cursor positions; index counts every row, skipped ones
         * too, so it matches moveToPosition.
         */
        private int eventIndex = 0, pauseIndex = 0, index = 0;
        /**
         * Left open after doInBackground, because onPostExecute reads rows again, and closed at
         * the end of onPostExecute.
         */
        private Cursor cursor;
        ArrayList<GeoPoint> points;
        private Location previousLocation, lastLocation;
        private String date;
        String startTime, endTime;
        GeoPoint startPoint;
        String query;
        /**
         * arrows, gpsOn and gpsOff collect marker data in the background thread for drawing on the
         * UI thread.
         */
        ArrayList<RoutePoint> arrows = new ArrayList<>();
        ArrayList<RoutePoint> gpsOn = new ArrayList<>();
        ArrayList<RoutePoint> gpsOff = new ArrayList<>();
        /**
         * Sum in meters of the distances between consecutive track points.
         */
        double totalDistance = 0;

        public TrackRouteTask()
        {
            previousLocation = null;
        }

        @Override
        protected void onPreExecute()
        {
            // Clears the map and makes fresh cluster and folder overlays before the new track is
            // drawn.
            initOverlays();
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            appPedidos.currentMethod = "frmRecorridoFragment.trazaRecorrido.doInBackground(String... params)";

            Integer result;

            points = new ArrayList<>();
            // params[0] is a yyyy-MM-dd date, also used to build the title in onPostExecute.
            date = params[0];

            if ( showDat2 )
            {
                // fechahora is compared as text from 00:00:00 to 23:59:59 of that date; DAT2 rows
                // are taken without any event filter.
                query =
                "Select * "
                + "FROM DAT2 "
                + "Where fechahora BETWEEN " +
                        "'" + params[0] + " 00:00:00' " +
                        "AND " +
                        "'" + params[0] + " 23:59:59' "
                + "AND idusr=" + userId;

                cursor = app.getCoordinateStore().query(query);
            }
            else
            {
                // DAT rows with event codes 17 to 20, 22, or 27 and above are left out.
                query =
                "Select * "
                + "FROM DAT "
                + "Where fechahora BETWEEN " +
                    "'" + params[0] + " 00:00:00' " +
                    "AND " +
                    "'" + params[0] + " 23:59:59' "
                + "AND idusr=" + userId
                + " AND ideve NOT IN (17, 18, 19, 20, 22) AND ideve < 27";

                cursor = app.getCoordinateStore().query(query);
            }

            // Columns used: 2 and 3 are latitude and longitude as text, 6 a radius, 7 the event
            // code, and 8 the time text.
            if (cursor != null && cursor.moveToFirst())
            {
                // The first row of the day gives the start time and start flag position.
                startTime = cursor.getString(8);
                startPoint = new GeoPoint(Double.parseDouble(cursor.getString(2)), Double.parseDouble(cursor.getString(3)));

                Location _first = null;
                do
                {
                    // Rows with code 23 are neither points nor markers; only their position is
                    // kept in pauseIndex.
                    if( cursor.getInt(7) != 23 )
                    {
                        // GPS and phone on/off events are drawn as markers instead of route points
                        if( cursor.getInt(7) == 6 || cursor.getInt(7) == 10 ||
                            cursor.getInt(7) == 7 || cursor.getInt(7) == 11 ||
                            cursor.getInt(7) == 17 || cursor.getInt(7) == 18 ||
                            cursor.getInt(7) == 19 || cursor.getInt(7) == 20 ||
                            cursor.getInt(7) == 22
                        ) {
                            // Codes 17 to 20 and 22 pass the test above but none of the four
                            // below, so such rows are dropped without a point or marker.
                            GeoPoint gpsPoint = new GeoPoint(Double.parseDouble(cursor.getString(2)), Double.parseDouble(cursor.getString(3)));

                            if ( cursor.getInt(7) == 6 )
                            {
                                // E6 values shifted by 100 move a marker by 0.0001 degrees: off
                                // icons to the south-west and on icons to the north-east, so an
                                // off and an on at one spot do not overlap; latitude 19.5 becomes
                                // 19.4999.
                                gpsPoint.setLatitude((gpsPoint.getLatitudeE6() - 100) / 1E6);
                                gpsPoint.setLongitude((gpsPoint.getLongitudeE6() - 100) / 1E6);
                                gpsOff.add(new RoutePoint("drawable/gps_off", gpsPoint, cursor.getString(8)));
                            }
                            if ( cursor.getInt(7) == 10 )
                            {
                                gpsPoint.setLatitude((gpsPoint.getLatitudeE6() + 100) / 1E6);
                                gpsPoint.setLongitude((gpsPoint.getLongitudeE6() + 100) / 1E6);
                                gpsOn.add(new RoutePoint("drawable/gps_on", gpsPoint, cursor.getString(8)));
                            }
                            if ( cursor.getInt(7) == 7 )
                            {
                                gpsPoint.setLatitude((gpsPoint.getLatitudeE6() - 100) / 1E6);
                                gpsPoint.setLongitude((gpsPoint.getLongitudeE6() - 100) / 1E6);
                                gpsOff.add(new RoutePoint("drawable/cel_off", gpsPoint, cursor.getString(8)));
                            }
                            if ( cursor.getInt(7) == 11 )
                            {
                                gpsPoint.setLatitude((gpsPoint.getLatitudeE6() + 100) / 1E6);
                                gpsPoint.setLongitude((gpsPoint.getLongitudeE6() + 100) / 1E6);
                                gpsOn.add(new RoutePoint("drawable/cel_on", gpsPoint, cursor.getString(8)));
                            }
                        }
                        else
                        {
                            GeoPoint itemPoint = new GeoPoint(Double.parseDouble(cursor.getString(2)), Double.parseDouble(cursor.getString(3)));

                            // lastLocation holds only coordinates; Location.distanceTo gives
                            // meters.
                            lastLocation = new Location("gps");
                            lastLocation.setLatitude(Double.parseDouble(cursor.getString(2)));
                            lastLocation.setLongitude(Double.parseDouble(cursor.getString(3)));

                            // The last row with code 2, 15 or 16 marks the end point used in
                            // onPostExecute; with none, eventIndex stays 0, the first row.
                            if (cursor.getInt(7) == 2 || cursor.getInt(7) == 15 || cursor.getInt(7) == 16)
                                eventIndex = index;

                            // _first anchors arrow spacing: the first track point, then each point
                            // where an arrow is placed.
                            if (_first == null)
                                _first = lastLocation;

                            if (previousLocation != null) {
                                totalDistance += lastLocation.distanceTo(previousLocation);

                                // The angle below is the initial bearing from the previous point
                                // to this one, in radians, moved into 0 to 2 pi and then turned
                                // into degrees clockwise from north.
                                double lat1 = (previousLocation.getLatitude() * Math.PI) / 180;
                                double lon1 = (previousLocation.getLongitude() * Math.PI) / 180;

                                double lat2 = (lastLocation.getLatitude() * Math.PI) / 180;
                                double lon2 = (lastLocation.getLongitude() * Math.PI) / 180;

                                double aY = Math.sin(lon1 - lon2) * Math.cos(lat2);
                                double aX = (Math.cos(lat1) *
                                        Math.sin(lat2)) -
                                        (Math.sin(lat1) *
                                                Math.cos(lat2) *
                                                Math.cos(lon1 - lon2));

                                double t_dblAngle = -Math.atan2(aY, aX);
                                if (t_dblAngle < 0)
                                    t_dblAngle += (2 * Math.PI);

                                double angle = (180 * t_dblAngle) / Math.PI;
                                // The bearing is halved and rounded to a multiple of 5: 90.0 gives
                                // 90 / 2 / 5 = 9, so 45; 358.0 gives 35.8, which rounds to 36, so
                                // 180.
                                angle = Math.round(AppComponents.dialogs.roundValue(angle, 1) / 2 / 5) * 5;

                                if (angle == 360)
                                    angle = 0;

                                // Halving caps the value at 180, so this maps 180 to 5, and the
                                // name suffix stays a multiple of 5 from 0 to 175.
                                if (angle > 175)
                                    angle -= 175;

                                int mAngle = (int) angle;

                                // An arrow is placed only once a point is more than 500 m from the
                                // last anchor, which then moves to this point.
                                if (lastLocation.distanceTo(_first) > 500) {
                                    arrows.add(new RoutePoint("drawable/fig_" + String.valueOf(mAngle), itemPoint, cursor.getString(8)));
                                    _first = lastLocation;
                                }
                            }

                            // Every non-event row becomes a point of the track line, whether or
                            // not it got an arrow.
                            points.add(itemPoint);
                            previousLocation = lastLocation;
                        }
                    }
                    else
                    {
                        pauseIndex = index;
                    }

                    // Advances for every row, keeping index equal to the cursor position.
                    index++;
                }
                while (cursor.moveToNext());

                // 1 means at least one row was found, 0 means none or no cursor.
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected void onPostExecute(Integer i)
        {
            appPedidos.currentMethod = "frmRecorridoFragment.trazaRecorrido.onPostExecute(Integer i)";

            // No rows for the day: only a message is shown, with no track or client markers.
            if (i == 0)
            {
                AppComponents.dialogs.showMsgboxInflater("No se encontraron registros de recorrido", getActivity(), getActivity().getLayoutInflater());
            }
            else
            {
                Polyline routeLine = new Polyline();

                routeLine.setColor(Color.parseColor("#23B09D"));
                // The line width follows the screen density factor.
                routeLine.setWidth(AppComponents.theme.getDensityFactor(getActivity()));
                routeLine.setPoints(points);

                mapView.getOverlays().add(routeLine);

                // Client markers go into the clusterOverlay that onPreExecute just made; this also
                // starts a new directions request.
                marcaClientes(userId);

                mapView.invalidate();

                // Arrows go straight onto the map; on markers and off markers go into the cluster.
                drawArrows(arrows);
                addGpsMarkersAlt(gpsOn);
                addGpsMarkers(gpsOff);

                if (cursor != null && cursor.moveToLast()) // Move to last
                {
                    // The end time is the last row's time even when the end point comes from an
                    // earlier event row.
                    endTime = cursor.getString(8);
                    // The end point is the row at eventIndex, the last row with code 2, 15 or 16,
                    // or the first row if there was none.
                    cursor.moveToPosition(eventIndex);

                    GeoPoint endPoint = new GeoPoint(Double.parseDouble(cursor.getString(2)), Double.parseDouble(cursor.getString(3)));

                    if (startMarker == null) {
                        Marker marker = new Marker(mapView, new RouteMarkerRenderer(getContext()));

                        // The start flag goes at the first row's position with its time in the
                        // title.
                        marker.setPosition(startPoint);
                        marker.setTitle(clientName + " - Hora: " + AppComponents.dates.formatTime12h(startTime));
                        marker.setIcon(getResources().getDrawable(R.drawable.flag_start));

                        clusterOverlay.add(marker);
                    } else {
                        startMarker.setPosition(startPoint);
                    }

                    if (endMarker == null) {
                        Marker marker = new Marker(mapView, new RouteMarkerRenderer(getContext()));

                        marker.setPosition(endPoint);
                        marker.setTitle(clientName + " - Hora: " + AppComponents.dates.formatTime12h(endTime));
                        marker.setIcon(getResources().getDrawable(R.drawable.markerp));

                        clusterOverlay.add(marker);
                    } else {
                        endMarker.setPosition(endPoint);
                    }

                    // Back to the last row to look for a pause.
                    cursor.moveToLast();

                    // Draw the pause area if the pause is 500 m or more away from the end point
                    if ( cursor.getInt(7) == 23 )
                    {
                        // The last row is a pause; a circle is drawn only when it lies 500 m or
                        // more from the end point.
                        GeoPoint pausePoint = new GeoPoint(Double.parseDouble(cursor.getString(2)), Double.parseDouble(cursor.getString(3)));

                        if (endPoint.distanceToAsDouble(pausePoint) >= 500)
                            drawCursorPoint(cursor);
                    }
                    else
                    {
                        // Otherwise, the last pause row is used only if it comes after the end
                        // event in the cursor.
                        if( pauseIndex > eventIndex )
                        {
                            cursor.moveToPosition(pauseIndex);
                            GeoPoint pausePoint = new GeoPoint(Double.parseDouble(cursor.getString(2)), Double.parseDouble(cursor.getString(3)));

                            if (endPoint.distanceToAsDouble(pausePoint) >= 500)
                                drawCursorPoint(cursor);
                        }
                    }

                    // The cursor may now be at the pause row, so the map centers on that pause
                    // when one was looked up, and on the last row otherwise.
                    GeoPoint last = new GeoPoint(Double.parseDouble(cursor.getString(2)), Double.parseDouble(cursor.getString(3)));

                    ((MapController) mapController).setCenter(last);
                }

                // Summary views: elapsed time from start to end, distance, start and end time, and
                // a title built from the long form of the queried date.
                timeView.setText(AppComponents.dates.elapsedTimeBetween(startTime, endTime));
                distanceView.setText(formatDistance(totalDistance));
                startView.setText(AppComponents.dates.formatTime12h(startTime));
                endView.setText(AppComponents.dates.formatTime12h(endTime));
                titleView.setText(MscUtils.capitalize("ruta: " + AppComponents.dates.formatDateLong(date).toLowerCase()));
            }
            // Closed in both outcomes. A null cursor, when doInBackground got no cursor, is
            // skipped.
            if (cursor != null)
                cursor.close();
            // Added last and in both outcomes, so the clustered markers draw above every line and
            // circle.
            mapView.getOverlays().add(locationOverlay);
        }

        public void drawCursorPoint(Cursor c)
        {
            try
            {
                Polygon circle = new Polygon();

                GeoPoint itemPoint = new GeoPoint(Double.parseDouble(c.getString(2)), Double.parseDouble(c.getString(3)));
                // Column 6 is used as the circle radius in meters, clamped: 450 becomes 600, 20
                // becomes 30, and 200 stays 200.
                double radius = c.getDouble(6);

                if (radius > 400)
                    radius = 600;

                if (radius <= 30)
                    radius = 30;

                ArrayList<GeoPoint> list = new ArrayList<>();

                // One vertex per degree, 360 in all, approximates the circle.
                for (int i = 0; i < 360; i++)
                {
                    list.add(itemPoint.destinationPoint(radius, i));
                }

                circle.setStrokeWidth(3.0f);
                circle.setFillColor(Color.parseColor("#2577bae8"));
                circle.setStrokeColor(Color.parseColor("#254285f4"));
                circle.setPoints(list);

                mapView.getOverlays().add(circle);

                Marker marker = new Marker(mapView, new RouteMarkerRenderer(getContext()));

                marker.setPosition(itemPoint);
                // The pause marker's title shows the day's end time, not the time of the pause
                // row.
                marker.setTitle(clientName + " - Hora: " + AppComponents.dates.formatTime12h(endTime));
                marker.setIcon(getResources().getDrawable(R.drawable.marker_network));

                clusterOverlay.add(marker);
            } catch (Exception e) {
                // Any failure is written to the error log, and that pause circle or marker may
                // then be missing.
                AppComponents.errorReporter.writeLog(appPedidos.currentMethod, e.toString());
            }
        }

        /**
         * Data for one marker: a drawable path such as "drawable/gps_on", the position, and the
         * time text used as its title.
         */
        class RoutePoint
        {
            String icon, time;
            GeoPoint point;

            public RoutePoint(String icon, GeoPoint point, String time)
            {
                this.icon = icon;
                this.point = point;
                this.time = time;
            }
        }
    }

    private String formatDistance(double t_dblDistance) {
        appPedidos.currentMethod = "frmRecorridoFragment.getStrDistance(double t_dblDistance)";
        // Meters from 1000 up are shown in km: 1534.567 gives "1.53 km(s)", and 850.126 gives
        // "850.13 mt(s)".
        if (t_dblDistance >= 1000.0) {
            t_dblDistance /= 1000;
            return String.valueOf(roundValue(t_dblDistance, 2)) + " km(s)";
        } else {
            return String.valueOf(roundValue(t_dblDistance, 2)) + " mt(s)";
        }
    }

    /**
     * Rounds half up to the given number of decimal digits
     */
    private double roundValue(double numero, int digitos) {
        appPedidos.currentMethod = "frmRecorridoFragment.Redondear(double numero, int digitos)";
        // Going through the double's string form keeps its shortest decimal value, so 2.675 rounds
        // half up to 2.68, where new BigDecimal(2.675) would give 2.67.
        return new BigDecimal(numero + "").setScale(digitos, RoundingMode.HALF_UP).doubleValue();
    }
}
