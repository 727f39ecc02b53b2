/*
 * Mutable public-field record of one account visit and whether it is done.
 */
package com.quavebex.encuestasV2.model;

public class VisitRecord {

    public int idVisit;
    public int idAccount;
    public int type;
    public long date;
    public boolean done;
    public String subject;
}
