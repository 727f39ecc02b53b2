package com.quavebex.common.exceptions;

/**
 * A failure reported by (or while calling) a web service: the message for the user (getMessage),
 * the technical detail for the log, and the server's error code (empty or "N/A" when there is none).
 */
public class BusinessApiException extends Exception {

    private final String technicalMessage;
    private final String code;

    public BusinessApiException(String userMessage, String technicalMessage, String code) {
        super(userMessage);
        this.technicalMessage = technicalMessage;
        this.code = code;
    }

    /** What logs print: the user message with the technical detail and the code. */
    @Override
    public String toString() {
        return getClass().getName() + ": " + getMessage() + " [" + technicalMessage + ", code " + code + "]";
    }
}
