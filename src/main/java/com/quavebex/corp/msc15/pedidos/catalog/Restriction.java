/*
 * Mutable restriction record built one of two ways: from a code, name and description, or from a
 * minimum and maximum. Fields the chosen constructor skips stay null, or 0 for the limits. Name,
 * description and both limits have setters, but code does not, so it is fixed once built.
 */
package com.quavebex.corp.msc15.pedidos.catalog;

public class Restriction {
    String code;
    int minimum = 0;
    int maximum = 0;
    String description;
    String name;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getMinimum() {
        return minimum;
    }

    public String getDescription() {
        return description;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public Restriction(String code, String name, String desc) {
        this.code = code;
        this.name = name;
        this.description = desc;
    }

    public Restriction(int min, int max) {
        this.minimum = min;
        this.maximum = max;
    }
}
