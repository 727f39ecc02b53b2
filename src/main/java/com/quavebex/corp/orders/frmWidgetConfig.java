/*
 * Lets the user choose and order the modules shown in the widget menu, and previews the result
 * with the stored widget theme. onCreate lists the modules already assigned to the widget position
 * first, flagged category 1, then every other module flagged category 0, and hands that list and
 * the selected count to the adapter. Drags go through the ItemTouchHelper built around
 * ReorderCallback. The adapter calls startDrag to begin a drag and onDataChanged after a change,
 * which repaints the preview and updates the widget. The app field must be assigned before
 * refreshMenuColors runs, because that method reads the database through it.
 */
package com.quavebex.corp.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.msc15.helpers.adapters.WidgetConfigAdapter;
import com.quavebex.corp.msc15.helpers.adapters.touch.DataChangeListener;
import com.quavebex.corp.msc15.helpers.adapters.touch.ReorderCallback;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.modulemenu.Module;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class frmWidgetConfig extends frmMasterPage implements WidgetConfigAdapter.DragStarter, DataChangeListener {


    /**
     * Created and attached to the module list in onCreate; startDrag depends on that having
     * happened before the adapter asks for a drag.
     */
    private ItemTouchHelper itemTouchHelper;
    appPedidos app;



    /**
     * Reads the selected modules again from the database instead of the adapter list. Preview slot
     * i is found by the resource names viewi, imageni and imagenSombrai, so each index of a
     * selected module needs a matching slot in the layout.
     */
    private void refreshMenuColors(){
        List<Module> selectedModules = app.getOrderDatabase().getModules(null, MenuPosition.WidgetMenu, app.getPackageId());
        MenuPosition.MenuTheme theme = app.getOrderDatabase().getTheme(MenuPosition.WidgetMenu);

        // hide every widget slot before showing the configured ones
        for(int i=0; i<5; i++){
            LinearLayout view = (LinearLayout)findViewById(getResources().getIdentifier("view" + i, "id", getPackageName()));
            view.setVisibility(LinearLayout.GONE);
        }

        // With no theme or no selected modules, every slot stays hidden and the header keeps its
        // current colors.
        if(theme != null && selectedModules != null){

            LinearLayout menuWidget = (LinearLayout)findViewById(R.id.menuWidget);
            LinearLayout containerName = (LinearLayout)findViewById(R.id.containerName);
            menuWidget.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme.getPrimaryColor()));
            containerName.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme.getBackgroundImage()));

            TextView name = (TextView) findViewById(R.id.nameUser);
            name.setTextColor(AppComponents.dialogs.parseColorSafe(theme.getCountColor()));

            for (int i = 0; i < selectedModules.size(); i++) {
                int id = getResources().getIdentifier("view" + i, "id", getPackageName());
                int imagenId = getResources().getIdentifier("imagen" + i, "id", getPackageName());
                int imagenSombraId = getResources().getIdentifier("imagenSombra" + i, "id", getPackageName());
                // Icon drawables are named grid plus the lower-cased icon name, so an icon of Home
                // looks up gridhome; getIdentifier returns 0 when no such resource exists.
                int resId = getResources().getIdentifier("grid" + selectedModules.get(i).getIcon().toLowerCase(), "drawable", getPackageName());


                LinearLayout view = (LinearLayout) findViewById(id);
                // An empty accent color leaves the slot's existing background unchanged.
                if(!theme.getAccentColor().equals(""))
                    view.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme.getAccentColor()));
                view.setVisibility(LinearLayout.VISIBLE);

                ImageView imagen = (ImageView) findViewById(imagenId);
                imagen.setImageResource(resId);
                imagen.setColorFilter(AppComponents.dialogs.parseColorSafe(theme.getIconColor()));

                // The shadow reuses the same drawable but is tinted with the theme's star color
                // instead of the icon color.
                ImageView imagenSombra = (ImageView) findViewById(imagenSombraId);
                imagenSombra.setImageResource(resId);
                imagenSombra.setColorFilter(AppComponents.dialogs.parseColorSafe(theme.getStarColor()));

            }

        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onDataChanged() {
        // Keeps the in-screen preview and the widget itself in step after each change the adapter
        // reports.
        refreshMenuColors();
        AppComponents.dialogs.updateWidget(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmWidgetConfig.onCreate(Bundle savedInstanceState)";
        super.onCreate(savedInstanceState);

        View child = LayoutInflater.from(getApplicationContext()).inflate(R.layout.frm_widget_config, null);
        // The body goes into the master page's content container, which exists only after
        // super.onCreate, so this must follow that call.
        contenidoLayout.addView(child);

        RelativeLayout rlAdd = (RelativeLayout)findViewById(R.id.llAgregar);
        // The master page's add button has no use on this screen and is hidden.
        rlAdd.setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listaModulos);

        app = (appPedidos)getApplicationContext();

        List<Module> selectedModules = app.getOrderDatabase().getModules(null, MenuPosition.WidgetMenu, app.getPackageId());
        List<Module> allModules = app.getOrderDatabase().getAllModules(app.getPackageId());

        List<Module> finalList = new ArrayList<>();
        List<Integer> selectedModuleIds = new ArrayList<>();
        int selectedCount = 0;

        // A null result means no module is assigned to the widget yet; selectedCount then stays 0
        // and every module is listed as category 0.
        if(selectedModules != null) {

            for (Module m : selectedModules) {
                selectedCount++;
                m.setCategory(1);
                finalList.add(m);
                selectedModuleIds.add(m.getModuleId());
            }
        }

        // Each remaining module is added once, skipping ids already selected, and marked category 0
        // (not in the widget).
        for(int i=0; i<allModules.size(); i++){

            if(!selectedModuleIds.contains(allModules.get(i).getModuleId())){

                    allModules.get(i).setCategory(0);
                finalList.add(allModules.get(i));

            }


        }


        // selectedCount equals the number of category-1 rows at the top of finalList.
        WidgetConfigAdapter adapter = new WidgetConfigAdapter(getApplicationContext(), finalList, this, selectedCount);
        adapter.setChangeListener(this);
        recyclerView.setAdapter(adapter);

        // Orientation 1 is vertical, and the list is not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));


        ReorderCallback helper = new ReorderCallback(adapter);

        itemTouchHelper = new ItemTouchHelper(helper);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // First paint of the preview, placed after app has been assigned.
        refreshMenuColors();

    }

}
