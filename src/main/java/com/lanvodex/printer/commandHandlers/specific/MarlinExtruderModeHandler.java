package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

/**
 * M83 makes extruder moves relative, M82 absolute.
 */
public class MarlinExtruderModeHandler extends MarlinDefaultHandler {

    public MarlinExtruderModeHandler(boolean relative) {
        // true gives "M83\n", false gives "M82\n".
        this.command = (relative ? "M83" : "M82") + "\n";
    }
}
