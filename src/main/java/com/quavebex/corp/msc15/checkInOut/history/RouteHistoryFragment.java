/*
 * Shows the route check-in history and a card for starting a new route or stopping the active one.
 * onCreateView binds the views, reads the "agregarRegistro" argument into addingRecord, starts a
 * RouteLoadTask and registers a broadcast receiver that starts another load on each refresh. Each
 * load builds pendingRecord and the history in the background, then on the UI thread sets
 * routeActive from the first record, fills the list and, when adding, opens the card through
 * refreshCardState. The card's buttons save a check-in or finish the route, then either close the
 * screen or collapse the card through collapseOrExit; routeActive, cardVisible and addingRecord
 * decide which.
 */
package com.quavebex.corp.msc15.checkInOut.history;

import timber.log.Timber;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.checkInOut.CheckInOutManager;
import com.quavebex.corp.msc15.checkInOut.adapters.RouteAdapter;
import com.quavebex.corp.msc15.checkInOut.model.CheckInOut;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

import java.util.ArrayList;

public class RouteHistoryFragment extends Fragment implements View.OnClickListener
{
    private TextView noDataText;
    private ProgressBar progressBar;
    private RecyclerView routeList;
    private CardView startStopCard;
    private CardView addCard;
    private RelativeLayout addButtonLayout;
    private Button cancelButton;
    private TextView titleText;
    private TextView consecutiveText;
    private TextView addressText;
    private TextView startTimeText;
    private TextView stopTimeText;
    private TextView distanceText;
    private Button stopButton;
    private Button startButton;
    /**
     * Record for a new route, set by each background load; it is null before the first load, and
     * the add button does nothing while it is null.
     */
    private CheckInOut pendingRecord;
    /**
     * Copy of the last non-empty history load; it stays null until such a load finishes.
     */
    private ArrayList<CheckInOut> routeRecords;
    private Context context;
    private View rootView;

    /* Animation duration in ms*/
    protected int animDuration = 500;
    /**
     * Start/stop card height minus add card height; the list's top margin moves by this amount
     * when the card opens, so 200 and 80 give 120.
     */
    protected int topMarginOffset = 0;
    private CheckInOutManager checkInManager;
    /**
     * True when the screen was opened to add a route: the card opens after each load, and cancel
     * leaves the screen.
     */
    private boolean addingRecord = false;
    /**
     * Set when refreshCardState shows the card and cleared when collapseOrExit collapses it.
     */
    private boolean cardVisible = false;
    /**
     * Index 0 is the start prompt and index 1 the stop prompt.
     */
    private String[] labels = null;
    /**
     * routeActive and activeRecord are set only by RouteLoadTask: routeActive is true when the first
     * loaded record has estado false.
     */
    private boolean routeActive = false;
    private CheckInOut activeRecord = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.frm_fragment_historial_recorrido, container, false);
        // Requires a non-null container.
        context = container.getContext();
        // Replaces the 500 ms default with the platform's medium animation time.
        animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        checkInManager = new CheckInOutManager(context);

        Bundle bundle = this.getArguments();
        if(bundle != null && bundle.getBoolean("agregarRegistro",false))
        {
            addingRecord = bundle.getBoolean("agregarRegistro",false);
        }

        labels = new String[]{
                getString(R.string.preg_iniciar_recorrido)
                ,getString(R.string.preg_detener_recorrido)
        };

        TextView rutaTitulo = (TextView) rootView.findViewById(R.id.checkInRecorridoTitulo);
        rutaTitulo.setText(AppComponents.dialogs.getModuleName(context, Section.CheckIn_Recorrido));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        routeList = (RecyclerView) rootView.findViewById(R.id.list);
        startStopCard = (CardView) rootView.findViewById(R.id.cvIniciarDetenerRecorrido);
        addCard = (CardView) rootView.findViewById(R.id.cvRegionAgregar);
        addButtonLayout = (RelativeLayout) rootView.findViewById(R.id.btnMas);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancelar);
        startButton = (Button) rootView.findViewById(R.id.btnIniciar);
        stopButton = (Button) rootView.findViewById(R.id.btnDetener);
        titleText = (TextView) rootView.findViewById(R.id.tvTitulo);
        consecutiveText = (TextView) rootView.findViewById(R.id.tvConsecutivoDir);
        addressText = (TextView) rootView.findViewById(R.id.tvDireccion);
        startTimeText = (TextView) rootView.findViewById(R.id.tvHora);
        stopTimeText = (TextView) rootView.findViewById(R.id.tvHoraDetener);
        distanceText = (TextView) rootView.findViewById(R.id.tvDistancia);
        noDataText = (TextView) rootView.findViewById(R.id.tvNoData);

        RelativeLayout.LayoutParams startStopLayoutParams = (RelativeLayout.LayoutParams)startStopCard.getLayoutParams();
        RelativeLayout.LayoutParams addLayoutParams = (RelativeLayout.LayoutParams)addCard.getLayoutParams();
        topMarginOffset = startStopLayoutParams.height - addLayoutParams.height;

        titleText.setText(labels[0]);

        addButtonLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        // routeRecords is still null here, so the progress bar shows during this first load.
        new RouteLoadTask().execute();

        // Paired with the unregister call in onDestroyView, so each created view registers the
        // receiver once.
        getContext().registerReceiver(refreshReceiver, new IntentFilter("com.quavebex.corp.msc15.checkinout.refresh"));
        return rootView;
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadRoutes();
        }
    };

    private void reloadRoutes()
    {
        // A new task each time, because an AsyncTask instance can only be executed once.
        new RouteLoadTask().execute();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        getContext().unregisterReceiver(refreshReceiver);
    }

    private void showRouteHeader()
    {
        // Requires pendingRecord to be non-null.
        String ordenDia = getResources().getString(R.string.recorrido_item_list_titulo) + " " + pendingRecord.getOrdenDia();
        consecutiveText.setText(ordenDia);
        addressText.setText(pendingRecord.getDesc());
        startTimeText.setText(checkInManager.formatDuration(0));
    }

    private void refreshCardState()
    {
        cardVisible = true;

        // Three layouts: an active route shows the stop variant without animation; a screen opened
        // for adding shows the start variant without animation; a tap on the add button fades the
        // start card in and animates the list down.
        if(routeActive && activeRecord != null)
        {
            startStopCard.setVisibility(View.VISIBLE);
            startStopCard.setAlpha(1.0f);
            titleText.setText(labels[1]);
            startButton.setVisibility(View.GONE);
            startTimeText.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            stopTimeText.setVisibility(View.VISIBLE);
            distanceText.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) routeList.getLayoutParams()).topMargin = topMarginOffset;
            String ordenDia = getResources().getString(R.string.recorrido_item_list_titulo) + " " + activeRecord.getOrdenDia();
            consecutiveText.setText(ordenDia);
            addressText.setText(activeRecord.getDesc());
            stopTimeText.setText(activeRecord.getDuracion());
            distanceText.setText(activeRecord.getDistancia());
            String mensaje =  context.getResources().getString(R.string.txt_recorrido_activo);
            Timber.d(mensaje);
            Snackbar.make(rootView, mensaje, Snackbar.LENGTH_LONG).show();
        }
        else if(addingRecord)
        {
            showRouteHeader();

            startStopCard.setVisibility(View.VISIBLE);
            startStopCard.setAlpha(1.0f);
            titleText.setText(labels[0]);
            startButton.setVisibility(View.VISIBLE);
            startTimeText.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            stopTimeText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) routeList.getLayoutParams()).topMargin = topMarginOffset;
        }
        else
        {
            showRouteHeader();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                addCard.animate().alpha(0.0f).setDuration(animDuration);
            }

            startStopCard.setVisibility(View.VISIBLE);
            startStopCard.animate().alpha(1.0f).setDuration(animDuration);

            animateTopMargin(0, topMarginOffset);
        }

        // Stays disabled while the card is shown; collapseOrExit enables it again.
        addButtonLayout.setEnabled(false);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if(id == addButtonLayout.getId())
        {
            if(!routeActive)
            {
                if(noDataText.getVisibility() == View.VISIBLE)
                {
                    // The no-data label is hidden even when the checks below end the tap without
                    // opening the card.
                    noDataText.setVisibility(View.GONE);
                }

                // A new manager whose isStartAllowed result, together with a non-null
                // pendingRecord, decides whether the card opens.
                CheckInOutManager checkInManager = new CheckInOutManager(context);
                boolean isStartAllowed = checkInManager.isStartAllowed(0);

                if(!isStartAllowed || pendingRecord == null) return;
                refreshCardState();
            }
            else
            {
                String mensaje =  context.getResources().getString(R.string.txt_recorrido_activo);
                Timber.d(mensaje);
                Snackbar.make(rootView, mensaje, Snackbar.LENGTH_LONG).show();
            }
        }
        else if(id == cancelButton.getId())
        {
            // The no-data label is shown again when the list is empty or was never loaded.
            if(routeRecords != null)
            {
                if(routeRecords.size() <= 0)
                {
                    noDataText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                noDataText.setVisibility(View.VISIBLE);
            }

            collapseOrExit();
        }
        else if(id == startButton.getId())
        {
            if(noDataText.getVisibility() == View.VISIBLE)
            {
                noDataText.setVisibility(View.GONE);
            }

            // Saves pendingRecord and leaves the screen without reloading the list.
            checkInManager.saveCheckIn(0,null, pendingRecord);
            getActivity().getSupportFragmentManager().popBackStack();
        }
        else if(id == stopButton.getId())
        {
            checkInManager.finishRoute(0);
            // When the route was active, collapseOrExit leaves the screen.
            collapseOrExit();
        }
    }

    private void collapseOrExit()
    {
        // Leaves the screen when it was opened for adding, the card was never opened, or a route
        // is active; otherwise it reverses the animated opening in refreshCardState.
        if(addingRecord || !cardVisible || routeActive)
        {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        else
        {
            cardVisible = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                addCard.animate().alpha(1.0f).setDuration(animDuration);
            }

            startStopCard.setVisibility(View.GONE);
            startStopCard.animate().alpha(0.0f).setDuration(animDuration);
            addButtonLayout.setEnabled(true);
            animateTopMargin(topMarginOffset, 0);
        }
    }

    private void animateTopMargin(int fromValue, int toValue)
    {
        ValueAnimator topMarginAnimator = ValueAnimator.ofInt(fromValue, toValue);
        topMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) routeList.getLayoutParams();
                params.topMargin = (Integer) animation.getAnimatedValue();
                // Changing the margin field alone does not lay out the list again, so each
                // animation frame requests a layout.
                routeList.requestLayout();
            }
        });
        topMarginAnimator.setDuration(animDuration);
        topMarginAnimator.start();
    }

    private class RouteLoadTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            // The spinner shows only before the first list is loaded; later reloads keep the old
            // list on screen.
            if(routeRecords == null)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Sleeps 400 ms on the background thread before loading.
            SystemClock.sleep(400);
            // Runs on the background thread on every load and replaces pendingRecord before
            // onPostExecute reads it.
            pendingRecord = checkInManager.addRoute(0, null);
            CheckInOutManager checkInManager = new CheckInOutManager(context);
            return checkInManager.getHistory(0);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A load that ends after the screen was left has no views to fill.
            if(!isAdded()) return;
            ArrayList<CheckInOut> results = (ArrayList<CheckInOut>)result;
            // Cleared first, so a load that finds no open route ends any earlier active state.
            routeActive = false;

            if(results != null && results.size() > 0)
            {
                routeRecords = new ArrayList<>(results);

                if(!routeRecords.get(0).getEstado())
                {
                    routeActive = true;
                    activeRecord = new CheckInOut();
                    activeRecord = routeRecords.get(0);

                    if(addingRecord)
                    {
                        // When adding, the open route is shown only in the card and is removed
                        // from the list.
                        routeRecords.remove(0);
                    }
                }

                // A new adapter is built for each non-empty load.
                RecyclerView.Adapter<ItemViewHolder> adapter = new RouteAdapter(context, routeRecords, ListType.ListaDeCheckRecorrido);
                adapter.setHasStableIds(true);
                routeList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                routeList.setHasFixedSize(true);
                routeList.setAdapter(adapter);
            }
            else if(addingRecord)
            {
                noDataText.setVisibility(View.GONE);
            }
            else
            {
                noDataText.setVisibility(View.VISIBLE);
            }

            if(addingRecord)
            {
                // In add mode the card is opened again after every load, including loads started
                // by the refresh broadcast.
                refreshCardState();
            }
            else
            {
                addCard.setAlpha(1.0f);
            }

            progressBar.setVisibility(View.GONE);
        }
    }
}
