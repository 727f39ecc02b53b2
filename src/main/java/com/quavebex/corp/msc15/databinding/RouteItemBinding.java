/*
 * Abstract data-binding base for one route row: subclasses keep the bound ContactItemViewModel in
 * the protected route field through setRoute, and getRoute reads that field back.
 */
package com.quavebex.corp.msc15.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import contacts.viewmodel.ContactItemViewModel;

public abstract class RouteItemBinding extends ViewDataBinding {

    protected RouteItemBinding(Object _bindingComponent, View _root, int _localFieldCount, RelativeLayout layBtnAgregar, RelativeLayout layIconoCuenta) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setRoute(ContactItemViewModel route);

    public ContactItemViewModel getRoute() {
        return route;
    }

    protected ContactItemViewModel route;
}
