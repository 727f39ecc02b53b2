/*
 * Mutable public-field record of a survey question's answer state, ordering and lifecycle flags
 * such as done, sent and synced.
 */
package com.quavebex.encuestasV2.model;

public class SurveyStatus {

    public int idQuestion;
    public int idAnswer;
    public int count;
    public int idSurvey;
    public int position;
    public int priority;
    public int status;
    public long timestamp;
    public String label;
    public String note;
    public boolean active;
    public boolean removed;
    public boolean done;
    public boolean sent;
    public boolean synced;

    public SurveyStatus() {
        // New records start not removed, which is also the boolean default.
        removed = false;
    }
}
