package com.lanvodex.exceptions;

/**
 * The printer is not in the state that the action needs.
 */
public class PrinterBusyException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; only the message is kept.
     */
    public PrinterBusyException(String message) {
        super(message);
    }
}
