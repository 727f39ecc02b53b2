/*
 * Mutable public-field report entry with level, rank, flag and date.
 */
package com.quavebex.encuestasV2.model;

public class ReportRecord {

    public int id;
    public int level;
    public int rank;
    public boolean flag;
    public long date;
    public String description;
    public String title;
}
