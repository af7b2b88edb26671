package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;
import com.lanvodex.printer.commands.HeatingElement;

/**
 * Sets a target temperature without waiting for it: M140 for the bed, M104 for the hotend.
 */
public class MarlinSetTempHandler extends MarlinDefaultHandler {

    public MarlinSetTempHandler(HeatingElement element, int temp) {
        // Every element other than B gets M104, e.g. B at 60 gives "M140 S60\n".
        this.command = (element == HeatingElement.B ? "M140" : "M104") + " S" + temp + "\n";
    }
}
