package com.quavebex.common.exceptions;

/**
 * A failure of the device or the system (a missing system service, an unsupported OS version, a
 * failed system query), with a message in Spanish for the user.
 */
public class BusinessSystemException extends Exception {

    public BusinessSystemException(String message) {
        super(message);
    }
}
