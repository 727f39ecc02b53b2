/*
 * Holds one data-bound contact row and reuses its view model across rebinds.
 */
package contacts.list;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ResultCallback;

import com.quavebex.corp.msc15.databinding.RouteItemBinding;
import com.quavebex.corp.msc15.modulemenu.Section;

import contacts.model.Contact;
import contacts.viewmodel.ContactItemViewModel;

class ContactViewHolder extends RecyclerView.ViewHolder {

    private RouteItemBinding binding;

    ContactViewHolder(@NonNull RouteItemBinding binding) {
        super(binding.getRoot());
        this.binding =  binding;
    }

    void bind(Contact contact, Section selectionListener, ResultCallback<Contact> clickCallback) {
        // The first bind creates a ContactItemViewModel with the handlers. Later binds of a
        // recycled row only swap the contact, so handlers passed then are not used.
        if(binding.getRoute() == null) {
            binding.setRoute(new ContactItemViewModel(contact, selectionListener, clickCallback));
            return;
        }

        binding.getRoute().setContact(contact);
    }
}
