/*
 * Serializable value holder for one survey question: poll and question ids, display texts, type
 * code, current value, group, and image, audio and video references. Every field is set once in
 * the constructor and read only through getters, so an instance does not change after it is built.
 */
package com.quavebex.encuestasV2;

import java.io.Serializable;

public class QuestionData implements Serializable {
    public QuestionData(int position, int questionId, int pollId, String label, String answer1, String answer2, int type,
                        String value, int questionOrder, String text, String hint, String group, String imageUrl, String audioFile, String videoFile) {

        this.pollId = pollId;
        this.questionId = questionId;
        this.label = label;
        this.type = type;
        this.value = value;
        // The stored position comes from the questionOrder argument, so getPosition reports the
        // question's order.
        this.position = questionOrder;
        this.text = text;
        this.hint = hint;
        this.group = group;
        this.imageUrl = imageUrl;
        this.audioFile = audioFile;
        this.videoFile = videoFile;
    }

    private int pollId;
    private int questionId;
    private String label;
    private int type;
    private String value;
    private int position;
    private String text;
    private String hint;
    private String group;
    private String imageUrl;
    private String audioFile;
    private String videoFile;

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public int getPosition() {
        return position;
    }

    public int getPollId() {
        return pollId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public String getGroup() {
        return group;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public String getVideoFile() {
        return videoFile;
    }
}
