package com.lanvodex.processexecutor;

public class ProcessManagement {

    /**
     * Runs the executor's command on a thread of its own.
     */
    public static void startProcess(ProcessExecutor executor) {
        // Each call makes a new thread named after the command, with nothing pooled.
        new Thread(executor, "process: " + executor.getCommand()).start();
    }
}
