/*
 * Mutable public-field record of one answer linked to a question.
 */
package com.quavebex.encuestasV2.model;

public class AnswerRecord {

    public int idAnswer;
    public int idQuestion;
    public int rank;
    public int score;
    public String value;
    public boolean selected;
    public long timestamp;
}
