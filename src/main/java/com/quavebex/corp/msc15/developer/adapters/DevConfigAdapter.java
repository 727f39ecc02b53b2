/*
 * Binds each module row of a developer list to a name, an on/off toggle and an icon, and hands
 * toggle changes to ServerToggleListener, which saves them. The toggle shows category 1 as on and
 * any other category as off. The icon is looked up by name from the module's icon string, with a
 * fixed fallback drawable.
 */
package com.quavebex.corp.msc15.developer.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.adapters.ItemListAdapter;
import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;
import com.quavebex.corp.msc15.modulemenu.Module;

import corp.msc.pro.R;

import java.util.ArrayList;

public class DevConfigAdapter extends ItemListAdapter {


    public DevConfigAdapter(Context context, ArrayList<?> itemsData, ListType listType) {
        super(context, itemsData, listType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;
        Module module = (Module) items.get(position);

        viewHolder.moduleHolder.name.setText(module.getName());
        // The listener is cleared first so that setChecked on a recycled holder does not fire the
        // previous row's listener and save the wrong module.
        viewHolder.moduleHolder.toggle.setOnCheckedChangeListener(null);
        viewHolder.moduleHolder.toggle.setChecked(module.getCategory() == 1);

        viewHolder.moduleHolder.toggle.setOnCheckedChangeListener(new ServerToggleListener(this, module,position));

        int id;
        try {
            // Builds the drawable name from the prefix plus the lowercased icon string, e.g. icon
            // "Abc" looks up "footabc". getIdentifier returns 0 when no such drawable exists.
            id = context.getResources().getIdentifier("foot" + module.getIcon().toLowerCase(), "drawable", context.getPackageName());
        } catch (Throwable e) {
            // The fallback icon is used when the lookup fails, so the row is not left
            // showing a recycled holder's image.
            viewHolder.moduleHolder.image.setImageResource(R.drawable.footconfiguracion);
            id = R.drawable.footconfiguracion;
        }
        // A zero id means the name was not found, so the fallback drawable is shown instead.
        viewHolder.moduleHolder.image.setImageResource(id != 0 ? id : R.drawable.footconfiguracion);
    }
}
