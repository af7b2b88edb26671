package com.lanvodex.exceptions;

/**
 * A printer does not answer at the baud rate tried.
 */
public class BaudRateException extends Exception {
    /**
     * Checked, unlike the other exceptions here, so callers must catch or declare it.
     */
    public BaudRateException(String message) {
        super(message);
    }
}
