package com.lanvodex.exceptions;

/**
 * Another printer already holds the serial port.
 */
public class ComPortOccupiedException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; only the message is kept.
     */
    public ComPortOccupiedException(String message) {
        super(message);
    }
}
