package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

/**
 * M17 enables the stepper motors, M84 disables them.
 */
public class MarlinToggleStepperHandler extends MarlinDefaultHandler {

    public MarlinToggleStepperHandler(boolean enable) {
        // true gives "M17\n", false gives "M84\n".
        this.command = (enable ? "M17" : "M84") + "\n";
    }
}
