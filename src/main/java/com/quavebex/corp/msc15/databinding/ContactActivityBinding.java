package com.quavebex.corp.msc15.databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import contacts.viewmodel.ContactsViewModel;

/**
 * Base binding of contact_activity: the contact list and the toolbar, plus the view model the
 * subclass binds.
 */
public abstract class ContactActivityBinding extends ViewDataBinding {

    public final RecyclerView contactList;
    public final Toolbar toolbar;

    /**
     * Null until setViewModel is first called.
     */
    protected ContactsViewModel viewModel;

    protected ContactActivityBinding(Object _bindingComponent, View _root, int _localFieldCount, RecyclerView contactList, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contactList = contactList;
        this.toolbar = toolbar;
    }

    public abstract void setViewModel(ContactsViewModel viewModel);

    public ContactsViewModel getViewModel() {
        return viewModel;
    }
}
