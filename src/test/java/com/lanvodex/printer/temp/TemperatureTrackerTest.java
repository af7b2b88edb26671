/*
 * Checks that TemperatureTracker turns Marlin temperature reports into a hotend element E1 and a
 * bed element B, each with current and preset values, and stamps the time of the last update.
 * Lines that carry no temperatures leave the element list empty and the last update at
 * Instant.EPOCH.
 */
package com.lanvodex.printer.temp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvodex.Netty.Message.Status.Temperature.TemperatureElement;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TemperatureTrackerTest {

    static Map<String, TemperatureElement> byName(TemperatureTracker tracker) {
        return tracker.getTemperatureElements().stream().collect(Collectors.toMap(TemperatureElement::getElementName, e -> e));
    }

    @Test
    void readsHotendAndBedOfMarlinReports() {
        TemperatureTracker tracker = new TemperatureTracker();
        // A new tracker's last update is Instant.EPOCH, as the second test shows, so it lies far
        // more than 5 s in the past.
        assertTrue(Duration.between(tracker.getLastUpdate(), Instant.now()).toSeconds() > 5);

        // "T:201.3 /210.0" gives E1 a current value of 201.3 and a preset of 210.0, and "B:59.8
        // /60.0" does the same for B.
        tracker.parseResponse("ok T:201.3 /210.0 B:59.8 /60.0 @:0 B@:0");
        Map<String, TemperatureElement> elements = byName(tracker);
        assertEquals(201.3, elements.get("E1").getCurrentTemp());
        assertEquals(210.0, elements.get("E1").getPresetTemp());
        assertEquals(59.8, elements.get("B").getCurrentTemp());
        assertEquals(60.0, elements.get("B").getPresetTemp());
        assertTrue(Duration.between(tracker.getLastUpdate(), Instant.now()).toSeconds() < 1);

        // a report while M109 waits has no "ok"; a multi-extruder one names T0
        tracker.parseResponse(" T0:150.0 /200.0 B:60.0 /60.0 @:0 B@:0");
        assertEquals(150.0, byName(tracker).get("E1").getCurrentTemp());
        // T0 updates the same E1 element rather than adding one, so the list still holds exactly
        // two elements.
        assertEquals(2, tracker.getTemperatureElements().size());
    }

    @Test
    void otherLinesChangeNothing() {
        TemperatureTracker tracker = new TemperatureTracker();
        // A position report has X, Y and Z values but no T or B field, so like the plain "ok" and
        // the echo line it adds nothing.
        tracker.parseResponse("X:10.00 Y:0.00 Z:0.20 E:0.00 Count X:800 Y:0 Z:80");
        tracker.parseResponse("ok");
        tracker.parseResponse("echo:Unknown command: \"FOO\"");
        assertTrue(tracker.getTemperatureElements().isEmpty());
        assertEquals(Instant.EPOCH, tracker.getLastUpdate());
    }
}
