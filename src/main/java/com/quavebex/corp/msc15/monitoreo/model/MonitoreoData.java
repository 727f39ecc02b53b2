/*
 * Mutable holder for one monitoring entry: display texts, a count, an enabled flag, a URL and a
 * code string, plus three ordering values (priority, index and weight). It has no logic; each
 * getter returns its field as last set.
 */
package com.quavebex.corp.msc15.monitoreo.model;

public class MonitoreoData {
    String title;
    int count;
    String subtitle;
    boolean enabled;
    String url;
    String code;

    String description;
    int priority;
    int index;
    double weight;

    public MonitoreoData() {
    }

    public int getCount() {
        return count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getUrl() {
        return url;
    }

    public int getPriority() {
        return priority;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public double getWeight() {
        return weight;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets only the ordering values; title, subtitle, description, url and code stay null, count
     * stays 0 and enabled stays false until their setters are called.
     */
    public MonitoreoData(int priority, int index, double weight) {

        this.priority = priority;
        this.index = index;
        this.weight = weight;

    }


    public void setCount(int count) {
        this.count = count;
    }


    public int getIndex() {
        return index;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
