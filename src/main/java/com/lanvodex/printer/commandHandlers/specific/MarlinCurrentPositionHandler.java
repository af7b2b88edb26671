package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * M114: the printer answers its position ("X:10.00 Y:0.00 Z:0.20 E:0.00 Count ...") before "ok".
 */
public class MarlinCurrentPositionHandler extends MarlinDefaultHandler {
    private static final Pattern AXIS = Pattern.compile("([XYZE]):(-?[0-9.]+)");
    /**
     * Volatile, so a line written by one thread is seen by the thread that reads the result. If it
     * is still empty, the result is {}.
     */
    private volatile String positionLine = "";

    public MarlinCurrentPositionHandler() {
        this.command = "M114\n";
    }

    @Override
    public void loadResponseAndNotify(String responseLine) {
        // Each line that is not "ok" overwrites the last, so the final line before "ok" is kept.
        if (!responseLine.startsWith("ok")) {
            positionLine = responseLine;
        }
        super.loadResponseAndNotify(responseLine);
    }

    /**
     * X, Y, Z and E of the reply, as a JSON object; the stepper counts after "Count" are left out.
     */
    public String getPositionJson() {
        JsonObject position = new JsonObject();
        // Cutting at "Count" keeps the stepper counts, which use the same X:, Y:, Z: form, from
        // overwriting the positions.
        Matcher matcher = AXIS.matcher(positionLine.split("Count")[0]);
        while (matcher.find()) {
            position.addProperty(matcher.group(1), Double.parseDouble(matcher.group(2)));
        }
        return position.toString();
    }
}
