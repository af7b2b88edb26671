package com.lanvodex.printer.commandHandlers;

import java.util.concurrent.TimeoutException;

/**
 * One command to a printer: its text, the lines that answer it, and the wait for its end.
 */
public interface SerialCommandHandler {
    String getCommandString();

    /**
     * Receives each answer line; waitForResponse returns once this handler is done.
     */
    void loadResponseAndNotify(String responseLine);

    void waitForResponse() throws TimeoutException, InterruptedException;
}
