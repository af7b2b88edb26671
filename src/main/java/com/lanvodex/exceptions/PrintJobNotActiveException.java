package com.lanvodex.exceptions;

/**
 * No print job is running on the printer.
 */
public class PrintJobNotActiveException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; only the message is kept.
     */
    public PrintJobNotActiveException(String message) {
        super(message);
    }
}
