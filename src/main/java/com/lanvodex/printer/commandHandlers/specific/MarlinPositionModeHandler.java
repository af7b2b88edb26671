/*
 * Switches Marlin between relative and absolute axis positioning.
 */
package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

/**
 * G91 makes moves relative, G90 absolute.
 */
public class MarlinPositionModeHandler extends MarlinDefaultHandler {

    public MarlinPositionModeHandler(boolean relative) {
        // true gives "G91\n"; the inherited handler completes at the next "ok".
        this.command = (relative ? "G91" : "G90") + "\n";
    }
}
