/*
 * Serializable bundle of settings for a contact list screen: a title, a module name, whether a
 * floating button is wanted, the contacts, and the default and selected icon resources. It exposes
 * only getters and toString(), and its toString() also prints every contact.
 */
package contacts.model;

import corp.msc.pro.R;

import java.io.Serializable;
import java.util.ArrayList;

public class Extras implements Serializable {
    private String title = "";
    private String moduleName = "";
    private boolean needFloatingButton = false;
    private ArrayList<Contact> contactList = new ArrayList<>();
    /**
     * Rows default to a chevron icon. The selected icon defaults to transparent, the value
     * ContactItemViewModel.select() treats as no swap.
     */
    private int icon = R.drawable.ic_chevron_right_black_24dp;
    private int iconOnSelected = android.R.color.transparent;

    public ArrayList<Contact> getContactList() {
        // Returns the held list itself, so edits by callers change this object.
        return contactList;
    }

    public int getIcon() {
        return icon;
    }

    public int getIconOnSelected() {
        return iconOnSelected;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getTitle() {
        return title;
    }

    public boolean isNeedFloatingButton() {
        return needFloatingButton;
    }

    @Override
    public String toString() {
        return new StringBuilder("Extras{")
                .append("mTitle='").append(title).append('\'').append(", ")
                .append("mModuleName='").append(moduleName).append('\'').append(", ")
                .append("mNeedFloatingButton=").append(needFloatingButton).append(", ")
                .append("mContactList=").append(contactList).append(", ")
                .append("mIcon=").append(icon).append(", ")
                .append("mIconOnSelected=").append(iconOnSelected)
                .append('}')
                .toString();
    }
}
