/*
 * Holds one report row as twelve mutable fields, eight strings and four ints, set and read through
 * plain accessors with no checks or derived values.
 */
package com.quavebex.corp.msc15.items.model;

public class ReportRecord {
    /**
     * These fields are package-private, so classes in this package can read or write them directly
     * without the setters; unset ints read 0 and unset strings read null.
     */
    int level;
    int rowCount;
    String code;
    String header;
    String footer;
    String detail;
    int pageSize;
    String label;
    String title;
    String subtitle;
    String note;
    int offset;

    /**
     * This is the only constructor, and it leaves every field at its default, so a record gets its
     * values only through setters or direct access from the same package.
     */
    public ReportRecord() {
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getNote() {
        return note;
    }

    public String getTitle() {
        return title;
    }
}
