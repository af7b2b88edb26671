package com.lanvodex.exceptions;

/**
 * A printer with that nickname exists already.
 */
public class PrinterAlreadyExistsException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; only the message is kept.
     */
    public PrinterAlreadyExistsException(String message) {
        super(message);
    }
}
