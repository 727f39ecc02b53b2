/*
 * Bean for a logged call: the contact it concerns, its assignee, a date string, a description and
 * an attached NotificationInfo, keyed by id and contactId. Values go in through setters. equals
 * and hashCode both cover every field, including the nested notification, so two records match
 * only when all of those values match. toString prints the fields under abbreviated labels.
 */
package com.quavebex.entidades;

public class CallRecord {
    /**
     * Kept as text, not parsed, so equality compares the exact string.
     */
    private String date;
    private long contactId;
    private String description;
    private String contact;
    private String assignee;
    private long id;
    private NotificationInfo notification;

    public void setContactId(long contactId) { this.contactId = contactId; }
    public void setId(long id) { this.id = id; }
    public String getDate() { return date; }
    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        // Exact class match rather than instanceof, so a subclass instance never equals a
        // CallRecord.
        if (object == null || getClass() != object.getClass())
            return false;
        CallRecord record = (CallRecord) object;
        if (id != record.id)
            return false;
        if (contactId != record.contactId)
            return false;
        if (!this.contact.equals(record.contact))
            return false;
        if (!assignee.equals(record.assignee))
            return false;
        if (!date.equals(record.date))
            return false;
        if (!description.equals(record.description))
            return false;
        return notification.equals(record.notification);
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR of its high and low halves, then the fields are
        // mixed in with multiplier 31 in equals order; e.g. id 1 and contactId 2 give 31*1+2 = 33
        // before contact is added. Any null object field throws here too.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (contactId ^ (contactId >>> 32));
        result = 31 * result + contact.hashCode();
        result = 31 * result + assignee.hashCode();
        result = 31 * result + date.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + notification.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Labels are abbreviated: idcont is contactId, cont is contact, asn is assignee, fec is
        // date; notification prints through its own toString.
        return "clsLlamada{" +
                "_id=" + id +
                ", idcont=" + contactId +
                ", cont='" + contact + '\'' +
                ", asn='" + assignee + '\'' +
                ", fec='" + date + '\'' +
                ", _desc='" + description + '\'' +
                ", not=" + notification +
                '}';
    }

    public String getAssignee() { return assignee; }
    public String getContact() { return contact; }
    public void setDate(String date) { this.date = date; }
    public void setContact(String contact) { this.contact = contact; }
    public NotificationInfo getNotification() { return notification; }
    public void setAssignee(String assignee) { this.assignee = assignee; }
    public void setNotification(NotificationInfo notification) { this.notification = notification; }
}
