/*
 * Screen-level view model for a searchable contact list with single selection. The constructor
 * starts in a loading state. setIconColors() stores the list, stamps every contact with the row
 * and selected icons, copies it into filteredContacts and switches to content. filter() rebuilds
 * filteredContacts by a case-insensitive substring match, and java.util.Observable observers are
 * told after each list change, while the public Observable fields drive bound views. filter() and
 * select() read the contacts list, so setIconColors() must run before them.
 */
package contacts.viewmodel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

import app.callback.ResultCallback;

import com.quavebex.corp.orders.appPedidos;

import contacts.list.ContactAdapter;
import contacts.model.Contact;

import corp.msc.pro.R;

import androidx.core.view.ViewCompat;

import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Observable;

public class ContactsViewModel
        extends Observable {

    public ObservableInt progressVisibility;
    public ObservableInt contentVisibility;
    public ObservableInt emptyVisibility;
    public ObservableInt errorVisibility;
    public ObservableInt retryVisibility;
    public ObservableField<String> emptyMessage;

    public ObservableField<String> title;
    private ArrayList<Contact> contacts;
    private ArrayList<Contact> filteredContacts;
    private Context context;
    public ObservableBoolean hasSelection;
    private Contact selectedContact;
    private ResultCallback<Contact> callback;

    public ContactsViewModel(Context context, ResultCallback<Contact> callback, String title) {

        this.context = context;
        final appPedidos application = (appPedidos) context.getApplicationContext();
        this.callback =  callback;

        this.filteredContacts = new ArrayList<>();

         // region Observable Fields
        this.progressVisibility   = new ObservableInt(View.GONE);
        this.contentVisibility    = new ObservableInt(View.GONE);
        this.emptyVisibility      = new ObservableInt(View.VISIBLE);
        this.errorVisibility      = new ObservableInt(View.GONE);
        this.retryVisibility      = new ObservableInt(View.GONE);
        this.hasSelection         = new ObservableBoolean(false);
        this.emptyMessage         = new ObservableField<>("No hay datos");
        this.title                = new ObservableField<>(title);

        // These calls override the initial values, so only the progress view shows until
        // setIconColors() delivers data.
        this.emptyVisibility.set(View.GONE);
        this.contentVisibility.set(View.GONE);
        this.progressVisibility.set(View.VISIBLE);
        this.retryVisibility.set(View.GONE);
    }

    public void setIconColors(ArrayList<Contact> contacts, int icon, int iconSelected) {
        this.contacts = contacts;
        // Contacts are changed in place, so the caller's Contact objects carry the new icons too.
        StreamSupport.stream(this.contacts).forEach(contact -> { contact.setIcon(icon); });
        StreamSupport.stream(this.contacts).forEach(contact -> { contact.setIconOnSelected(iconSelected); });

        // The list is cleared and refilled instead of replaced, because getFilteredContacts()
        // hands out this same instance.
        this.filteredContacts.clear();
        this.filteredContacts.addAll(contacts);

        // notifyObservers() does nothing unless setChanged() was called first.
        setChanged();
        notifyObservers();
        // The screen switches to content even for an empty list, and emptyVisibility stays GONE.
        progressVisibility.set(View.GONE);
        emptyVisibility.set(View.GONE);
        contentVisibility.set(View.VISIBLE);
    }

    // region Public Methods
    public ArrayList<Contact> getFilteredContacts() {
        return filteredContacts;
    }

    public void refresh() {
        callback.onCancel();
    }

    public void release() {
        this.context = null;
    }

    public boolean filter(String txtSearch) {
        ArrayList<Contact> contactList = contacts;
        // Both sides are lowercased, so "ana" matches the title "Ana" or the subtitle "Mariana";
        // an empty query matches every contact.
        String query = txtSearch.toLowerCase();

        ArrayList<Contact> contactFiltered = StreamSupport.stream(contactList)
                .filter((java8.util.function.Predicate<Contact>) contact -> contact.getTitle().toLowerCase().contains(query)
                        || contact.getSubtitle().toLowerCase().contains(query)
                        || contact.getSecondaryText().toLowerCase().contains(query))
                .collect(Collectors.toCollection(ArrayList::new));

        filteredContacts.clear();
        filteredContacts.addAll(contactFiltered);

        setChanged();
        notifyObservers();
        // The result is always true, so it does not tell whether anything matched.
        return true;
    }

    /**
     * Keeps one selected contact, and a null contact or the same contact again changes nothing.
     * Picking a different one resets the previous contact's icon to transparent and redraws its
     * row if that row is visible. hasSelection only ever goes from false to true here.
     */
    public void select(ContactAdapter adapter, Contact contact) {
        if(contact != null){
            if (selectedContact == null) {
                selectedContact = contact;
                hasSelection.set(true);
            } else if (!selectedContact.equals(contact)){
                // indexOf uses equals(), which ignores icons, so the row is found despite its icon
                // swap; -1 means the old contact is filtered out.
                int oldSelection = filteredContacts.indexOf(selectedContact);
                // The map mutates the same Contact objects, so filteredContacts sees the reset
                // icon too.
                contacts = StreamSupport.stream(contacts)
                        .map((java8.util.function.Function<Contact, Contact>) item -> {
                            if(item.equals(selectedContact)) {
                                item.setIcon(android.R.color.transparent);
                            }
                            return item;
                        })
                        .collect(Collectors.toCollection(ArrayList::new));

                if (oldSelection != -1) {
                    adapter.notifyItemChanged(oldSelection);
                }
                selectedContact = contact;
            }
        }
    }

    public Contact getSelectedContact() {
        return selectedContact;
    }

    /**
     * Binding helper that tints the view with the app color when enabled and with the disabled
     * color otherwise.
     */
    public static void setButtonState(View view, boolean enabled) {
        ColorStateList disabledColorState   = AppCompatResources.getColorStateList(view.getContext(), R.color.floating_button_disable);

        ViewCompat.setBackgroundTintList(view,enabled ? AppCompatResources.getColorStateList(view.getContext(), R.color.color_app) : disabledColorState);
    }
}
