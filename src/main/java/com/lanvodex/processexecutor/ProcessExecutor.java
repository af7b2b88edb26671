/*
 * Starts an external command and passes its standard output and standard error, line by line, to
 * an optional listener. Error is read on a second thread and output on the thread that calls run.
 * Once both streams end and the process exits, the listener gets both full texts trimmed and a
 * running flag set to false. A latch then releases callers of waitTillComplete.
 */
package com.lanvodex.processexecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Runs one command, split on white space and started without a shell, and hands what it prints to
 * the listener (which may be null). A command that cannot start is logged and counts as ended.
 */
public class ProcessExecutor implements Runnable {
    private static final Logger logger = LogManager.getLogger(ProcessExecutor.class);
    private final String command;
    private final ProcessExecutorListener listener;
    /**
     * Counted down once in the finally of run, so waiters are released the same way after success,
     * a start failure or an interruption.
     */
    private final CountDownLatch completed = new CountDownLatch(1);

    public ProcessExecutor(String command, ProcessExecutorListener listener) {
        this.command = command;
        this.listener = listener;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public void run() {
        // The same AtomicBoolean goes to processRunning twice: as true right after start and as
        // false at the end; on a start failure only the log sees it.
        AtomicBoolean running = new AtomicBoolean(true);
        try {
            // No shell and no quoting: "  ls  -l /tmp " becomes [ls, -l, /tmp], so an argument
            // containing spaces is split as well.
            Process process = new ProcessBuilder(command.trim().split("\\s+")).start();
            if (listener != null) {
                listener.processRunning(running);
            }
            StringBuilder errors = new StringBuilder();
            // Standard error drains on its own thread while output is read here, so neither pipe
            // fills and stalls the child; processErrorLines and processOutputLines may therefore
            // run at the same time on different threads.
            Thread errorReader = new Thread(() -> readLines(process.getErrorStream(), errors,
                    line -> { if (listener != null) listener.processErrorLines(line); }));
            errorReader.start();
            StringBuilder output = new StringBuilder();
            readLines(process.getInputStream(), output,
                    line -> { if (listener != null) listener.processOutputLines(line); });
            // Joined before the final callbacks so the error text handed over is complete.
            errorReader.join();
            process.waitFor();
            running.set(false);
            if (listener != null) {
                // Each line was stored with a newline after it; trim drops the last one along with
                // any outer blank space.
                listener.processOutputString(output.toString().trim());
                listener.processErrorString(errors.toString().trim());
                listener.processRunning(running);
            }
        } catch (IOException e) {
            logger.error("Could not run: " + command, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            completed.countDown();
        }
    }

    private void readLines(InputStream stream, StringBuilder all, Consumer<String> perLine) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                all.append(line).append('\n');
                perLine.accept(line);
            }
        } catch (IOException e) {
            logger.error("Error reading the output of: " + command, e);
        }
    }

    /**
     * Blocks until the command has ended (or failed to start).
     */
    public void waitTillComplete() {
        try {
            completed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
