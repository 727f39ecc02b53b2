/*
 * Shows a vertical RecyclerView with two entries, the module names for the Recorrido and
 * Actividades sections, through CheckInOutListAdapter. AppComponents.dialogs supplies the names
 * for the current context. The list is built synchronously in onCreateView, so the progress bar is
 * shown and hidden again before the view is returned.
 */
package com.quavebex.corp.msc15.checkInOut.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.checkInOut.adapters.CheckInOutListAdapter;
import com.quavebex.corp.msc15.modulemenu.Section;

import java.util.ArrayList;

import corp.msc.pro.R;

public class CheckInListFragment extends Fragment {

    private View rootView;
    private Context context;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private ArrayList<String> menuItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frm_fragment_check_in_out, container, false);
        // The container's context is stored in a field and used both to look up module names and
        // to build the adapter.
        context = container.getContext();

        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.list);

        progressBar.setVisibility(View.VISIBLE);

        // The insertion order sets the adapter positions: position 0 is the Recorrido name and
        // position 1 is the Actividades name.
        menuItems = new ArrayList<>();
        menuItems.add(AppComponents.dialogs.getModuleName(context, Section.CheckIn_Recorrido));
        menuItems.add(AppComponents.dialogs.getModuleName(context, Section.CheckIn_Actividades));

        // The list always holds exactly the two entries added above, so its size never changes
        // after the adapter is attached.
        recyclerView.setHasFixedSize(true);
        CheckInOutListAdapter adapter = new CheckInOutListAdapter(context, menuItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        progressBar.setVisibility(View.GONE);
        return rootView;
    }
}
