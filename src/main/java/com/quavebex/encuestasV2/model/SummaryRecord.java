/*
 * Mutable public-field record of one summary's code, total, count and date.
 */
package com.quavebex.encuestasV2.model;

public class SummaryRecord {

    public int idSummary;
    public int code;
    public int total;
    public int count;
    public long date;
}
