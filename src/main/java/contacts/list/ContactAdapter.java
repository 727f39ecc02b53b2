/*
 * Shows a list of Contact rows in a RecyclerView. setData() swaps in the list together with a
 * selection object and a click callback. Each row inflates R.layout.item_contact through data
 * binding into a ContactViewHolder, which receives the contact at its position along with both
 * handlers. Every row uses the same view type.
 */
package contacts.list;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ResultCallback;

import com.quavebex.corp.msc15.databinding.RouteItemBinding;
import com.quavebex.corp.msc15.modulemenu.Section;

import contacts.model.Contact;

import corp.msc.pro.R;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter {

    private ArrayList<Contact> contacts = new ArrayList<>();
    private Section selectionListener;
    private ResultCallback<Contact> clickCallback;

    public void setData(ArrayList<Contact> contacts, Section selectionListener, ResultCallback<Contact> clickCallback) {
        // The list is kept by reference, so later edits to the caller's list only show after a
        // notify call.
        this.contacts = contacts;
        this.selectionListener = selectionListener;
        this.clickCallback = clickCallback;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ContactViewHolder instances.
        ContactViewHolder recipeViewHolder = (ContactViewHolder) holder;
        recipeViewHolder.bind(contacts.get(position), selectionListener, clickCallback);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RouteItemBinding binding =
                DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_contact, parent, false);
        return new ContactViewHolder(binding);
    }


    @Override
    public int getItemCount() {
        return contacts.size();
    }
}
