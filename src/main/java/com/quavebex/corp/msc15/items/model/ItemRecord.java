/*
 * Holds a priority, a total and three text fields for one item, each read and written through
 * plain accessors with no validation.
 */
package com.quavebex.corp.msc15.items.model;

public class ItemRecord {
    /**
     * These fields are package-private, so code in this package can change them without the
     * setters, and nothing checks their ranges.
     */
    int priority;
    int  total;
    String summary;
    String unit;
    String extra;

    public int getTotal() {
        return total;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public String getExtra() {
        return extra;
    }

    public String getSummary() {
        return summary;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getUnit() {
        return unit;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
