/*
 * Shows a map of monitored users above a sliding panel that holds their list. LoadContactsTask
 * fetches the users in the background, builds one cluster overlay of map markers, and then on the
 * main thread installs a new ContactAdapter and swaps the new overlay in for the old one. A load
 * runs on every resume, every 60 seconds through refreshTask, and whenever the
 * "brcMonitoreoRefrescaLista" broadcast arrives. Collapsing or expanding the panel changes the map
 * zoom, the header spacer and list scrolling, and toggleFab uses firstLoad so that the first call
 * after a load collapses the panel instead of opening the menu.
 */
package com.quavebex.corp.msc15.monitoreo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.corp.msc.fabspeeddial.FabSpeedDial;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.location.ClusterOverlay;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.callback.ActionListener;
import com.quavebex.corp.msc15.monitoreo.adapter.ContactAdapter;
import com.quavebex.corp.msc15.monitoreo.model.MonitoreoData;
import com.quavebex.corp.msc15.rutas.RouteMarkerRenderer;
import com.quavebex.util.slidinguppanel.LockableRecyclerView;
import com.quavebex.util.slidinguppanel.SlidingUpPanelLayoutV2;

import corp.msc.pro.R;

import java.util.ArrayList;


import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;

public class MonitoreoFragment extends Fragment implements
        ActionListener,
        SlidingUpPanelLayoutV2.PanelSlideListener,
        ContactAdapter.FragmentCallback {


    private MapView mapView;
    private IMapController mapController;
    private View rootView;
    /**
     * Package-private so FabMenuListener can collapse it.
     */
    SlidingUpPanelLayoutV2 slidingPanel;
    LockableRecyclerView listView;
    public FabSpeedDial fabMenu;
    private View transparentOverlay;
    private String tag;

    /**
     * Holds the last successfully loaded list; a failed load keeps the previous one.
     */
    ArrayList<MonitoreoData> contacts;
    ContactAdapter contactAdapter;
    /**
     * Position of the last contact with coordinates in the last load. Once it is set, later loads
     * keep it unless they find a newer one.
     */
    GeoPoint lastPoint;
    /**
     * The overlay currently on the map, kept so the next load can remove it before adding its
     * replacement.
     */
    private FolderOverlay currentOverlay;
    /**
     * Filled by toggleFab from the chosen contact's getPriority and sent by FabMenuListener as
     * "idsupervisado".
     */
    int supervisedId = 0;
    Context context;
    /**
     * True right after a (re)load: the next toggleFab call only collapses the panel and hides the
     * fab, then clears this flag.
     */
    boolean firstLoad = true;
    public MonitoreoFragment() {
        // Required empty public constructor
    }

    Handler handler = new Handler();

    private appPedidos app;
    /**
     * Expands the panel, reloads the list, and reschedules itself 60 seconds later. Removing its
     * own pending copy before posting keeps only one run queued.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            slidingPanel.expandPanel();
            firstLoad = true;
            new LoadContactsTask().execute();
            AppComponents.device.clearHandler(handler);
            handler.removeCallbacks(this);
            handler.postDelayed(this, 60000);

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        AppComponents.device.clearHandler(handler);
        // Unregisters the receiver registered in onResume(). The two must stay paired, or unregistering
        // fails or the receiver leaks.
        context.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops everything queued on the handler so repeated resumes do not stack timers before
        // the first refresh is scheduled 60 seconds out.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(refreshTask, 60000);
        AppComponents.device.registerReceiver(context, refreshReceiver, new IntentFilter("brcMonitoreoRefrescaLista"));
        // Loads right away instead of waiting for the first timer.
        new LoadContactsTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = MonitoreoFragment.class.getSimpleName();
        appPedidos.currentMethod = tag + ".onCreateView";
        // Cached for use by the load task, the receiver, and FabMenuListener.
        context = getContext();
        app = (appPedidos) context.getApplicationContext();
        
        
        rootView = inflater.inflate(R.layout.frm_fragment_menu_dashboard_monitoreo_ubicacion, container, false);
        listView = (LockableRecyclerView) rootView.findViewById(R.id.list);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        fabMenu = (FabSpeedDial) rootView.findViewById(R.id.fabSpeedDial);
        fabMenu.setFabDrawableTint(ColorStateList.valueOf(AppComponents.dialogs.getAppColor(context.getApplicationContext())));
        mapView = (MapView) rootView.findViewById(R.id.map);

        // Zoom 14 and a fixed centre are the starting view until a load sets lastPoint.
        AppComponents.map.configureMap(mapView);
        
        mapController = mapView.getController();
        ((MapController) mapController).setZoom(14);

        GeoPoint empId;
        empId = AppComponents.map.parseGeoPoint("12.127467000739918", "-86.25851154327393");
        ((MapController) mapController).setCenter(empId);

        slidingPanel = (SlidingUpPanelLayoutV2) rootView.findViewById(R.id.sliding_layout);
        slidingPanel.setEnableDragViewTouchEvents(true);
        // One dimension sets both the collapsed panel height and the list's scroll offset, so the
        // two stay in step.
        int slideHeight = getResources().getDimensionPixelSize(R.dimen.map_height);
        slidingPanel.setPanelHeight(slideHeight);
        slidingPanel.setScrollableView(listView, slideHeight);
        slidingPanel.setPanelSlideListener(this);
        
        transparentOverlay = rootView.findViewById(R.id.transparentView);
        View whiteSpaceView = rootView.findViewById(R.id.whiteSpaceView);
        // The listener removes itself on its first call, so scrollPanelTo(0) runs once after the
        // panel has its first layout.
        slidingPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                slidingPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                slidingPanel.scrollPanelTo(0);
            }
        });
        // Four colours, one for each entry FabMenuListener adds, in the same order. The same array
        // tints both the mini-fab backgrounds and their title text.
        int[] miniFabBackgroundTintList;
        // Context.getColor exists only from API 23; older devices use the Resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            miniFabBackgroundTintList = new int[]{
                    context.getColor(R.color.fab_green_light),
                    context.getColor(R.color.fab_green_light),
                    context.getColor(R.color.fab_orange_dark),
                    context.getColor(R.color.fab_light_blue)
            };
        }
        else {
            miniFabBackgroundTintList = new int[]{
                    getResources().getColor(R.color.fab_green_light),
                    getResources().getColor(R.color.fab_green_light),
                    getResources().getColor(R.color.fab_orange_dark),
                    getResources().getColor(R.color.fab_light_blue)
            };
        }
        fabMenu.setMiniFabBackgroundTintList(miniFabBackgroundTintList);
        fabMenu.setMiniFabTitleTextColorArray(miniFabBackgroundTintList);
        fabMenu.setMenuListener(new FabMenuListener(MonitoreoFragment.this));
        return rootView;
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }


    /**
     * Collapsed: hides the header spacer, keeps the overlay view invisible, zooms to 14 on the
     * last contact and locks list scrolling.
     */
    public void onPanelCollapsed(View panel) {

        if (contactAdapter != null)
            contactAdapter.hideHeader();
        transparentOverlay.setVisibility(View.INVISIBLE);

        if (mapView != null) {
            ((MapController) mapController).setZoom(14);
            if (lastPoint != null)
                ((MapController) mapController).setCenter(lastPoint);
        }
        listView.setScrollingEnabled(false);
    }

    /**
     * Expanded: shows the header spacer, removes the overlay view from layout, zooms out to 11 on
     * the last contact and lets the list scroll.
     */
    public void onPanelExpanded(View panel) {
        if (contactAdapter != null)
            contactAdapter.showHeader();
        transparentOverlay.setVisibility(View.GONE);
        if (mapView != null) {
            ((MapController) mapController).setZoom(11);
            if (lastPoint != null)
                ((MapController) mapController).setCenter(lastPoint);
        }
        listView.setScrollingEnabled(true);
    }

    @Override
    public void onPanelAnchored(View panel) {

    }

    @Override
    public void onAction(Object action) {

    }

    /**
     * Does the same work as refreshTask but does not reschedule; it is registered in onResume and
     * unregistered in onPause.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            slidingPanel.expandPanel();
            firstLoad = true;
            new LoadContactsTask().execute();
        }
    };

    /**
     * position is an adapter position with the header at 0, so tapping adapter row 3 reads
     * contacts.get(2). Just after a load, the call collapses the panel and hides the fab.
     * Otherwise it switches the fab between hidden-and-closed and visible-and-open, recording the
     * contact's id only when opening.
     */
    public void toggleFab(int position) {
        if (firstLoad) {
            slidingPanel.collapsePanel();
        }

        // firstLoad is checked again here, so the first call goes to the hide branch even though
        // the fab may be GONE.
        if (fabMenu.getVisibility() == View.GONE && !firstLoad) {
            fabMenu.setVisibility(View.VISIBLE);
            fabMenu.openMenu();
            supervisedId = contacts.get(position - 1).getPriority();
        } else {
            fabMenu.setVisibility(View.GONE);
        }
        if (firstLoad) {
            firstLoad = false;
        }
    }

    /**
     * doInBackground only builds data and overlays; touching the views and swapping adapters is
     * left to onPostExecute on the main thread.
     */
    private class LoadContactsTask extends AsyncTask<String, Void, Void> {
        FolderOverlay overlayManager;
        ArrayList<MonitoreoData> loaded;
    @Override
    protected Void doInBackground(String... params) {
        ArrayList<MonitoreoData> monitoreo = app.getUserRepository().getUserSummaries();

        // A null result leaves loaded and overlayManager null, so onPostExecute keeps the previous
        // contacts and overlay.
        if (monitoreo != null) {
            loaded = new ArrayList<MonitoreoData>();
            for (int i = 0; i < monitoreo.size(); i++) {
                MonitoreoData item = monitoreo.get(i);
                // Each summary is passed to loadMonitoring before being added, so the list and the
                // markers use the filled-in items.
                app.getOrderDatabase().loadMonitoring(item);
                loaded.add(item);
            }

            // One FolderOverlay wraps one ClusterOverlay, so the whole set of markers can be
            // swapped on the map as one overlay.
            overlayManager = new FolderOverlay(context.getApplicationContext());
            ClusterOverlay clusterOverlay = new ClusterOverlay(context.getApplicationContext());
            clusterOverlay.setIcon(AppComponents.theme.getCircleIconBitmap(context, 1));
            overlayManager.add(clusterOverlay);

            for (MonitoreoData contact : loaded) {
                // Contacts with no code get no marker but still appear in the list.
                if (contact.getCode() != null) {
                    Marker routeMarker = new Marker(
                            mapView,
                            new RouteMarkerRenderer(context));
                    routeMarker.setPosition(AppComponents.map.parseGeoPoint(contact.getCode(), contact.getDescription()));
                    routeMarker.setTitle(contact.getTitle() + " - Hora: " + contact.getUrl());
                    routeMarker.setIcon(AppComponents.theme.createMarkerDrawable(context, contact.getTitle().split(" ")[0], true));
                    clusterOverlay.add(routeMarker);
                    // Overwritten for each positioned contact, so the map ends up centred on the
                    // last one in list order.
                    lastPoint = AppComponents.map.parseGeoPoint(contact.getCode(), contact.getDescription());
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // A failed load leaves loaded null, so the earlier list stays shown.
        if (loaded != null) {
            contacts = loaded;
        }
        if (contacts != null) {
            contactAdapter = new ContactAdapter(context, contacts, ListType.ListaDeContactosMonitoreo);
            contactAdapter.setListener(MonitoreoFragment.this);
            // This calls toggleFab(1), so a load that began with firstLoad set collapses the panel
            // here.
            contactAdapter.setFragmentListener(MonitoreoFragment.this);
            // No item animator, so replacing the adapter on each refresh does not animate the
            // rows.
            listView.setItemAnimator(null);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            listView.setLayoutManager(layoutManager);
            listView.setAdapter(contactAdapter);
            if (lastPoint != null) {
                ((MapController) mapController).setCenter(lastPoint);
                // The overlay is swapped only when some load has produced a lastPoint. Removing
                // currentOverlay while it is still null on the first load removes nothing.
                if (overlayManager != null) {
                    mapView.getOverlays().remove(currentOverlay);
                    currentOverlay = overlayManager;
                    mapView.getOverlays().add(overlayManager);
                }
            }
        }
        }
    }
}
