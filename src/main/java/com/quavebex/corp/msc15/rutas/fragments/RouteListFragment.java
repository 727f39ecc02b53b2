/*
 * Lists route dates for one user and opens the map for the date chosen. onViewCreated reads "idu"
 * and "nomc" from the arguments and hides the add layout. onResume, which the fragment lifecycle
 * runs after onViewCreated, starts DataLoadTask with the route-list code and the user id, so the
 * list reloads on every resume. onAction passes the chosen date, a title and the same user data to
 * RouteMapFragment.
 */
package com.quavebex.corp.msc15.rutas.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.ValueHolder;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.MasterListFragment;

import corp.msc.pro.R;

public class RouteListFragment extends MasterListFragment {

    private int userId;
    private String clientName;

    @Override
    public void onResume() {
        super.onResume();
        DataLoadTask loadTask = new DataLoadTask();
        // When no arguments were given, userId is still 0 and that is what gets sent.
        loadTask.execute(String.valueOf(ListType.ListaDeRutas.getCode()), String.valueOf(userId));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MasterListFragment.className = RouteListFragment.class.getSimpleName();
        appPedidos.currentMethod = MasterListFragment.className + ".onViewCreated";
        this.context = this.getContext();

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            userId = bundle.getInt("idu");
            clientName = bundle.getString("nomc");
        }

        this.addLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAction(Object object) {
        ValueHolder selectedItem = (ValueHolder) object;

        Bundle bundle = new Bundle();
        // "fecha" carries the raw value, while "titulo" carries the same value formatted as a long
        // date with a "Ruta: " prefix.
        bundle.putString("fecha", selectedItem.getValue());
        bundle.putString("titulo", "Ruta: " + AppComponents.dates.formatDateLong(selectedItem.getValue()));
        bundle.putInt("idu", userId);
        bundle.putString("nomc", clientName);

        Fragment f = new RouteMapFragment();
        f.setArguments(bundle);
        AppComponents.dialogs.replaceFragment(f, false, (AppCompatActivity) this.getActivity());
        // Hides the activity's background view once the map fragment replaces the list.
        this.getActivity().findViewById(R.id.flBackground_000).setVisibility(View.GONE);
    }
}
