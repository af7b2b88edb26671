/*
 * Sends a 500 ms dwell (G4 P500) as a link test and waits at most maxWait milliseconds for its
 * reply, calling throwTimeOut if none arrives.
 */
package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HelloHandler extends MarlinDefaultHandler {

    private int maxWait;
    public HelloHandler(int maxWait) {
        this.command = "G4 P500\n";
        this.maxWait = maxWait;
    }

    @Override
    public void waitForResponse() throws TimeoutException, InterruptedException {
        boolean success = latch.await(maxWait, TimeUnit.MILLISECONDS);
        if(!success) {
            throwTimeOut();
        }
    }
}
