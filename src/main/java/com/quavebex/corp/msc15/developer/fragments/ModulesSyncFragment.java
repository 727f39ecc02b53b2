/*
 * Shows the module list with its add controls hidden. It reloads the list on every resume by
 * starting a DataLoadTask with the ListaDeModulos list type code passed as a string.
 */
package com.quavebex.corp.msc15.developer.fragments;

import android.os.Bundle;
import android.view.View;

import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.MasterListFragment;

import corp.msc.pro.R;

public class ModulesSyncFragment extends MasterListFragment {

    @Override
    public void onResume() {
        super.onResume();
        new DataLoadTask().execute(String.valueOf(ListType.ListaDeModulos.getCode()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getActivity().findViewById(R.id.flBackground_000).setVisibility(View.VISIBLE);
        context = getContext();
        addLayout.setVisibility(View.GONE);
    }
}
