package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

/**
 * G0: moves X, Y and Z at the feed rate.
 */
public class MarlinMoveAxisHandler extends MarlinDefaultHandler {

    public MarlinMoveAxisHandler(double x, double y, double z, int feedRate) {
        // Doubles print in Java form, e.g. x = 10 gives "X10.0"; the feed rate stays an integer.
        this.command = "G0 X" + x + " Y" + y + " Z" + z + " F" + feedRate + "\n";
    }
}
