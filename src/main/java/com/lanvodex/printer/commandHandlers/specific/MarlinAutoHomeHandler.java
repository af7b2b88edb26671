package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

/**
 * G28: homes the given axis (X, Y or Z).
 */
public class MarlinAutoHomeHandler extends MarlinDefaultHandler {

    public MarlinAutoHomeHandler(String axis) {
        // The axis goes in as given, e.g. "X" gives "G28 X\n".
        this.command = "G28 " + axis + "\n";
    }
}
