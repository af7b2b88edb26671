package com.lanvodex.exceptions;

/**
 * No printer, printer model or connection has the given name or UUID.
 */
public class PrinterNotFoundException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; only the message is kept.
     */
    public PrinterNotFoundException(String message) {
        super(message);
    }
}
