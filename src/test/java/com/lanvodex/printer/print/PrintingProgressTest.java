/*
 * Unit tests of PrintingProgress that feed it G-code lines and check the state it writes into the
 * PrintJob: Z height, absolute or relative positioning and the layer count. They also check the
 * STATUS_PRINT_PROGRESS reports it sends every Config.analyzeInterval lines, and that construction
 * fails on a missing file.
 */
package com.lanvodex.printer.print;

import static com.lanvodex.Netty.Client.ChannelTestSupport.ofType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvodex.Config;
import com.lanvodex.Netty.Client.ChannelTestSupport;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.TcpMessage;
import com.lanvodex.TestDevice;
import com.lanvodex.printer.PrintJob;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrintingProgressTest {

    @BeforeAll
    static void storage() throws Exception {
        TestDevice.initStorage();
    }

    /**
     * Writes a temporary file of `lines` copies of "G1 X1", so the total line count is known in
     * advance (8 lines give getTotalLines 8).
     */
    static PrintJob job(int lines) throws Exception {
        Path file = Files.createTempFile("job", ".gcode");
        Files.writeString(file, "G1 X1\n".repeat(lines));
        return new PrintJob(file.toString(), "progress-" + lines, "printer-1");
    }

    @Test
    void followsPositioningModeAndCountsALayerWhenZRises() throws Exception {
        PrintJob job = job(10);
        PrintingProgress progress = new PrintingProgress(job);
        // Traced below: the first rise from Z 0 to 0.2 counts layer 1, and a move at the same Z
        // keeps it. With G91, Z0.2 is added, giving 0.4 and layer 2, and Z-0.2 drops back to 0.2
        // with no new layer. After G90, Z1.0 is absolute, giving layer 3, and M104 changes
        // nothing.
        progress.analyzeLine("G1 Z0.2 F3000");
        assertEquals(1, job.getCurrentLayer());
        progress.analyzeLine("G0 X5 Y5 Z0.2");
        assertEquals(1, job.getCurrentLayer());
        progress.analyzeLine("G91");
        assertFalse(job.isAbsPos());
        progress.analyzeLine("G1 Z0.2");
        assertEquals(0.4, job.getCurrentZVal(), 1e-9);
        assertEquals(2, job.getCurrentLayer());
        progress.analyzeLine("G1 Z-0.2");
        assertEquals(0.2, job.getCurrentZVal(), 1e-9);
        assertEquals(2, job.getCurrentLayer());
        progress.analyzeLine("G90");
        progress.analyzeLine("M104 S200");
        progress.analyzeLine("G1 Z1.0 E2");
        assertEquals(1.0, job.getCurrentZVal(), 1e-9);
        assertEquals(3, job.getCurrentLayer());

        // a second job keeps its own layer, and leaves this one's as it was
        PrintJob other = job(2);
        // Layer state lives in each PrintJob, so a second PrintingProgress on another job starts
        // at layer 1 and leaves the first job's count of 3 unchanged.
        new PrintingProgress(other).analyzeLine("G1 Z0.3");
        assertEquals(1, other.getCurrentLayer());
        assertEquals(3, job.getCurrentLayer());
    }

    @Test
    void reportsEveryAnalyzeIntervalLines() throws Exception {
        // This is a static setting left at 3 after this test, so later tests in the same JVM also
        // see 3.
        Config.analyzeInterval = 3;
        ChannelTestSupport pm = new ChannelTestSupport();
        pm.written();
        PrintJob job = job(8);
        PrintingProgress progress = new PrintingProgress(job);
        assertEquals(8, progress.getTotalLines());

        for (int line = 1; line <= 7; line++) {
            job.setLinesProcessed(line);
            progress.analyzeLine("G1 X" + line);
        }
        List<TcpMessage> reports = ofType(pm.written(), "STATUS_PRINT_PROGRESS");
        assertEquals(2, reports.size());
        JsonObject second = JsonParser.parseString(MessageParser.parseStatusPrintProgress(reports.get(1).getMessageContent()).getPrintProgressJson()).getAsJsonObject();
        assertEquals(6, second.get("linesProcessed").getAsLong());
        assertEquals(8, second.get("totalLines").getAsLong());
        assertEquals(0.75, second.get("progress").getAsDouble(), 1e-9);
    }

    @Test
    void aMissingFileCannotBeFollowed() {
        // PrintingProgress opens the job's file in its constructor, so a path that does not exist
        // throws FileNotFoundException there.
        PrintJob job = new PrintJob("/nonexistent/job.gcode", "missing", "printer-1");
        assertThrows(FileNotFoundException.class, () -> new PrintingProgress(job));
    }
}
