/*
 * Bean for a logged email: contact, assignee, cc text, date string, description and an attached
 * NotificationInfo, keyed by id and contactId. equals and hashCode both cover every field,
 * including the nested notification, so records match only when all of them match. toString prints
 * the fields under abbreviated labels.
 */
package com.quavebex.entidades;

public class EmailRecord {
    private String date;
    private String description;
    private long contactId;
    /**
     * Copy-recipient text; compared and hashed like the other strings.
     */
    private String cc;
    private String contact;
    private String assignee;
    private long id;
    private NotificationInfo notification;

    public void setContactId(long contactId) { this.contactId = contactId; }
    public void setId(long id) { this.id = id; }
    public String getContact() { return contact; }
    public String getDate() { return date; }
    public void setDescription(String description) { this.description = description;  }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        // Exact class match rather than instanceof, so a subclass instance never equals an
        // EmailRecord.
        if (object == null || getClass() != object.getClass())
            return false;
        EmailRecord record = (EmailRecord) object;
        if (id != record.id)
            return false;
        if (contactId != record.contactId)
            return false;
        if (!this.contact.equals(record.contact))
            return false;
        if (!assignee.equals(record.assignee))
            return false;
        if (!cc.equals(record.cc))
            return false;
        if (!date.equals(record.date))
            return false;
        if (!description.equals(record.description))
            return false;
        return notification.equals(record.notification);
    }

    public String getDescription() { return description; }

    @Override
    public int hashCode() {
        // Each long is folded by XOR of its halves, then the fields are mixed in with multiplier
        // 31 in equals order; e.g. id 0 and contactId 5 give 31*0+5 = 5 before contact is added.
        // Any null object field throws here too.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (contactId ^ (contactId >>> 32));
        result = 31 * result + contact.hashCode();
        result = 31 * result + assignee.hashCode();
        result = 31 * result + cc.hashCode();
        result = 31 * result + date.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + notification.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Labels are abbreviated: idcont is contactId, cont is contact, asn is assignee, fec is
        // date; a null notification prints as null.
        return "clsEmail{" +
                "_id=" + id +
                ", idcont=" + contactId +
                ", cont='" + contact + '\'' +
                ", asn='" + assignee + '\'' +
                ", cc='" + cc + '\'' +
                ", fec='" + date + '\'' +
                ", _desc='" + description + '\'' +
                ", not=" + notification +
                '}';
    }

    public String getAssignee() { return assignee; }
    public String getCc() { return cc; }
    public void setContact(String contact) { this.contact = contact; }
    public void setDate(String date) { this.date = date; }
    public NotificationInfo getNotification() { return notification; }
    public void setAssignee(String assignee) { this.assignee = assignee; }
    public void setCc(String cc) { this.cc = cc; }
    public void setNotification(NotificationInfo notification) { this.notification = notification; }
}
