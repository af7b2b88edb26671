package com.lanvodex.printer.commandHandlers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

/**
 * A Marlin command (with its newline); it is done when the printer answers a line that starts
 * with "ok".
 */
public class MarlinDefaultHandler implements SerialCommandHandler {
    protected String command;
    /**
     * One-shot: the first "ok" releases the wait, and later ones change nothing.
     */
    protected final CountDownLatch latch = new CountDownLatch(1);

    /**
     * For subclasses, which set command themselves.
     */
    protected MarlinDefaultHandler() {
    }

    public MarlinDefaultHandler(String command) {
        this.command = command;
    }

    @Override
    public String getCommandString() {
        return command;
    }

    @Override
    public void loadResponseAndNotify(String responseLine) {
        // Other lines, such as temperature reports or echoes, leave the wait open.
        if (responseLine.startsWith("ok")) {
            latch.countDown();
        }
    }

    /**
     * Waits with no time limit for the "ok".
     */
    @Override
    public void waitForResponse() throws TimeoutException, InterruptedException {
        latch.await();
    }

    /**
     * trim drops the trailing newline from the message.
     */
    protected void throwTimeOut() throws TimeoutException {
        throw new TimeoutException("No answer from the printer to " + command.trim());
    }
}
