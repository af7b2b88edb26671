package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * M105: the printer reports its temperatures (TemperatureTracker reads them). Marlin answers at
 * once, so the wait is bounded: a printer that vanished does not hold the connection forever.
 */
public class MarlinGetTempHandler extends MarlinDefaultHandler {
    private static final int MAX_WAIT_MS = 5000;

    public MarlinGetTempHandler() {
        this.command = "M105\n";
    }

    @Override
    public void waitForResponse() throws TimeoutException, InterruptedException {
        // await returns false when 5000 ms pass without an "ok". That becomes a TimeoutException
        // instead of an endless wait.
        if (!latch.await(MAX_WAIT_MS, TimeUnit.MILLISECONDS)) {
            throwTimeOut();
        }
    }
}
