/*
 * Tracks a running print from the G-code lines passed to analyzeLine. Each line updates the shared
 * PrintJob's positioning mode, current Z and layer count. Every Config.analyzeInterval calls, a
 * progress report is built from the job's counters and sent upstream. The total line count comes
 * from reading the whole G-code file once in the constructor, which throws if the file is missing.
 */
package com.lanvodex.printer.print;

import com.lanvodex.Config;
import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageType;
import com.lanvodex.Netty.Message.Status.StatusPrintProgress;
import com.lanvodex.device.DeviceService;
import com.lanvodex.printer.PrintJob;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * Follows a print through the lines sent: positioning mode, Z height and layer, and reports the
 * progress every Config.analyzeInterval lines.
 */
public class PrintingProgress {
    private final PrintJob printJob;
    private final long totalLines;
    private long linesAnalyzed = 0;

    public PrintingProgress(PrintJob printJob) throws FileNotFoundException {
        this.printJob = printJob;
        // Counts every line of the file, including blank and comment lines.
        long lines = 0;
        try (Scanner scanner = new Scanner(new File(printJob.getGcodeFilePath()))) {
            while (scanner.hasNextLine()) {
                scanner.nextLine();
                lines++;
            }
        }
        this.totalLines = lines;
    }

    public long getTotalLines() {
        return totalLines;
    }

    /**
     * G90 and G91 set the positioning mode; a G0 or G1 that raises Z starts a new layer.
     */
    public void analyzeLine(String line) {
        // An empty or blank line yields words[0] equal to "", which matches no branch but still
        // counts toward the interval.
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("G90")) {
            printJob.setAbsPos(true);
        } else if (words[0].equals("G91")) {
            printJob.setAbsPos(false);
        } else if (words[0].equals("G0") || words[0].equals("G1")) {
            for (String word : words) {
                if (word.startsWith("Z") && word.length() > 1) {
                    // A value such as "Z." makes parseDouble throw NumberFormatException out of
                    // analyzeLine.
                    double z = Double.parseDouble(word.substring(1));
                    // In relative mode with Z at 0.2, "G1 Z0.2" gives 0.4 and counts a new layer.
                    // In absolute mode, "G0 Z0.1" after 0.2 lowers Z without adding a layer.
                    double newZ = printJob.isAbsPos() ? z : printJob.getCurrentZVal() + z;
                    if (newZ > printJob.getCurrentZVal()) {
                        printJob.setCurrentLayer(printJob.getCurrentLayer() + 1);
                    }
                    printJob.setCurrentZVal(newZ);
                }
            }
        }
        // With an interval of 100, reports go out on the 100th, 200th and later calls.
        if (++linesAnalyzed % Config.analyzeInterval == 0) {
            reportPrintingProgress();
        }
    }

    /**
     * Sends STATUS_PRINT_PROGRESS: lines sent, total lines, their ratio, the layer and the layers.
     */
    public void reportPrintingProgress() {
        JsonObject json = new JsonObject();
        json.addProperty("linesProcessed", printJob.getLinesProcessed());
        json.addProperty("totalLines", totalLines);
        // Uses the job's linesProcessed, not linesAnalyzed. 250 of 1000 lines gives 0.25, and an
        // empty file gives 0.
        json.addProperty("progress", totalLines == 0 ? 0 : (double) printJob.getLinesProcessed() / totalLines);
        json.addProperty("currentLayer", printJob.getCurrentLayer());
        json.addProperty("totalLayers", printJob.getTotalLayers());
        StatusPrintProgress progress = new StatusPrintProgress();
        progress.setPrintUUID(printJob.getPrintUUID());
        progress.setPrintProgressJson(json.toString());
        String msg = MessageBuilder.buildTCPMessage(new DeviceService().getDeviceUUID(), MessageType.STATUS_PRINT_PROGRESS,
                MessageBuilder.buildStatusPrintProgress(progress));
        ClientOutboundMessageService.sendProtobufString(msg);
    }
}
