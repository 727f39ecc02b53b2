/*
 * Binds account rows into a RecyclerView list. Each bind takes the item at the position as an
 * AccountModel and writes its name, NIT and phone into the holder's account views. It then loads
 * the account image with a grid placeholder, attaches the shared listener when one is set, and
 * fades the row in.
 */
package com.quavebex.corp.msc15.cuentas.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.adapters.ItemListAdapter;
import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;
import com.quavebex.corp.msc15.items.model.AccountModel;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

import java.util.ArrayList;

public class CuentasAdapter extends ItemListAdapter
{
    public CuentasAdapter(Context context, ArrayList<?> items, ListType listType)
    {
        super(context, items, listType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ItemViewHolder itemHeader = (ItemViewHolder) holder;
        // Every element of items must be an AccountModel, or this cast throws ClassCastException.
        AccountModel accountModel = (AccountModel) items.get(position);
        itemHeader.accountHolder.account.setText(accountModel.getNombre());
        itemHeader.accountHolder.nit.setText(accountModel.getNit());
        itemHeader.accountHolder.phone.setText(accountModel.getTelefono());
        AppComponents.dialogs.loadImage(context, itemHeader.accountHolder.clientImage, accountModel.getPath(), R.drawable.gridcuentas, Section.Cuentas);
        // The listener is optional; with none set, rows still render but are not bound to click
        // handling.
        if (listener != null) itemHeader.accountHolder.bind(accountModel, listener);
        AppComponents.dialogs.fadeIn(context, itemHeader.itemView);
    }
}
