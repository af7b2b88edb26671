package com.lanvodex.exceptions;

/**
 * The serial port named is not among the ports of this device.
 */
public class ComPortNotFoundException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; only the message is kept.
     */
    public ComPortNotFoundException(String message) {
        super(message);
    }
}
