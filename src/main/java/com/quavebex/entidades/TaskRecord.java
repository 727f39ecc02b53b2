/*
 * Bean for a task: subject, start and end date strings, description and an attached
 * NotificationInfo, keyed by id. equals and hashCode cover all six fields and hand the nested
 * notification to its own methods. toString prints the fields under abbreviated labels.
 */
package com.quavebex.entidades;

public class TaskRecord {
    private String subject;
    private String description;
    private String startDate;
    private String endDate;
    private long id;
    private NotificationInfo notification;

    public void setId(long id) { this.id = id; }
    public String getEndDate() { return endDate; }
    public String getStartDate() { return startDate; }
    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        TaskRecord record = (TaskRecord) object;
        if (id != record.id)
            return false;
        if (!subject.equals(record.subject))
            return false;
        if (!startDate.equals(record.startDate))
            return false;
        if (!endDate.equals(record.endDate))
            return false;
        if (!description.equals(record.description))
            return false;
        return notification.equals(record.notification);
    }

    @Override
    public int hashCode() {
        // Hash over id, subject, startDate, endDate, description and notification with multiplier
        // 31; e.g. id -1 folds to 0 because its high and low halves are both all ones.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + subject.hashCode();
        result = 31 * result + startDate.hashCode();
        result = 31 * result + endDate.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + notification.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Here asn labels the subject, whereas in CallRecord and EmailRecord it labels the
        // assignee.
        return "clsTarea{" +
                "_id=" + id +
                ", asn='" + subject + '\'' +
                ", fecini='" + startDate + '\'' +
                ", fecfin='" + endDate + '\'' +
                ", _desc='" + description + '\'' +
                ", not=" + notification +
                '}';
    }

    public String getSubject() { return subject; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public NotificationInfo getNotification() { return notification; }
    public void setSubject(String subject) { this.subject = subject; }
    public void setNotification(NotificationInfo notification) { this.notification = notification; }
}
