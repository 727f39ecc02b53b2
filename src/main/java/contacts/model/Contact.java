/*
 * Serializable value holding a contact's texts, image URL and icon resources, where the two icon
 * fields are the only ones with setters. equals() and hashCode() use only the four strings title,
 * subtitle, secondaryText and imageUrl. So two contacts that differ only in icons count as equal,
 * which lets list lookups find a contact after its icon was swapped.
 */
package contacts.model;

import java.io.Serializable;

public class Contact implements Serializable {
    private String title;
    private String subtitle;
    private String secondaryText;
    private String imageUrl;
    /**
     * Transparent serves as the no-icon value, and ContactItemViewModel.select() compares
     * iconOnSelected against it.
     */
    private int icon = android.R.color.transparent;
    private int iconOnSelected = android.R.color.transparent;

    private int imageDefault;

    public int getIcon() {
        return icon;
    }

    public int getIconOnSelected() {
        return iconOnSelected;
    }

    public int getImageDefault() {
        return imageDefault;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Contact contact = (Contact) o;
        // All four strings must be non-null on this object, or the comparison throws a
        // NullPointerException.
        return title.equals(contact.title)
                && subtitle.equals(contact.subtitle)
                && secondaryText.equals(contact.secondaryText)
                && imageUrl.equals(contact.imageUrl);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // Folds the four strings with multiplier 31; for example, hashes 1, 2, 3, 4 give
        // ((1*31+2)*31+3)*31+4 = 31810.
        int result = title.hashCode() * 31;
        result = (subtitle.hashCode() + result) * 31;
        result = (secondaryText.hashCode() + result) * 31;
        return imageUrl.hashCode() + result;
    }

    @Override
    public String toString() {
        return new StringBuilder("Contact{")
                .append("mTitle='").append(title).append('\'').append(", ")
                .append("mSubtitle='").append(subtitle).append('\'').append(", ")
                .append("mSecondaryText='").append(secondaryText).append('\'').append(", ")
                .append("mImageUrl='").append(imageUrl).append('\'').append(", ")
                .append("mImageDefault=").append(imageDefault).append(", ")
                .append("mIcon=").append(icon).append(", ")
                .append("mIconOnSelected=").append(iconOnSelected)
                .append('}')
                .toString();
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setIconOnSelected(int iconOnSelected) {
        this.iconOnSelected = iconOnSelected;
    }
}
