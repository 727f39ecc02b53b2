/*
 * Holds one indicator's two counts and four text fields, each with a plain getter and setter, with
 * no checks, defaults or derived values.
 */
package com.quavebex.corp.msc15.items.model;

public class Indicator {
    /**
     * Nothing ties current to total or bounds either one; both read 0 and the strings read null
     * until set.
     */
    int total;
    int current;
    String label;
    String caption;
    String period;
    String footnote;

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public String getLabel() {
        return label;
    }

    public int getCurrent() {
        return current;
    }

    public String getFootnote() {
        return footnote;
    }

    public String getPeriod() {
        return period;
    }

    public int getTotal() {
        return total;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFootnote(String footnote) {
        this.footnote = footnote;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getCaption() {
        return caption;
    }
}
