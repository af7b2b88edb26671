package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

/**
 * M105: the printer reports its temperatures (TemperatureTracker reads them).
 */
public class MarlinGetTempHandler extends MarlinDefaultHandler {

    public MarlinGetTempHandler() {
        this.command = "M105\n";
    }
}
