/*
 * Lists the current user's chat contacts in a searchable list inherited from `MasterListFragment`.
 * `loadContacts` runs `DataLoadTask` with the contact list type, the user id and the current
 * query. It runs on resume, on each search text change and for each `brcChatRefrescaContactos`
 * broadcast. Choosing a contact opens `ChatFragment`, with the contact's id and name passed as
 * arguments.
 */
package com.quavebex.corp.msc15.chat.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.items.model.ItemRecord;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.MasterListFragment;

import app.records.ContactRecord;
import corp.msc.pro.R;

public class ContactsFragment extends MasterListFragment
{
    public String searchQuery = "";
    ContactRecord userSession;
    appPedidos app2;

    /**
     * Any broadcast on the registered action reloads the list with the current search text.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContacts();
        }
    };

    /**
     * All three arguments are passed as strings, so the list type code and the user id are
     * converted with `String.valueOf`.
     */
    private void loadContacts() {
        (new DataLoadTask()).execute(
                String.valueOf(ListType.ListaDeContactos.getCode()),
                String.valueOf(userSession.getId()),
                searchQuery
        );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistered in `onPause` because `onResume` registers it again; keeping this pairing
        // avoids duplicate registrations.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        loadContacts();

        Activity pact = getActivity();
        BroadcastReceiver br = receiver;
        AppComponents.device.registerReceiver(pact, br, new IntentFilter("brcChatRefrescaContactos"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        className = ContactsFragment.class.getSimpleName();
        appPedidos.currentMethod = className + ".onViewCreated";
        setHasOptionsMenu(true);
        // `userSession` is set here before `onResume`, which is needed because `loadContacts`
        // reads its id.
        context = getContext().getApplicationContext();
        app2 = (appPedidos) context;
        userSession = app2.getCurrentUser();

        addLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAction(Object itemRecord) {
        // The record's priority carries the contact id and its summary carries the name, under the
        // bundle keys that `ChatFragment.onCreateView` reads.
        ItemRecord record = (ItemRecord) itemRecord;
        Bundle bundle = new Bundle();
        Fragment chat = new ChatFragment();
        bundle.putInt("idcontacto", record.getPriority());
        bundle.putString("nombrecontacto", record.getSummary());
        chat.setArguments(bundle);
        AppComponents.dialogs.replaceFragment(chat, false, (AppCompatActivity) getActivity());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        getActivity().getMenuInflater().inflate(R.menu.menu_buscar, menu);

        MenuItem findItem = menu.findItem(R.id.mBuscar);
        SearchView searchView = (SearchView) findItem.getActionView();


        searchView.clearFocus();
        EditText txtSearch = ((EditText) searchView.findViewById(R.id.search_src_text));
        txtSearch.setTextColor(Color.WHITE);
        txtSearch.setHintTextColor(Color.WHITE);


        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener()
        {
            // Each keystroke stores the text and reloads, so filtering happens while typing and an
            // empty string reloads the full list.
            public boolean onQueryTextChange(String newText) {

                searchQuery = newText;
                loadContacts();
                return false;
            }

            // Returning true marks the submit as handled; the only other effect is hiding the
            // keyboard by clearing focus.
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }

        };

        searchView.setOnQueryTextListener(queryTextListener);
    }
}
