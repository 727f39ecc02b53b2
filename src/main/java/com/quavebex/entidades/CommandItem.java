/*
 * Holder for one command entry: public descriptive strings plus a text and a count reached only
 * through accessors.
 */
package com.quavebex.entidades;

public class CommandItem {

    public String description;
    public String code;
    public String unit;
    public String type;
    public String value;
    public String label;
    private int count;
    private String text;

    public String getText() { return text; }
    public int getCount() { return count; }

    public void setText(String text) { this.text = text; }
    public void setCount(int count) { this.count = count; }
}
