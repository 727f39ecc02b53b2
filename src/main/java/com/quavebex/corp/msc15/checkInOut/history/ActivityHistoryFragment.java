/*
 * Shows the check-in activity history and a card for starting or stopping an activity.
 * onCreateView reads the "agregarRegistro" argument, binds the views and either loads the history
 * through ActivityListLoader or first opens the account picker. A picked account returned with
 * result 1300 runs CheckInRecordLoader, which creates a record and shows the start card. Start
 * saves through the shared CheckInOutManager and pops the fragment, while Cancel and Stop go
 * through refreshStartStopState, which pops or restores the add card. The flags addingRecord,
 * dataLoaded, hasActiveActivity and pendingAccountPick, set by loaders and results, decide which
 * card shows.
 */
package com.quavebex.corp.msc15.checkInOut.history;

import timber.log.Timber;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.quavebex.corp.msc15.checkInOut.adapters.ActivityAdapter;
import com.quavebex.corp.msc15.checkInOut.frmBusquedaCuentas;
import com.quavebex.corp.msc15.checkInOut.model.CheckInOut;
import com.quavebex.corp.msc15.items.model.AccountModel;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.modulemenu.Section;

import java.util.ArrayList;

import corp.msc.pro.R;

public class ActivityHistoryFragment extends Fragment implements View.OnClickListener {

    /**
     * Difference in height between the start/stop card and the add card, computed in onCreateView;
     * the list's top margin moves between 0 and this value.
     */
    protected int topMarginOffset = 0;
    /**
     * Replaced in onCreateView by the platform's medium animation time, so 500 is only the value
     * before the view is created.
     */
    protected int animDuration = 500;
    /**
     * Index 0 holds the start prompt and index 1 the stop prompt; showStartStopCard picks between
     * them.
     */
    private String[] labels = null;

    private RecyclerView activityList;
    private ProgressBar progressBar;
    private CardView startStopCard;
    private CardView addRegionCard;
    private RelativeLayout addLayout;
    private Button cancelButton;
    private Button startButton;
    private Button stopButton;
    private TextView titleText;
    private TextView consecutiveText;
    private TextView addressText;
    private TextView timeText;
    private TextView stopTimeText;
    private TextView distanceText;
    private TextView noDataText;

    private View rootView;
    private Context context;
    /**
     * addingRecord comes from the fragment arguments; dataLoaded is set by showStartStopCard and
     * cleared by refreshStartStopState.
     */
    private boolean addingRecord = false, dataLoaded = false;

    private ArrayList<CheckInOut> activities;
    private AccountModel selectedAccount;
    private CheckInOutManager repository;
    private CheckInOut currentRecord;
    /**
     * hasActiveActivity is recomputed on every history load; pendingAccountPick is true while the
     * picker opened from onCreateView awaits its result and holds back the first history load.
     */
    private boolean hasActiveActivity = false,
            pendingAccountPick = false;
    private CheckInOut activeRecord = null;

    @Override
    public void onClick(View v) {
        // The add button opens the account picker only when no activity is running and the manager
        // allows a start; when the start is not allowed it returns without any message.
        if (v.getId() == addLayout.getId()) {
            if (!hasActiveActivity) {
                CheckInOutManager checkInOutManager = new CheckInOutManager(context);
                boolean isEnabled = checkInOutManager.isStartAllowed(1);
                if (!isEnabled) return;
                if (noDataText.getVisibility() == View.VISIBLE) {
                    noDataText.setVisibility(View.GONE);
                }
                Intent myIntent = new Intent(context, frmBusquedaCuentas.class);
                startActivityForResult(myIntent, 1000);
            } else {
                showSnackbar(context.getResources().getString(R.string.txt_actividad_activa));
            }
        } else if (v.getId() == cancelButton.getId()) {
            // Cancel shows the empty-list text again only when there is no history, then lets
            // refreshStartStopState decide whether to leave or reset.
            if (activities == null || activities.size() <= 0) {
                noDataText.setVisibility(View.VISIBLE);
            }
            refreshStartStopState();
        } else if (v.getId() == startButton.getId()) {
            if (noDataText.getVisibility() == View.VISIBLE) {
                noDataText.setVisibility(View.GONE);
            }
            // Depends on selectedAccount and currentRecord having been set by the picker result
            // and CheckInRecordLoader before the start button was shown.
            repository.saveCheckIn(1, selectedAccount, currentRecord);
            notifyHostChanged();
        } else if (v.getId() == stopButton.getId()) {
            // After ending the route, refreshStartStopState usually pops the screen, because
            // hasActiveActivity still holds the value from the last load.
            repository.finishRoute(1);
            refreshStartStopState();
        }
    }

    private void notifyHostChanged() {
        // Returns to the previous screen by popping the back stack of the host activity.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void refreshStartStopState() {
        // Leaves the screen in add mode, before any card was shown, or while an activity runs;
        // only in list mode after the card was shown does it reset the layout here.
        if (addingRecord || !dataLoaded || hasActiveActivity) {
            notifyHostChanged();
            return;
        }
        // Cleared so that a second call before the card is shown again pops the screen instead of
        // repeating the reset.
        dataLoaded = false;

        // Reverses the third branch of showStartStopCard: add card fades in, start/stop card
        // hides, add is re-enabled and the list margin shrinks from the offset to 0.
        addRegionCard.animate().alpha(1).setDuration(animDuration);

        startStopCard.setVisibility(View.GONE);
        startStopCard.animate().alpha(0).setDuration(animDuration);
        addLayout.setEnabled(true);
        animateTopMargin(topMarginOffset, 0);

    }

    private void loadActivities() {
        // Runs the history query off the main thread; its result is applied to the views in
        // onPostExecute.
        new ActivityListLoader().execute();
    }

    private class ActivityListLoader extends AsyncTask<Void, Void, ArrayList> {

        @Override
        protected ArrayList doInBackground(Void... params) {
            CheckInOutManager itemRepository = new CheckInOutManager(context);
            return itemRepository.getHistory(1);
        }

        @Override
        protected void onPreExecute() {
            // The spinner appears only on the first load, while activities is still null; later
            // reloads keep the old list on screen.
            if (activities == null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            // Reset first so that an empty or null history clears the running state.
            hasActiveActivity = false;
            if (result != null && result.size() > 0) {
                activities = new ArrayList<>(result);
                // Only the first record is checked; when getEstado is false it is treated as the
                // running activity.
                if (!activities.get(0).getEstado()) {
                    hasActiveActivity = true;
                    activeRecord = new CheckInOut();
                    activeRecord = activities.get(0);
                    // In add mode the running record is dropped from the list because the card
                    // shows it instead.
                    if (addingRecord) activities.remove(0);
                }
                ActivityAdapter adapter = new ActivityAdapter(context, activities, ListType.ListaDeCheckActividad);
                adapter.setHasStableIds(true);
                // A new adapter and vertical layout manager are set on every load, replacing the
                // previous ones.
                activityList.setLayoutManager(new LinearLayoutManager(activityList.getContext(), 1, false));
                activityList.setHasFixedSize(true);
                activityList.setAdapter(adapter);

            } else {
                // With no history, add mode keeps the empty text hidden because the start card
                // fills the screen.
                if (addingRecord) {
                    noDataText.setVisibility(View.GONE);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
            }
            // In add mode every load ends by showing the card; otherwise the add region is made
            // fully opaque.
            if (addingRecord) {
                showStartStopCard();
            } else {
                addRegionCard.setAlpha(1);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the start/stop card: the running activity if there is one,
     * otherwise the record that is about to be started.
     */
    private void showStartStopCard() {
        // Marks that a card has been shown, which lets refreshStartStopState reset the layout
        // instead of popping.
        dataLoaded = true;

        // Three cases: a running activity gets the stop layout with its duration and distance; add
        // mode gets the start layout for currentRecord with no animation; otherwise the cards swap
        // with an animation.
        if (hasActiveActivity && activeRecord != null) {
            startStopCard.setVisibility(View.VISIBLE);
            startStopCard.setAlpha(1);
            titleText.setText(labels[1]);
            startButton.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            stopTimeText.setVisibility(View.VISIBLE);
            distanceText.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activityList.getLayoutParams();
            // The margin is set at once here rather than animated.
            layoutParams.topMargin = topMarginOffset;

            consecutiveText.setText(activeRecord.getCuenta());
            addressText.setText(activeRecord.getDesc());
            stopTimeText.setText(activeRecord.getDuracion());
            distanceText.setText(activeRecord.getDistancia());
            showSnackbar(context.getResources().getString(R.string.txt_actividad_activa));
        } else if (addingRecord) {
            // Relies on currentRecord being set, which CheckInRecordLoader does before it calls
            // this method.
            showRecordDetails();
            startStopCard.setVisibility(View.VISIBLE);
            startStopCard.setAlpha(1);
            titleText.setText(labels[0]);
            startButton.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            stopTimeText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activityList.getLayoutParams();
            layoutParams.topMargin = topMarginOffset;
        } else {
            showRecordDetails();
            addRegionCard.animate().alpha(0).setDuration(animDuration);
            startStopCard.setVisibility(View.VISIBLE);
            startStopCard.animate().alpha(1).setDuration(animDuration);
            // Grows the list's top margin from 0 to the offset so the taller card fits above it.
            animateTopMargin(0, topMarginOffset);
        }
        // The add button stays disabled while a card is shown; refreshStartStopState enables it
        // again.
        addLayout.setEnabled(false);
    }

    private void showRecordDetails() {
        consecutiveText.setText(currentRecord.getCuenta());
        addressText.setText(currentRecord.getDesc());
        // The displayed time comes from the manager's formatted duration rather than from the
        // record.
        timeText.setText(repository.formatDuration(1));
        timeText.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frm_fragment_historial_actividades, container, false);

        context = container.getContext();

        animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        repository = new CheckInOutManager(context);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // The flag is only assigned when true, so addingRecord stays false without arguments.
            if (arguments.getBoolean("agregarRegistro", false)) {
                addingRecord = arguments.getBoolean("agregarRegistro", false);
            }
        }
        // In add mode, if the manager has no current check, the picker opens at once and the
        // history load waits for its result.
        if (addingRecord) {
            activeRecord = repository.getCurrentCheck(1, false);
            if (activeRecord == null) {
                pendingAccountPick = true;
                Intent myIntent = new Intent(context, frmBusquedaCuentas.class);
                startActivityForResult(myIntent, 1000);
            }
        }
        labels = new String[]{getString(R.string.preg_iniciar_actividad), getString(R.string.preg_detener_actividad)};


        TextView tvTitulo = rootView.findViewById(R.id.checkInActividadTitulo);
        tvTitulo.setText(AppComponents.dialogs.getModuleName(context, Section.CheckIn_Actividades));

        progressBar = rootView.findViewById(R.id.progressBar);
        activityList = rootView.findViewById(R.id.list);

        startStopCard = rootView.findViewById(R.id.cvIniciarDetenerRecorrido);
        addRegionCard = rootView.findViewById(R.id.cvRegionAgregar);
        addLayout = rootView.findViewById(R.id.btnMas);
        cancelButton = rootView.findViewById(R.id.btnCancelar);
        startButton = rootView.findViewById(R.id.btnIniciar);
        stopButton = rootView.findViewById(R.id.btnDetener);

        titleText = rootView.findViewById(R.id.tvTitulo);
        consecutiveText = rootView.findViewById(R.id.tvConsecutivoDir);
        addressText = rootView.findViewById(R.id.tvDireccion);
        timeText = rootView.findViewById(R.id.tvHora);
        stopTimeText = rootView.findViewById(R.id.tvHoraDetener);
        distanceText = rootView.findViewById(R.id.tvDistancia);
        noDataText = rootView.findViewById(R.id.tvNoData);


        RelativeLayout.LayoutParams startStopParams = (RelativeLayout.LayoutParams) startStopCard.getLayoutParams();
        RelativeLayout.LayoutParams mNewRegionParams = (RelativeLayout.LayoutParams) addRegionCard.getLayoutParams();
        // For example, a start/stop card 300 pixels high and an add card 120 pixels high give an
        // offset of 180.
        topMarginOffset = startStopParams.height - mNewRegionParams.height;

        titleText.setText(labels[0]);

        // listeners
        addLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        // While the picker is pending, the history is loaded later by CheckInRecordLoader in add
        // mode.
        if (!pendingAccountPick) {
            loadActivities();
        }

        // Any broadcast with this action reloads the history; registration is paired with the
        // unregister call in onDestroyView.
        getContext().registerReceiver(refreshReceiver, new IntentFilter("com.quavebex.corp.msc15.checkinout.refresh"));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the single registration made in onCreateView for this view.
        getContext().unregisterReceiver(refreshReceiver);
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadActivities();
        }
    };


    private class CheckInRecordLoader extends AsyncTask<Void, Void, CheckInOut> {
        @Override
        protected CheckInOut doInBackground(Void... voids) {
            CheckInOutManager manager = new CheckInOutManager(context);
            // Creates a record for the account chosen in the picker; a null result shows the empty
            // text.
            return manager.addRoute(1, selectedAccount);
        }

        @Override
        protected void onPreExecute() {
            // Hides the add card and list and shows the spinner while the record is being created.
            addRegionCard.setVisibility(View.GONE);
            activityList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(CheckInOut newRecord) {
            addRegionCard.setVisibility(View.VISIBLE);
            activityList.setVisibility(View.VISIBLE);
            if (newRecord != null) {
                // In add mode the history is reloaded as well, so the list reflects the new
                // record.
                if (addingRecord) loadActivities();
                currentRecord = newRecord;
                // showStartStopCard then sets the final visibility of these views according to the
                // case it chooses.
                timeText.setVisibility(View.GONE);
                stopTimeText.setVisibility(View.VISIBLE);

                showStartStopCard();
                noDataText.setVisibility(View.GONE);
            } else {
                noDataText.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Animates the list's top margin from one value to the other over animDuration, requesting a
     * layout on every frame.
     */
    private void animateTopMargin(int from, int to) {
        ValueAnimator topMarginAnimator = ValueAnimator.ofInt(from, to);
        topMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams marginLayoutParams = (RelativeLayout.LayoutParams) activityList.getLayoutParams();
                marginLayoutParams.topMargin = (int) animation.getAnimatedValue();
                activityList.requestLayout();
            }
        });
        topMarginAnimator.setDuration(animDuration);
        topMarginAnimator.start();
    }

    private void showSnackbar(String text) {
        Timber.d(text);
        // The message is also written to the debug log before being shown on the root view.
        Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both picker launches use request code 1000. A result without an account extra is ignored,
        // unless it answers the picker opened at start in add mode, which then closes the screen.
        if (requestCode == 1000 && data != null && data.getParcelableExtra("cuenta") != null) {
            pendingAccountPick = false;
            // Result 1200 in add mode closes the screen, 1300 stores the account and creates a
            // record, and 1200 in list mode only restores the empty text when there is no history.
            if (resultCode == 1200 && addingRecord) {
                notifyHostChanged();
            } else if (resultCode == 1300) {
                noDataText.setVisibility(View.GONE);
                selectedAccount = new AccountModel();
                selectedAccount = data.getParcelableExtra("cuenta");
                // The loader reads selectedAccount on its background thread, so it must be
                // assigned before this call.
                new CheckInRecordLoader().execute();
            } else if (resultCode == 1200) {
                if (activities == null || activities.size() <= 0) {
                    noDataText.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == 1000 && pendingAccountPick) {
            pendingAccountPick = false;
            notifyHostChanged();
        }
    }
}
