package com.lanvodex.printer.temp;

import com.lanvodex.Netty.Message.Status.Temperature.TemperatureElement;
import com.lanvodex.printer.commands.HeatingElement;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The last temperatures a printer reported, read from Marlin's reports such as
 * "ok T:201.3 /210.0 B:59.8 /60.0 @:0 B@:0".
 */
public class TemperatureTracker {
    /**
     * Group 2 is the reading and group 3 the target. The lookbehind drops a T or B that ends a
     * longer word. "T1:" never matches, because ':' must follow T or T0 directly. "ok T:201.3
     * /210.0 B:59.8 /60.0" yields T (201.3, 210.0) and B (59.8, 60.0).
     */
    private static final Pattern REPORT = Pattern.compile("(?<![A-Za-z@])(T0?|B):\\s*(-?[0-9.]+)\\s*/\\s*(-?[0-9.]+)");
    /**
     * Keyed by HeatingElement name, so it never holds more than the E1 and B entries.
     */
    private final Map<String, TemperatureElement> elements = new ConcurrentHashMap<>();
    private volatile Instant lastUpdate = Instant.EPOCH;

    /**
     * Takes the hotend (T or T0) and the bed (B) of a report; any other line changes nothing.
     */
    public void parseResponse(String line) {
        Matcher matcher = REPORT.matcher(line);
        boolean found = false;
        while (matcher.find()) {
            // T and T0 both become E1, so when a line has both, the later pair wins.
            String name = matcher.group(1).startsWith("T") ? HeatingElement.E1.name() : HeatingElement.B.name();
            elements.put(name, new TemperatureElement(name, Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(3))));
            found = true;
        }
        // Moves only on a line with a reading, so it dates the last report, not the last line.
        if (found) {
            lastUpdate = Instant.now();
        }
    }

    public Instant getLastUpdate() {
        return lastUpdate;
    }

    public List<TemperatureElement> getTemperatureElements() {
        // A copy, in no set order, so callers can walk it while reports keep arriving.
        return new ArrayList<>(elements.values());
    }
}
