package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;
import com.lanvodex.printer.communications.PrintJobExecutor;

/**
 * An M109 or M190 line of a print: the executor counts as heating until the printer's "ok".
 */
public class MarlinWaitTempHandler extends MarlinDefaultHandler {
    private final PrintJobExecutor executor;

    public MarlinWaitTempHandler(String gcode, PrintJobExecutor executor) {
        super(gcode);
        this.executor = executor;
        // Heating is set when the handler is built, before the line is sent.
        executor.setHeating(true);
    }

    @Override
    public void loadResponseAndNotify(String responseLine) {
        if (responseLine.startsWith("ok")) {
            // Cleared before the latch opens, so a thread returning from the wait sees heating
            // off.
            executor.setHeating(false);
        }
        super.loadResponseAndNotify(responseLine);
    }
}
