/*
 * Lists the tasks of the user given by the "idu" extra, loaded from TaskRepository into a
 * TaskArrayAdapter. The header switches between a normal bar and a search bar. Every load, search
 * or refresh replaces tasks and adapter together, because item clicks index tasks by the clicked
 * position. onResume resets to the normal bar, reloads through LoadTask and registers a refresh
 * receiver that onPause unregisters. Adding or opening a task starts frmActividad with tipo
 * "task", idu, _id and est.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import corp.msc.pro.R;

import app.db.TaskRepository;

import com.quavebex.corp.msc15.helpers.adapters.TaskArrayAdapter;
import com.quavebex.corp.msc15.items.model.ItemInfo;

import java.util.ArrayList;

import timber.log.Timber;

public class frmListaTareas extends Activity
{
	FrameLayout mainBackground;
	FrameLayout searchBackground;
	FrameLayout backFrame;
	FrameLayout addButtonFrame;
	FrameLayout searchProgress;
	FrameLayout loadProgress;
	FrameLayout rightFrame;
	FrameLayout cancelFrame;
	LinearLayout emptyView;
	/**
	 * This list backs the current adapter. It is replaced, never edited, on each load, search or
	 * refresh.
	 */
	ArrayList<ItemInfo> tasks;
	ListView taskList;
	EditText searchBox;
	TaskRepository taskRepository;
	TaskArrayAdapter adapter;
	int userId;
	appPedidos app;

	// Reloads the list, keeping the scroll position on the same task
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ItemInfo.getPosition carries the task id (it is sent as "_id" below). The code saves
			// the first visible task's id and its row's pixel offset, reloads, then finds that id
			// again. For example, if id 17 moves from index 4 to 5 with offset -12, the list calls
			// setSelectionFromTop(5, -12).
			if(taskList.getChildCount() > 0) {
				int currentPosition = taskList.getFirstVisiblePosition();
				int selected = tasks.get(currentPosition).getPosition();
				View v = taskList.getChildAt(0);
				// The offset is measured from inside the top padding so that setSelectionFromTop
				// puts the row back at the same spot.
				int top = (v == null) ? 0 : (v.getTop() - taskList.getPaddingTop());
				tasks = taskRepository.getTaskList(userId);
				adapter = new TaskArrayAdapter(tasks, frmListaTareas.this);
				taskList.setAdapter(adapter);
				updateEmptyState();
				currentPosition = taskRepository.indexOfTask(selected, tasks);
				taskList.setSelectionFromTop(currentPosition, top);
			}
			else {
				// With no rows on screen there is no scroll position to keep, so this branch only
				// reloads.
				tasks = taskRepository.getTaskList(userId);
				adapter = new TaskArrayAdapter(tasks, frmListaTareas.this);
				taskList.setAdapter(adapter);
				updateEmptyState();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		appPedidos.currentMethod = "frmListaTareas.onCreate(Bundle savedInstanceState)";
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmlistatareas);
		AppComponents.dialogs.applyTheme(this);
        // The extras must exist. A missing "idu" reads as 0.
        userId = getIntent().getExtras().getInt("idu");
		app = (appPedidos)getApplicationContext();
		taskRepository = app.getTaskRepository();
		taskList = (ListView)findViewById(R.id.lvClientes);
		mainBackground = (FrameLayout)findViewById(R.id.flBackground_000);
		searchBackground = (FrameLayout)findViewById(R.id.flBackground_001);
		addButtonFrame = (FrameLayout)findViewById(R.id.btnAgregar);
		rightFrame = (FrameLayout)findViewById(R.id.flright);
		backFrame = (FrameLayout)findViewById(R.id.btnVolver);
		searchProgress = (FrameLayout)findViewById(R.id.pBar);
		loadProgress = (FrameLayout)findViewById(R.id.pBarPrinc);
		cancelFrame = (FrameLayout)findViewById(R.id.btnCancel);
		searchBox = (EditText)findViewById(R.id.txtBuscar);
		emptyView = (LinearLayout)findViewById(R.id.tvNoData);
		addButtonFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent anew = new Intent(frmListaTareas.this, frmActividad.class);
				Bundle b = new Bundle();
				b.putString("tipo", "task");
				b.putInt("idu", userId);
				// _id 0 and est 0 open frmActividad for a new task.
				b.putInt("_id", 0);
				b.putInt("est", 0);
				anew.putExtras(b);
				startActivity(anew);
			}
		});
		backFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				frmListaTareas.this.finish();
			}
		});
		cancelFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchBox.setText("");
				mainBackground.setVisibility(View.VISIBLE);
				searchBackground.setVisibility(View.GONE);
			}
		});
		rightFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mainBackground.setVisibility(View.GONE);
				searchBackground.setVisibility(View.VISIBLE);
				searchBox.requestFocus();
			}
		});
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.onPositionChanged(position);
				ItemInfo item = tasks.get(position);
				Intent intent = new Intent(frmListaTareas.this, frmActividad.class);
				Bundle b = new Bundle();
				b.putInt("idu", userId);
				b.putString("tipo", "task");
				// The item's getPosition is sent as the task id and getCount as its state "est".
				b.putInt("_id", item.getPosition());
				b.putInt("est", item.getCount());
				Timber.d("ID: %s",String.valueOf(item.getPosition()));
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		searchBox.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				// A new search starts only when none is showing progress. The running one reads
				// the box text only in onPostExecute, so keystrokes typed in between are still
				// included.
				if (!searchProgress.isShown())
				{
					new SearchTask().execute();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
		// The screen starts in normal mode with the empty view hidden until the first load
		// decides.
		searchBackground.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
	}

	public void onDestroy() {
		super.onDestroy();
		Timber.d("onDestroy");
		if (tasks != null) {
			tasks.clear();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 84 is KeyEvent.KEYCODE_SEARCH. The hardware search key opens the same search bar as
		// rightFrame.
		if (keyCode == 84 && event.getRepeatCount() == 0)
		{
			mainBackground.setVisibility(View.GONE);
			searchBackground.setVisibility(View.VISIBLE);
			searchBox.requestFocus();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The background step does no work. The repository query runs in onPostExecute on the UI
	 * thread, while onPreExecute hides search and add until the list is set.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Integer>
	{
		protected void onPreExecute()
		{
			loadProgress.setVisibility(View.VISIBLE);
			rightFrame.setVisibility(View.GONE);
			addButtonFrame.setVisibility(View.GONE);
		}

		protected Integer doInBackground(Void... voids)
		{
			int intRetVal = 1;
			return intRetVal;
		}

		protected void onPostExecute(Integer i)
		{
			appPedidos.currentMethod = "frmListaTareas.inicia.onPostExecute(Integer i)";
			tasks = taskRepository.getTaskList(userId);
			adapter = new TaskArrayAdapter(tasks, frmListaTareas.this);
			taskList.setAdapter(adapter);
			loadProgress.setVisibility(View.GONE);
			rightFrame.setVisibility(View.VISIBLE);
			addButtonFrame.setVisibility(View.VISIBLE);
			updateEmptyState();
		}
	}

	protected void onPause() {
		super.onPause();
		Timber.d("onPause");
		// This pairs with the registration in onResume, so the receiver is active only while the
		// screen is in front.
		unregisterReceiver(refreshReceiver);
	}

	protected void onResume()	{
		super.onResume();
		mainBackground.setVisibility(View.VISIBLE);
		searchBackground.setVisibility(View.GONE);
		// Reloading on every resume shows changes made in frmActividad. It also drops any search
		// in progress, since the normal bar is restored above.
		new LoadTask().execute();
		registerReceiver(refreshReceiver, new IntentFilter("brcModuloRefrescaLista"));
		Timber.d("onResume");
	}

	private class SearchTask extends AsyncTask<Void, Void, Integer>
	{
		protected void onPreExecute()
		{
			searchProgress.setVisibility(View.VISIBLE);
			// INVISIBLE hides the cancel button but keeps its space, so the search bar does not
			// shift while the search runs.
			cancelFrame.setVisibility(View.INVISIBLE);
		}

		protected Integer doInBackground(Void... voids)
		{
			return 1;
		}

		protected void onPostExecute(Integer i)
		{
			appPedidos.currentMethod = "frmListaTareas.busca.onPostExecute(Integer i)";
			tasks = taskRepository.searchTasks(searchBox.getText().toString(),userId);
			adapter = new TaskArrayAdapter(tasks, frmListaTareas.this);
			taskList.setAdapter(adapter);
			updateEmptyState();
			searchProgress.setVisibility(View.GONE);
			cancelFrame.setVisibility(View.VISIBLE);
		}
	}

	private void updateEmptyState() {
		// A null list and an empty list both show the empty view and hide the ListView.
		if(tasks == null) {
			emptyView.setVisibility(View.VISIBLE);
			taskList.setVisibility(View.GONE);
		}
		else if(tasks.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			taskList.setVisibility(View.GONE);
		}
		else {
			emptyView.setVisibility(View.GONE);
			taskList.setVisibility(View.VISIBLE);
		}
	}

}
