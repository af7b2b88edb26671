package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

/**
 * M106: sets the fan from a percentage to Marlin's 0 to 255.
 */
public class MarlinSetFanSpeedHandler extends MarlinDefaultHandler {

    public MarlinSetFanSpeedHandler(int fanSpeedPercentage) {
        // 50% gives 127.5, rounded to 128; 100% gives 255.
        this.command = "M106 S" + Math.round(fanSpeedPercentage * 255 / 100.0) + "\n";
    }
}
