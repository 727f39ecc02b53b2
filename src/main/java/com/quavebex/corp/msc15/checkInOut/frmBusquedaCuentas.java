/*
 * Lets the user pick one of the current user's accounts and returns it to the caller: a selection
 * finishes with result code 1300 and the chosen AccountModel under "cuenta", while back finishes
 * with 1200 and an empty AccountModel. Each resume starts a background task that loads the
 * accounts from the data DAO by user id. When that task finishes it builds the adapter, the
 * RecyclerView and a CheckInFilter. Text typed in the search box is passed to that filter once it
 * exists. Creation, pause and resume each record app use for the CheckIn section and ListaCuentas
 * screen, and a CheckInMenuFragment fills the bottom navigation area.
 */
package com.quavebex.corp.msc15.checkInOut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.checkInOut.adapters.AccountAdapter;
import com.quavebex.corp.msc15.checkInOut.filter.CheckInFilter;
import com.quavebex.corp.msc15.checkInOut.history.CheckInMenuFragment;
import com.quavebex.corp.msc15.items.model.AccountModel;
import com.quavebex.corp.msc15.master.callback.ActionListener;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.MscUtils;
import com.quavebex.util.ToolbarHelper;

import app.records.ContactRecord;
import logging.core.Logger;

import corp.msc.pro.R;

import java.util.ArrayList;

public class frmBusquedaCuentas extends AppCompatActivity  implements View.OnClickListener, ActionListener {

    //Data.
    protected appPedidos app;

    //Views.
    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private EditText searchEditText;

    /**
     * Null until the first non-empty load; onPreExecute uses that null to show the progress bar
     * only before the first list appears.
     */
    private ArrayList<AccountModel> accounts;
    /**
     * Null until a non-empty load finishes, so anything typed before then is not filtered.
     */
    private CheckInFilter accountFilter;

    // Returns an empty account to the caller.
    @Override
    public void onBackPressed() {
        AccountModel account = new AccountModel();
        Intent res = new Intent();
        res.putExtra("cuenta", account);
        // The caller can tell a cancel (1200) from a selection (1300) by the code alone and still
        // gets a non-null account extra.
        setResult(1200, res);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The search button only hides the keyboard; filtering already happens on every text
        // change.
        if (view.getId() == R.id.btnBuscar) {
            EditText searchEditText = this.searchEditText;
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stores a method label in a static field of the application class.
        appPedidos.currentMethod = "frmListaCuentas.onCreate(Bundle savedInstanceState)";
        Section section = Section.CheckIn;
        ScreenId screen = ScreenId.ListaCuentas;
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent lifecycleEvent = LifecycleEvent.onCreate;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.frm_busqueda_cuentas);
        // onPause and onResume record the same section, screen and action, each with its own
        // lifecycle event.
        MscUtils.recordAppUse(this.getApplicationContext(), section.getCode(), screen.getCode(), action, lifecycleEvent);
        section.getCode();
        screen.getCode();

        this.app = (appPedidos)this.getApplicationContext();
        this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        this.coordinatorLayout = (CoordinatorLayout)this.findViewById(R.id.coordinatorLayout);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.list);
        this.searchEditText = (EditText)this.findViewById(R.id.etBuscar);
        ImageButton searchButton = (ImageButton)this.findViewById(R.id.btnBuscar);
        //Setup the header.
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        ToolbarHelper.setupBackToolbar(this, toolbar);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction menuTransaction = fragmentManager.beginTransaction();
        CheckInMenuFragment checkInFragment = new CheckInMenuFragment();
        // Committed on every creation, so the bottom menu is placed in bottomNavigationLayout each
        // time the activity is built.
        menuTransaction.replace(R.id.bottomNavigationLayout,checkInFragment,null);
        menuTransaction.commit();

        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Guards against typing before the first successful load has created the filter.
                if(frmBusquedaCuentas.this.accountFilter != null) {
                    accountFilter.filter(text.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Hides the keyboard on the handled IME actions or the Enter key.
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Action ids 2 to 6 are the IME actions GO, SEARCH, SEND, NEXT and DONE, and key
                // code 66 is Enter. Returning false leaves any other action to default handling.
                // Returning true consumes the event.
                if(actionId != 2 && actionId != 6 && actionId != 5 && actionId != 4 && actionId != 3 && (keyEvent == null || keyEvent.getKeyCode() != 66)) {
                    return false;
                } else {
                    InputMethodManager imm = (InputMethodManager)frmBusquedaCuentas.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    return true;
                }
            }
        });
        searchButton.setOnClickListener(this);
        AppComponents.dialogs.applyTheme((Activity) this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MscUtils.recordAppUse(this.getApplicationContext(), Section.CheckIn.getCode(), ScreenId.ListaCuentas.getCode(), ActivityAction.Entrar_mostrar, LifecycleEvent.onPause);
        Section.CheckIn.getCode();
        ScreenId.ListaCuentas.getCode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MscUtils.recordAppUse(this.getApplicationContext(), Section.CheckIn.getCode(), ScreenId.ListaCuentas.getCode(), ActivityAction.Entrar_mostrar, LifecycleEvent.onResume);
        Section.CheckIn.getCode();
        ScreenId.ListaCuentas.getCode();

        // The load runs on every resume, so coming back from another screen rebuilds the list from
        // the database.
        ContactRecord contact = this.app.getCurrentUser();
        AccountsLoadTask task = new AccountsLoadTask(contact.getId());
        task.execute(new Void[0]);
    }

    private void showSnackbar(String message) {
        Logger.log(message);
        // Duration 0 is Snackbar.LENGTH_LONG.
        Snackbar.make(this.coordinatorLayout, message, 0).show();
    }

    @Override
    public void onAction(Object obj) {
        // Assumes the adapter's click callback passes an AccountModel; any other object would
        // throw a ClassCastException here.
        AccountModel cuenta = (AccountModel)obj;
        Intent res = new Intent();
        res.putExtra("cuenta",cuenta);
        setResult(1300, res);
        finish();
    }


    private class AccountsLoadTask extends AsyncTask<Void, Void, ArrayList<AccountModel>> {
        /**
         * Holds the id given by onResume, which is the current user's id, and is used as the query
         * key.
         */
        int status;

        AccountsLoadTask(int status) {
            this.status = status;
        }

        @Override
        protected ArrayList<AccountModel> doInBackground(Void... params) {
            // Runs off the main thread. The database is released right after the query, before the
            // list is returned to the UI thread.
            ArrayList<AccountModel> result = app.getDataDao().getCntasListByIdu(this.status);
            app.getDataDao().releaseDatabase();
            return result;
        }

        @Override
        protected void onPreExecute() {
            if(accounts == null) {
                // 0 is View.VISIBLE. On later resumes the old list stays visible while reloading,
                // with no spinner.
                frmBusquedaCuentas.this.progressBar.setVisibility(0);
            }

        }

        @Override
        protected void onPostExecute(ArrayList<AccountModel> result) {
            // On a null or empty result the snackbar is shown and any adapter and filter from an
            // earlier load stay in place.
            if(result != null && result.size() > 0) {
                // Copies the DAO result, so the adapter and filter share this list rather than the
                // one returned by the query.
                accounts = new ArrayList<>(result);
                AccountAdapter adapter = new AccountAdapter(frmBusquedaCuentas.this, accounts);
                adapter.setHasStableIds(true);
                adapter.setClickListener(frmBusquedaCuentas.this);
                // Orientation 1 is vertical, and false means the items are not laid out in
                // reverse.
                frmBusquedaCuentas.this.recyclerView.setLayoutManager(new LinearLayoutManager(frmBusquedaCuentas.this.recyclerView.getContext(), 1, false));
                frmBusquedaCuentas.this.recyclerView.setHasFixedSize(true);
                frmBusquedaCuentas.this.recyclerView.setAdapter(adapter);
                // The filter gets the adapter and the same full list that backs it, so it can
                // narrow and restore the displayed rows.
                accountFilter = new CheckInFilter(adapter, frmBusquedaCuentas.this.accounts);
            } else {
                showSnackbar("No hay datos disponibles");
            }

            // 8 is View.GONE; the bar is hidden whether or not data arrived.
            frmBusquedaCuentas.this.progressBar.setVisibility(8);
        }
    }
}
