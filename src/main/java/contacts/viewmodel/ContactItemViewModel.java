/*
 * Data-binding view model for one contact row, whose getters forward to the current Contact.
 * select() applies the selected icon, refreshes bound views and reports the contact, while
 * setContact() swaps the contact and calls notifyChange(). The selection object and callback are
 * static, so each construction replaces them for every row and for the static loadImage() helper.
 */
package contacts.viewmodel;

import android.widget.ImageView;

import app.callback.ResultCallback;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.modulemenu.Section;

import contacts.model.Contact;

public class ContactItemViewModel extends androidx.databinding.BaseObservable {

    private Contact contact;
    private static Section imageOptions;
    private static ResultCallback<Contact> callback;

    public ContactItemViewModel( Contact contact,Section imageOptions,
                                            ResultCallback<Contact> callback) {
        this.contact = contact;
        this.imageOptions = imageOptions;
        this.callback = callback;
    }

    public static void loadImage(ImageView imageView, String imageUrl, int defaultImage) {
        AppComponents.dialogs.loadImage(
                imageView.getContext(),
                imageView,
                imageUrl,
                defaultImage,
                imageOptions);
    }

    public int getIcon() {
        return contact.getIcon();
    }

    public int getImageDefault() {
        return contact.getImageDefault();
    }

    public String getTitle() {
        return contact.getTitle();
    }

    public String getSubtitle() {
        return contact.getSubtitle();
    }

    public String getSecondaryText() {
        return contact.getSecondaryText();
    }

    public String getImageUrl() {
        return contact.getImageUrl();
    }

    public void select() {
        // The icon changes only when a selected icon was set, since transparent means keep the
        // current one. setContact() with the same object serves here just to fire notifyChange()
        // before the callback runs.
        if(contact.getIconOnSelected() != android.R.color.transparent) contact.setIcon(contact.getIconOnSelected());
        setContact(contact);
        callback.onResult(contact);
    }

    public void setContact(Contact contact) {
        this.contact = contact;
        notifyChange();
    }
}
