package com.quavebex.encuestasV2.model;

/**
 * One DETENCUESTAS row: places a question (and one of its answers) in a survey, under a parent
 * question and, for dependent questions, behind the answer that shows it.
 */
public class QuestionLink {
    public int idSurvey;
    public int idQuestion;
    public int parentQuestionId;
    public int dependsAnswerId;
    public int answerId;
    public int questionOrder;
    public boolean questionRemoved;
    public boolean answerRemoved;
}
