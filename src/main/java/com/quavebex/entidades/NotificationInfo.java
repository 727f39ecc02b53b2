/*
 * Bean holding notification settings attached to call, email and task records: id, priority text,
 * notified-date text and a period. Those records call its equals and hashCode from their own, so
 * its null rules apply to them as well.
 */
package com.quavebex.entidades;

public class NotificationInfo {
    private String priority;
    private long id;
    private String notifiedDate;
    private long period;

    public void setId(long id) { this.id = id; }
    public void setPriority(String priority) { this.priority = priority; }
    public String getPriority() { return priority; }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        NotificationInfo info = (NotificationInfo) object;
        if (id != info.id)
            return false;
        if (period != info.period)
            return false;
        if (!priority.equals(info.priority))
            return false;
        return notifiedDate.equals(info.notifiedDate);
    }

    @Override
    public int hashCode() {
        // Mixes id, priority, notifiedDate and period in that order with multiplier 31, folding
        // each long by XOR of its halves; e.g. period 2^32 folds to 1.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + priority.hashCode();
        result = 31 * result + notifiedDate.hashCode();
        result = 31 * result + (int) (period ^ (period >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Label mapping: idpri is id, pri is priority, fecavi is notifiedDate, per is period.
        return "clsNotificacion{" +
                "idpri=" + id +
                ", pri='" + priority + '\'' +
                ", fecavi='" + notifiedDate + '\'' +
                ", per=" + period +
                '}';
    }

    public String getNotifiedDate() { return notifiedDate; }
    public long getPeriod() { return period; }
    public void setNotifiedDate(String notifiedDate) { this.notifiedDate = notifiedDate; }
    public void setPeriod(long period) { this.period = period; }
}
