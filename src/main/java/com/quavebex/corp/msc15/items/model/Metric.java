/*
 * Holds one metric's four text fields, unit and two ints, count and target, each with a plain
 * getter and setter and no derived values.
 */
package com.quavebex.corp.msc15.items.model;

public class Metric {
    String title;
    String subtitle;
    String description;
    String status;
    String unit;
    /**
     * count and target are independent: no method compares them, so any progress figure must be
     * computed by the caller, and status is free text set separately.
     */
    int count;
    int target;

    public void setTarget(int target) {
        this.target = target;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUnit() {
        return unit;
    }

    public String getStatus() {
        return status;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTarget() {
        return target;
    }
}
