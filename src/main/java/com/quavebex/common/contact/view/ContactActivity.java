/*
 * Shows a searchable contact list and hands the chosen contact back to the caller as the extra
 * contactActivityExtraResult with RESULT_OK. onCreate reads the request Extras, builds the binding
 * and a ContactsViewModel, and registers the activity as that model's Observer. Each update call
 * then refills the RecyclerView adapter with the model's filtered contacts. Search text goes to
 * the model's filter. Tapping a contact finishes at once, or, when the request asks for the
 * floating button, only marks it as selected in the model; onCancel later returns that selection.
 */
package com.quavebex.common.contact.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.msc15.databinding.ContactActivityBinding;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.MscUtils;
import com.quavebex.util.ToolbarHelper;

import corp.msc.pro.R;

import contacts.list.ContactAdapter;
import contacts.model.Contact;
import contacts.model.Extras;
import contacts.viewmodel.ContactsViewModel;
import app.callback.ResultCallback;

import java.util.Observable;
import java.util.Observer;

public class ContactActivity extends AppCompatActivity
        implements Observer, ResultCallback<Contact>, SearchView.OnQueryTextListener {

    private ContactActivityBinding binding;
    /**
     * This starts as an empty Extras, so the getters called in onCreate have an object to work on
     * when the caller sent no request extra.
     */
    private Extras request = new Extras();
    private ContactsViewModel presenter;

    public void observe(Observable o) {
        o.addObserver(this);
    }

    @Override
    public void onCancel() {
        Contact contactSelected = presenter.getSelectedContact();
        // With nothing selected, the call does nothing and the activity stays open.
        if(contactSelected != null){
            Intent intent = new Intent();
            intent.putExtra("contactActivityExtraResult", contactSelected);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null && getIntent().hasExtra("contactActivityExtraREQUEST")) {
            request = (Extras) getIntent().getExtras().getSerializable("contactActivityExtraREQUEST");
        }
        binding = (ContactActivityBinding) DataBindingUtil.setContentView(this, R.layout.contact_activity);
        presenter = new ContactsViewModel(this, this, request.getModuleName());
        binding.setViewModel(presenter);
        // Registration happens after the model exists. update casts the list's adapter to
        // ContactAdapter, and relies on the one attached just below.
        observe(presenter);
        RecyclerView list = binding.contactList;

        ContactAdapter adapter = new ContactAdapter();
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        presenter.setIconColors(request.getContactList(), request.getIcon(), request.getIconOnSelected());
        ToolbarHelper.setupBackToolbar(this, binding.toolbar);
        String title = request.getTitle();
        // A non-empty module name is the only case in which this method shows the model's error
        // view.
        if(request.getModuleName() != null && !request.getModuleName().isEmpty()){
            presenter.errorVisibility.set(View.VISIBLE);
        }
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        updateVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = MscUtils.setupSearchMenu(menu, this.getMenuInflater());
        // Clearing focus keeps the search field from taking input focus as soon as the menu is
        // built.
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is paired with the model created in onCreate, so its release happens once, when the
        // screen is destroyed.
        presenter.release();
    }

    public void updateVisibility() {
        // The retry view's visibility follows the same flag that switches onResult between
        // selecting and finishing.
        presenter.retryVisibility.set(request.isNeedFloatingButton() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void update(Observable o, Object arg) {
        if(o instanceof ContactsViewModel) {
            ((ContactAdapter) binding.contactList.getAdapter()).setData(((ContactsViewModel)o).getFilteredContacts(), Section.Cuentas, this);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        ContactAdapter adapter = (ContactAdapter) binding.contactList.getAdapter();
        presenter.filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to SearchView's default handling. Filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public void onResult(Contact result) {
        if(request.isNeedFloatingButton()){
            ContactAdapter adapter = (ContactAdapter) binding.contactList.getAdapter();
            presenter.select(adapter, result);
        }
        else{
            Intent intent = new Intent();
            intent.putExtra("contactActivityExtraResult", result);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }
}
