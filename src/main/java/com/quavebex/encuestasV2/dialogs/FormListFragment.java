/*
 * Shows the user's resolved surveys in an expandable list grouped by title, lets the user start a
 * new survey or reopen a saved one, and supports searching and choosing the display format.
 * onCreateView reads the ids, opens the SurveyDao and wires the list and add-button clicks.
 * onResume prepares the media folders, starts a load and registers the refresh receiver, which
 * onPause unregisters. loadPolls and each search keystroke run a background task that queries the
 * DAO and, back on the main thread, replaces the adapter and expands every group. The settings and
 * confirmation dialogs share the dialog field with package listener classes, which read the
 * checkboxes and call back into showConfirmDialog, handleActionSelected and loadPolls.
 */
package com.quavebex.encuestasV2.dialogs;

import timber.log.Timber;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.encuestasV2.FileManager;
import com.quavebex.encuestasV2.Globals;
import com.quavebex.encuestasV2.MediaFileFilter;
import com.quavebex.encuestasV2.MediaType;
import com.quavebex.encuestasV2.PollUtils;
import com.quavebex.encuestasV2.QuestionData;
import com.quavebex.encuestasV2.SurveyStatus;
import com.quavebex.encuestasV2.adapters.SurveyListAdapter;
import com.quavebex.encuestasV2.frmEncuesta;
import com.quavebex.encuestasV2.frmEncuestaVertical;
import com.quavebex.encuestasV2.model.ReportRecord;
import com.quavebex.util.AnalyticsLogger;

import corp.msc.pro.R;

import app.callback.ListCallback;
import app.db.SurveyDao;
import app.sync.remote.SurveySyncService;
import app.records.LocationSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the ListCallback to each SurveyListAdapter it builds, and registered as the click
 * listener of the format and send-pending checkboxes in the settings dialog.
 */
public class FormListFragment extends Fragment implements ListCallback, View.OnClickListener {

    private View rootView;
    /**
     * Taken from the container in onCreateView and cleared in onDestroy; the dialogs, intents and
     * task constructors all use it, so they only work between those two calls.
     */
    Context context;
    private SurveyDao surveyDao;
    private SurveyListAdapter listAdapter;
    private ExpandableListView expandableList;
    /**
     * Element 0 holds the group titles (String[]) and element 1 the children of each group
     * (QuestionData[][]). Each task sets it from its own result in onPostExecute, on the main
     * thread, and reads it there.
     */
    private Object[] surveyGroups;
    /**
     * Holds whichever dialog was shown last, settings or confirmation; it is package-visible so
     * the listener classes can dismiss it.
     */
    AlertDialog dialog;

	private LinearLayout noDataLayout;
	/**
	 * Package-visible with chkSendPending so PollConfigAcceptListener can read their state when
	 * Apply is pressed.
	 */
	CheckBox chkHorizontal;
	private CheckBox chkVertical;
	CheckBox chkSendPending;
    private CheckBox chkDeletePolls;
	/**
	 * Created in onResume; every click handler logs through it and so relies on onResume having
	 * run first.
	 */
	AnalyticsLogger analyticsLogger;
	Bundle analyticsParams;
	/**
	 * Prefix for the method names written into appPedidos.currentMethod, including inside the
	 * catch blocks.
	 */
	String tracePrefix = "";

	private boolean firstLoad = true;

	/**
	 * Read from the "idu", "idp" and "ide" keys, with getInt giving 0 when a key is missing.
	 * userId filters the searches and is passed to each survey screen, and idp selects the active
	 * surveys for the add button.
	 */
	private int userId = 0;
    private int idp = 0;
    private int ide = 0;

	/**
	 * Shown by LoadAsyncTask.onPreExecute and dismissed either in its onPostExecute or by the
	 * one-minute timeout in loadPolls.
	 */
	private AlertDialog progressDialog;

	// Reloads the list when another module asks for a refresh
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// fullSync is true here, so the reload skips sending pending surveys.
			loadPolls(false, true);
		}
	};

	/**
	 * Shows the no-data layout in place of the list when there is no result or the adapter has
	 * zero groups. The null check comes first, so the adapter is not consulted when the last query
	 * returned nothing.
	 */
	private void updateEmptyView() {
		if (surveyGroups == null) {
			noDataLayout.setVisibility(View.VISIBLE);
			expandableList.setVisibility(View.GONE);
		} else if (listAdapter.getGroupCount() == 0) {
			noDataLayout.setVisibility(View.VISIBLE);
			expandableList.setVisibility(View.GONE);
		} else {
			noDataLayout.setVisibility(View.GONE);
			expandableList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the display settings dialog and assigns the checkbox fields that onClick and
	 * PollConfigAcceptListener read. Apply goes to PollConfigAcceptListener and Cancel goes to
	 * CancelClickListener. Any stored format other than the horizontal value pre-checks the
	 * vertical box, so exactly one box starts checked.
	 */
	private void showConfigDialog() {
		View DialogLayout = View.inflate(this.context, R.layout.dialog_encuesta_material_design, null);
		TextView tvTitulo = (TextView) DialogLayout.findViewById(R.id.tvTitulo);
		Button btnAplicar = (Button) DialogLayout.findViewById(R.id.btnAplicar);
		Button btnCancelar = (Button) DialogLayout.findViewById(R.id.btnCancelar);
		this.chkHorizontal = (CheckBox) DialogLayout.findViewById(R.id.chkFormatoHorizontal);
		this.chkVertical = (CheckBox) DialogLayout.findViewById(R.id.chkFormatoVertical);
		this.chkSendPending = (CheckBox) DialogLayout.findViewById(R.id.chkEnviarEncuestas);
        this.chkDeletePolls = (CheckBox) DialogLayout.findViewById(R.id.chkEliminarEncuestas);
        ((LinearLayout) DialogLayout.findViewById(R.id.llEliminarEncuestas)).setVisibility(View.GONE);
		chkHorizontal.setOnClickListener(this);
		chkVertical.setOnClickListener(this);
		this.chkSendPending.setOnClickListener(this);
		btnAplicar.setOnClickListener(new PollConfigAcceptListener(this));
		btnCancelar.setOnClickListener(new CancelClickListener(this));
		if (PollUtils.loadFormat(this.context.getApplicationContext()).equals("mscPollConfigHorizontal")) {
			this.chkHorizontal.setChecked(true);
			this.chkVertical.setChecked(false);
		} else {
			this.chkVertical.setChecked(true);
			this.chkHorizontal.setChecked(false);
		}
		try {
			this.dialog = new AlertDialog.Builder(this.context).create();
			this.dialog.setView(DialogLayout, 0, 0, 0, 0);
			this.dialog.show();
			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the call has to come after
			// show(), once the window exists.
			this.dialog.getWindow().setLayout(-1, -2);
		} catch (Exception e) {
			appPedidos.currentMethod = this.tracePrefix + "editConfiguration()";
		}
	}

	/**
	 * Releases the DAO and drops the view references. A task that finishes later sees
	 * expandableList as null and discards its result.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (surveyDao != null) {
				this.surveyDao.release();
				this.surveyDao = null;
			}
			this.listAdapter = null;
			this.expandableList = null;
			this.context = null;
			this.surveyGroups = null;
			this.dialog = null;
		} catch (Exception e) {
			Timber.e(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, using the same context and receiver instance.
		this.context.unregisterReceiver(this.refreshReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
        analyticsLogger = new AnalyticsLogger();
        analyticsParams = new Bundle();
        analyticsParams.putString("module_id", "dynamics_forms");
        analyticsLogger.logEvent(getContext(), "view_screen", analyticsParams);
		MediaType attachmentType = MediaType.Attachment;
		// The attachment base path is set from the app's files directory before its value is used
		// to create the folders.
		attachmentType.setBasePath(this.context.getApplicationContext().getFilesDir().getAbsolutePath());
		FileManager.createDirectories(MediaType.Image.getValue(), MediaType.Audio.getValue(), MediaType.Video.getValue(), attachmentType.getValue());
		// Reloads on every resume with fullSync set to true, so returning from a survey screen
		// refreshes the list without sending anything.
		loadPolls(false, true);
		this.context.registerReceiver(this.refreshReceiver, new IntentFilter("brcModuloRefrescaLista"));
	}

    /**
     * Keeps the two format boxes mutually exclusive, with one always checked. For example, with
     * horizontal checked, tapping horizontal again leaves isChecked false, so it is set back to
     * true. Tapping vertical instead unchecks horizontal. The cast assumes only checkboxes are
     * registered to this listener.
     */
    @Override
	public void onClick(View paramView) {
		boolean isChecked = ((CheckBox) paramView).isChecked();
		CheckBox edit;
		switch (paramView.getId()) {
            // Only logged here; the send-pending box is read when Apply is pressed.
            case R.id.chkEnviarEncuestas:
                analyticsParams = new Bundle();
                analyticsParams.putString("module_id", "dynamics_forms");
                analyticsParams.putString("selected", String.valueOf(isChecked));
                analyticsLogger.logEvent(getContext(), "change_pending_forms_settings", analyticsParams);
                break;
            default:
                switch (paramView.getId()) {
                    case R.id.chkFormatoHorizontal:
                        analyticsParams = new Bundle();
                        analyticsParams.putString("module_id", "dynamics_forms");
                        analyticsParams.putString("view_type", "horizontal_view_type");
                        analyticsParams.putString("selected", String.valueOf(isChecked));
                        analyticsLogger.logEvent(getContext(), "change_form_view_settings", analyticsParams);
                        if (isChecked) {
                            if (this.chkVertical.isChecked()) {
                                edit = this.chkVertical;
                                edit.setChecked(false);
                            }
                        } else if (!isChecked) {
                            edit = this.chkHorizontal;
                            edit.setChecked(true);
                        }
                        break;
                    case R.id.chkFormatoVertical:
                        analyticsParams = new Bundle();
                        analyticsParams.putString("module_id", "dynamics_forms");
                        analyticsParams.putString("view_type", "vertical_view_type");
                        analyticsParams.putString("selected", String.valueOf(isChecked));
                        analyticsLogger.logEvent(getContext(), "change_form_view_settings", analyticsParams);
                        if (isChecked) {
                            if (this.chkHorizontal.isChecked()) {
                                edit = this.chkHorizontal;
                                edit.setChecked(false);
                            }
                        } else if (!isChecked) {
                            edit = this.chkVertical;
                            edit.setChecked(true);
                        }
                        break;
                }
                break;
        }
	}

	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under the same keys that onCreateView reads back.
		outState.putInt("idu", this.userId);
		outState.putInt("idp", this.idp);
		outState.putInt("ide", this.ide);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		this.tracePrefix = "mscPollClassList.";
		appPedidos.currentMethod = this.tracePrefix + "onCreateView";
		rootView = layoutInflater.inflate(R.layout.fragment_lista_encuestas, viewGroup, false);
		setHasOptionsMenu(true);
		this.context = viewGroup.getContext();
		this.surveyDao = new SurveyDao(this.context);
		Bundle localBundle;
		// On recreation, the saved ids take priority over the original arguments.
		if (savedInstanceState != null) {
			this.userId = savedInstanceState.getInt("idu");
			this.idp = savedInstanceState.getInt("idp");
			this.ide = savedInstanceState.getInt("ide");
		} else {
			localBundle = getArguments();
			if (localBundle != null) {
				this.userId = localBundle.getInt("idu");
				this.idp = localBundle.getInt("idp");
				this.ide = localBundle.getInt("ide");
			}
		}

		AppComponents.theme.applyTheme(rootView, this, false);
		// The add button belongs to the hosting activity's layout, not to this fragment's view.
		RelativeLayout llAgregar = (RelativeLayout) this.getActivity().findViewById(R.id.llAgregar);
		this.noDataLayout = (LinearLayout) rootView.findViewById(R.id.tvNoData);
		this.expandableList = (ExpandableListView) rootView.findViewById(R.id.lista_expandible);
		this.expandableList.setGroupIndicator(null);
		// Reopens a saved entry. It passes the vertical screen, but buildPollIntent with false
		// switches to frmEncuesta when the horizontal format is stored. Returning false leaves the
		// click unconsumed.
		this.expandableList.setOnChildClickListener((expandableListView, view, i, i1, l) -> {
            Globals.pendingCount = 0;
            Globals.lastError = "";
            QuestionData question = (QuestionData) listAdapter.getChild(i, i1);
            startActivity(buildPollIntent(question, frmEncuestaVertical.class, false));
            analyticsParams = new Bundle();
            analyticsParams.putString("module_id", "dynamics_forms");
            analyticsParams.putString("selected_item", String.valueOf(question.getQuestionId()));
            analyticsLogger.logEvent(getContext(), "select_item_list", analyticsParams);
            return false;
        });
		llAgregar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                analyticsParams = new Bundle();
                analyticsParams.putString("module_id", "dynamics_forms");
                analyticsLogger.logEvent(getContext(), "add_item", analyticsParams);
				// Queried on each tap, so newly activated surveys show up without a reload.
				List<ReportRecord> allSurveys = FormListFragment.this.surveyDao.loadActiveSurveys(FormListFragment.this.idp);
				String[] surveyTitles = new String[allSurveys.size()];
                List<String> filteredTitles = new ArrayList<>();
				for (int i = 0; i < surveyTitles.length; i++) {
					surveyTitles[i] = allSurveys.get(i).title;
                    // Titles are added in the same order as allSurveys, so the position clicked in
                    // the chooser indexes straight into allSurveys.
                    filteredTitles.add(allSurveys.get(i).title);
				}
				ArrayAdapter adapter = new ArrayAdapter(FormListFragment.this.context, android.R.layout.simple_list_item_1, surveyTitles);
				AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int clickedIndex, long id) {
                        analyticsParams = new Bundle();
                        analyticsParams.putString("module_id", "dynamics_forms");
                        analyticsParams.putString("selected_item", String.valueOf(allSurveys.get(clickedIndex).id));
                        analyticsLogger.logEvent(getContext(), "select_item_list", analyticsParams);
                        Globals.pendingCount = 0;
                        Globals.lastError = "";
						Intent intent;
                        Bundle localBundle = new Bundle();
                        // A new survey always starts with the New status and account 0.
                        localBundle.putInt("Estado", SurveyStatus.New.getValue());
                        localBundle.putInt("IdEncuesta", allSurveys.get(clickedIndex).id);
                        localBundle.putString("Encuesta", allSurveys.get(clickedIndex).title);
                        localBundle.putString("Introduccion", allSurveys.get(clickedIndex).description);
                        localBundle.putInt("IdUsuario", FormListFragment.this.userId);
                        localBundle.putInt("IdCuenta", 0);
                        LocationSnapshot dbCurrentLocation = AppComponents.location.getLocationInfo(FormListFragment.this.context);
                        // A missing fix turns both coordinates into empty strings, so the bundle
                        // never carries a null for them.
                        if (dbCurrentLocation.getLatitude() == null) {
                            dbCurrentLocation.setLatitude("");
                            dbCurrentLocation.setLongitude("");
                        }
                        localBundle.putString("LatitudInicio", dbCurrentLocation.getLatitude());
                        localBundle.putString("LongitudInicio", dbCurrentLocation.getLongitude());
						// The stored format picks the screen: the horizontal value opens
						// frmEncuesta, and anything else opens frmEncuestaVertical.
						if (PollUtils.loadFormat(FormListFragment.this.context.getApplicationContext()).equals("mscPollConfigHorizontal")) {
							intent = new Intent(FormListFragment.this.context.getApplicationContext(), frmEncuesta.class);
						} else {
							intent = new Intent(FormListFragment.this.context.getApplicationContext(), frmEncuestaVertical.class);
						}
                        intent.putExtras(localBundle);
                        FormListFragment.this.startActivity(intent);
					}
				};
                String selectMessage = FormListFragment.this.getString(R.string.poll_select_message);
                FormListFragment.this.getActivity().getLayoutInflater();
                AppComponents.dialogs.createIntentFor(selectMessage, filteredTitles, FormListFragment.this.context, listener);
			}
		});
		return rootView;
	}

	/**
	 * Opens an entry in exactly the given activity, because passing true skips the format switch,
	 * and adds a slide-up transition when the fragment is still attached.
	 */
	public void openPoll(QuestionData question, Class activityClass) {
		Intent intent = buildPollIntent(question, activityClass, true);
		startActivity(intent);
		if (getActivity() != null) {
			getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		}
	}

	/**
	 * Fills the same bundle keys a new survey uses, taking the values from the QuestionData
	 * getters, and also adds the object itself under "ObjetoEncuesta". The target is frmEncuesta
	 * only when the stored format is horizontal and the flag is false. For example, horizontal
	 * with false gives frmEncuesta, while horizontal with true, or vertical with either flag,
	 * gives activityClass.
	 */
	private Intent buildPollIntent(QuestionData question, Class activityClass, boolean useConfigForSpecialReport) {
        Bundle localBundle = new Bundle();
        localBundle.putInt("IdEncuestaResuelta", question.getQuestionId());
        localBundle.putInt("Estado", question.getType());
        localBundle.putInt("IdEncuesta", question.getPollId());
        localBundle.putString("Encuesta", question.getHint());
        localBundle.putString("Introduccion", question.getGroup());
        localBundle.putInt("IdUsuario", this.userId);
        localBundle.putInt("IdCuenta", question.getPosition());
        localBundle.putSerializable("ObjetoEncuesta", question);
        localBundle.putString("LatitudInicio", question.getImageUrl());
        localBundle.putString("LongitudInicio", question.getAudioFile());
        Intent intent;
        if (PollUtils.loadFormat(this.context.getApplicationContext()).equals("mscPollConfigHorizontal") && !useConfigForSpecialReport) {
            intent = new Intent(this.context, frmEncuesta.class);
        } else {
            intent = new Intent(this.context, activityClass);
        }
        intent.putExtras(localBundle);
        return intent;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_formularios, menu);

		// Returning false leaves the item's click unconsumed.
		menu.findItem(R.id.mConfiguracion).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
                analyticsParams = new Bundle();
                analyticsParams.putString("module_id", "dynamics_forms");
                analyticsLogger.logEvent(getContext(), "select_form_settings", analyticsParams);
				showConfigDialog();
				return false;
			}
		});

		final SearchView searchView = (SearchView) menu.findItem(R.id.mBuscar).getActionView();
		searchView.clearFocus();

		// search_src_text is looked up inside the SearchView to turn its text and hint white.
		EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
		searchEditText.setTextColor(Color.WHITE);
		searchEditText.setHintTextColor(Color.WHITE);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String s) {
				// Starts a fresh search on every change. Each result replaces the adapter when it
				// arrives, so the list reflects whichever search finishes last.
				new FindAsyncTask(s).execute(new Void[0]);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				// Submitting only hides the keyboard, since the search has already run on each
				// change.
				searchView.clearFocus();
				return true;
			}
		});
	}

    /**
     * With exactly two actions, the layout's own buttons are relabelled. With any other count, the
     * button row is rebuilt with one equal-width button per action, each handled by
     * ChoiceClickListener. The message is rendered as HTML, and the dialog cannot be cancelled, so
     * it only closes through its buttons.
     */
    void showConfirmDialog(String title, String message, String[] actions) {
		appPedidos.currentMethod = this.tracePrefix + "confirmAction()";
		View confirmAction = View.inflate(this.context, R.layout.cf_enc_act, null);
		LinearLayout llAcciones = (LinearLayout) confirmAction.findViewById(R.id.llacciones);
		TextView tvTitulo = (TextView) confirmAction.findViewById(R.id.tvTitulo);
		TextView tvMensaje = (TextView) confirmAction.findViewById(R.id.tvMensaje);
		Button btnAplicar = (Button) confirmAction.findViewById(R.id.btnAplicar);
		Button btnCancelar = (Button) confirmAction.findViewById(R.id.btnCancelar);
		int appColor = AppComponents.dialogs.getAppColor(this.context.getApplicationContext());
		tvTitulo.setText(title);
		tvTitulo.setBackgroundColor(appColor);
		tvMensaje.setText(Html.fromHtml(message));
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -1);
		// Width 0 with weight 1 splits the row evenly; three actions get a third each.
		buttonParams.width = 0;
		buttonParams.weight = 1.0F;

		if (actions.length == 2) {
			btnAplicar.setText(actions[0]);
			btnCancelar.setText(actions[1]);
			btnAplicar.setOnClickListener(new OptionClickListener(this));
			btnCancelar.setOnClickListener(new AnswerClickListener(this));
			tvTitulo.setBackgroundColor(appColor);
			btnAplicar.setBackgroundColor(appColor);
			btnCancelar.setBackgroundColor(appColor);
		} else {
			llAcciones.removeAllViews();
			buttonParams.leftMargin = 2;
			buttonParams.rightMargin = 2;

			for (String option : actions) {
				Button btnAccion = new Button(this.context);
				btnAccion.setText(option);
				btnAccion.setTextColor(Color.WHITE);
				btnAccion.setBackgroundColor(appColor);
				btnAccion.setLayoutParams(buttonParams);
				btnAccion.setOnClickListener(new ChoiceClickListener(this));
				llAcciones.addView(btnAccion);
			}
		}

		dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setView(confirmAction, 0, 0, 0, 0);
		dialog.show();
		dialog.getWindow().setLayout(-1, -2);
	}

	/**
	 * Closes the shared dialog, then compares the chosen label with the send-all string. A match
	 * calls loadPolls(true, false), which sends pending surveys with overwrite and then reloads;
	 * any other label just closes.
	 */
	void handleActionSelected(String selectedAction) {
        try {
			dialog.dismiss();
		} catch (Exception e) {
			appPedidos.currentMethod = tracePrefix + "verifyActionSelected()";
		}
		if (selectedAction.equals(FormListFragment.this.getString(R.string.poll_action_send_all))) {
			loadPolls(true, false);
		}
	}

	/**
	 * overwrite is passed to sendPendingSurveys, and fullSync set to true skips sending. For
	 * example, the refresh receiver's (false, true) only reloads, while send-all's (true, false)
	 * sends with overwrite and then reloads.
	 */
	void loadPolls(boolean overwrite, boolean fullSync) {
		LoadAsyncTask loadTask = new LoadAsyncTask(overwrite, fullSync);
		loadTask.execute(new Void[0]);
		// Give up on the load if it is still running after a minute
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					if (FormListFragment.this.progressDialog != null && FormListFragment.this.progressDialog.isShowing()) {
						FormListFragment.this.progressDialog.dismiss();
					}
					loadTask.cancel(true);
				}
			}
		}, 60000L);
	}

	private class FindAsyncTask extends AsyncTask<Void, Void, Integer> {
		
		private String query = "";
		/**
		 * The DAO is captured when the task is created on the main thread.
		 */
		private final SurveyDao dao = surveyDao;
		private Object[] result;

		public FindAsyncTask(String query) {
			this.query = query;
		}

		@Override
		protected Integer doInBackground(Void[] params) {
			appPedidos.currentMethod = tracePrefix + "FindAsyncTask.doInBackground()";
			// The result is kept in a field and only applied to the views in onPostExecute, on the
			// main thread.
			result = dao.searchResolvedSurveys(userId, query);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			appPedidos.currentMethod = tracePrefix + "FindAsyncTask.onPostExecute()";
			// The fragment has been destroyed, so the result is dropped.
			if (expandableList == null) {
				return;
			}
			surveyGroups = result;
			if (surveyGroups == null) {
				updateEmptyView();
			} else {
				if (surveyGroups.length > 0) {
					// The query is passed to the adapter along with the groups.
					listAdapter = new SurveyListAdapter(context, (String[]) surveyGroups[0], (QuestionData[][]) surveyGroups[1], FormListFragment.this, query);
					expandableList.setAdapter(listAdapter);
				}
				// Every group is expanded so all matches are visible.
				for (int i = 0; i < listAdapter.getGroupCount(); i++) {
					expandableList.expandGroup(i);
				}
				updateEmptyView();
			}
		}

		@Override
		protected void onPreExecute() {
			appPedidos.currentMethod = tracePrefix + "FindAsyncTask.onPreExecute()";
		}
	}

	private class LoadAsyncTask extends AsyncTask<Void, Void, Integer> {
		private boolean forceOverwrite;
		private boolean fullSync;
		/**
		 * The application context is captured in the constructor, so loadPolls must be called
		 * while the fragment's context is set.
		 */
		private final Context appContext = context.getApplicationContext();
		private final SurveyDao dao = surveyDao;
		private Object[] result;

        public LoadAsyncTask(boolean forceOverwrite, boolean fullSync) {
			this.forceOverwrite = forceOverwrite;
            this.fullSync = fullSync;
    	}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog.show(FormListFragment.this.getActivity(), "", FormListFragment.this.getResources().getString(R.string.cargando), true, false);
			} catch (Exception e) {
				appPedidos.currentMethod = tracePrefix + "LoadAsyncTask.onPreExecute()";
			}
		}

		@Override
		protected Integer doInBackground(Void[] params) {
			appPedidos.currentMethod = tracePrefix + "LoadAsyncTask.doInBackground()";

			// The cast requires the Application to be appPedidos.
			SurveySyncService service = new SurveySyncService((appPedidos) appContext);
            // Pending surveys are sent before the query, so that entries whose state changes are
            // listed with it.
            if (!fullSync) {
                FileManager.isExternalStorageMounted();
                service.sendPendingSurveys(appContext, forceOverwrite, 0);
            }
			MediaType attachmentType = MediaType.Attachment;
			attachmentType.setBasePath(appContext.getFilesDir().getAbsolutePath());
			FileManager.createDirectories(attachmentType.getValue());
			Globals.pendingCount = 0;
			// Runs the same DAO search as FindAsyncTask, with "%" in place of the user's text.
			result = dao.searchResolvedSurveys(userId, "%");
			// Remove empty media files left behind
			File[] localMediaFiles = new File(attachmentType.getValue()).listFiles(new MediaFileFilter());
			for (File file : localMediaFiles) {
				if (file.isFile()) {
					if (file.length() == 0) {
						boolean deleted = file.delete();
					}
				}
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			try {
				// Wrapped in a try because showing the dialog in onPreExecute may have failed.
				progressDialog.dismiss();
			} catch (Exception e) {
				appPedidos.currentMethod = tracePrefix + "LoadAsyncTask.onPostExecute()";
			}

            if (firstLoad) {
				firstLoad = false;
			}
			if (expandableList == null) {
				return;
			}
			surveyGroups = result;
			if (surveyGroups == null) {
				updateEmptyView();
			} else {
				if (surveyGroups.length > 0) {
					// An empty query is passed to the adapter for a full load.
					listAdapter = new SurveyListAdapter(context, (String[]) surveyGroups[0], (QuestionData[][]) surveyGroups[1], FormListFragment.this, "");
					expandableList.setAdapter(listAdapter);
				}

				for (int i = 0; i < listAdapter.getGroupCount(); i++) {
					expandableList.expandGroup(i);
				}
				updateEmptyView();
			}
		}
	}
}
