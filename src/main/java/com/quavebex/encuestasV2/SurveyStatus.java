/*
 * Maps stored integer codes to survey states; negative codes, New (-2) and Draft (-1), count as
 * unsaved. fromValue turns any unknown code into New, so fromValue(5) and fromValue(-2) both give
 * New.
 */
package com.quavebex.encuestasV2;

public enum SurveyStatus {
    New(-2),
    Draft(-1),
    Pending(0),
    Completed(1);

    private final int value;
    SurveyStatus(int status) {
        this.value = status;
    }

    public static SurveyStatus fromValue(int status) {
        switch (status) {
            case -1:
                return Draft;
            case 0:
                return Pending;
            case 1:
                return Completed;
            default:
                return New;
        }
    }

    public int getValue() {
        return value;
    }

    public boolean isUnsaved() {
        return getValue() < 0;
    }
}
