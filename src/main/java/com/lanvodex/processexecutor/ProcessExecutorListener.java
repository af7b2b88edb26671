package com.lanvodex.processexecutor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives what a ProcessExecutor's command prints, line by line and as a whole when it ends.
 */
public interface ProcessExecutorListener {
    void processOutputLines(String outputLine);

    void processOutputString(String outputString);

    void processErrorLines(String errorLine);

    void processErrorString(String errorString);

    /**
     * Called with true once the command starts and with false after it exits.
     */
    void processRunning(AtomicBoolean running);
}
