package com.lanvodex.printer;

import static com.lanvodex.Netty.Client.ChannelTestSupport.ofType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvodex.Config;
import com.lanvodex.Netty.Message.Information.InfoPrinter;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.TcpMessage;
import com.lanvodex.printer.communications.PrintJobExecutor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Prints of stubs/cloud_files/sample.gcode, downloaded from the web services stand-in, on the
 * printer stand-in at /dev/ttyACM6.
 */
class PrintJobTest {
    static PrintTestSupport device;
    static List<String> gcodeLines;

    @BeforeAll
    static void start() throws Exception {
        device = new PrintTestSupport("ttyACM6", 0.05);
        // Text after a semicolon is dropped and blank results removed, so ";LAYER:0" disappears
        // and "G1 X10 ; move" becomes "G1 X10".
        gcodeLines = Files.readAllLines(Path.of("stubs/cloud_files/sample.gcode")).stream()
                .map(line -> line.split(";")[0].trim()).filter(line -> !line.isEmpty()).collect(Collectors.toList());
    }

    @AfterAll
    static void stop() throws Exception {
        device.stop();
    }

    static void control(String action, String printUUID, String fileKey) {
        device.control(action, printUUID, fileKey);
    }

    static void awaitJob(String printUUID, String status, int seconds) throws Exception {
        device.awaitJob(printUUID, status, seconds);
    }

    static void awaitLinesSent(long lines) throws Exception {
        // Polls the live executor of this printer up to 300 times at 100 ms, about 30 seconds, and
        // returns without failing if the count is never reached.
        for (int i = 0; i < 300 && PrintJobExecutor.getPrintJobExecutor(device.printer.getPrinterUUID()).getPrintJob().getLinesProcessed() < lines; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * What the printer received, keep-alive temperature polls left out.
     */
    static List<String> received() throws Exception {
        List<String> lines = device.standIn.received();
        // Removing them keeps exact comparisons independent of when polls happen.
        lines.removeIf(line -> line.equals("M105"));
        return lines;
    }

    static String printerStatus() throws Exception {
        return new PrinterService().getPrinter(device.printer.getPrinterUUID()).getPrinterStatus().name();
    }

    @Test
    void startDownloadsHeatsStreamsEveryLineAndFinishes() throws Exception {
        // Counting before the start lets the check below ignore everything earlier tests sent.
        int before = received().size();
        device.pm.written();
        control("START", "print-finish", "finish");
        awaitJob("print-finish", "finished", 60);

        assertTrue(Files.exists(Path.of(Config.downloadedGcodePath + "finish.gcode")));
        List<String> expected = new ArrayList<>(gcodeLines);
        // After the file, the device turns off the bed (M140) and hotend (M104) heaters.
        expected.addAll(List.of("M140 S0", "M104 S0"));
        List<String> sent = received();
        assertEquals(expected, sent.subList(before, sent.size()));

        List<InfoPrinter> infos = ofType(device.pm.history, "INFO_PRINTER").stream()
                .map(m -> MessageParser.parsePrinterMessage(m.getMessageContent())).collect(Collectors.toList());
        // The first printer report is printing with a heating substatus, at least one later one
        // has an empty substatus, and the last is connected again.
        assertEquals("printing", infos.get(0).getPrinterStatus());
        assertEquals("PRINTER_SUBSTATUS_HEATING", infos.get(0).getSubStatus());
        assertTrue(infos.stream().anyMatch(i -> i.getPrinterStatus().equals("printing") && i.getSubStatus().isEmpty()));
        assertEquals("connected", infos.get(infos.size() - 1).getPrinterStatus());
        assertEquals("connected", printerStatus());

        PrintJob saved = new PrintJobService().getPrintJob("print-finish");
        assertEquals("finished", saved.getPrintStatus().name());
        // linesProcessed counts every raw file line, comments and blanks included, not just the
        // commands sent.
        assertEquals(Files.readAllLines(Path.of("stubs/cloud_files/sample.gcode")).size(), saved.getLinesProcessed());
    }

    @Test
    void refusesEscapingKeysAndBusyPrintersAndStops() throws Exception {
        // A key containing ../ is refused before any job is stored.
        control("START", "print-escape", "../escape");
        assertNull(new PrintJobService().getPrintJob("print-escape"));

        control("START", "print-stop", "stop");
        awaitJob("print-stop", "printing", 10);
        awaitLinesSent(30);
        // A second start while the printer is busy is refused without creating a job.
        control("START", "print-busy", "busy");
        assertNull(new PrintJobService().getPrintJob("print-busy"));

        control("STOP", "print-stop", "stop");
        awaitJob("print-stop", "stopped", 20);
        List<String> sent = received();
        // A stop mid-print ends by homing X and Y and then turning the heaters off;
        // stopOfAPausedJobEndsItAtOnce expects no homing.
        assertEquals(List.of("G28 X", "G28 Y", "M140 S0", "M104 S0"), sent.subList(sent.size() - 4, sent.size()));
        assertEquals("stopped", new PrintJobService().getPrintJob("print-stop").getPrintStatus().name());
        assertEquals("connected", printerStatus());
    }

    @Test
    void pauseHaltsAnswersQueriesAndResumeGoesOnFromTheSavedLine() throws Exception {
        int before = received().size();
        control("START", "print-pause", "pause");
        awaitLinesSent(40);
        control("PAUSE", "print-pause", "pause");
        awaitJob("print-pause", "paused", 10);

        long saved = new PrintJobService().getPrintJob("print-pause").getLinesProcessed();
        PrintJob job = PrintJobExecutor.getPrintJobExecutor(device.printer.getPrinterUUID()).getPrintJob();
        // thisLayer must equal the ;LAYER: markers among the first saved raw lines, which ties the
        // layer counter to linesProcessed.
        long layersSent = Files.readAllLines(Path.of("stubs/cloud_files/sample.gcode")).subList(0, (int) saved).stream()
                .filter(line -> line.startsWith(";LAYER:")).count();
        assertEquals(layersSent, job.getThisLayer());
        int halted = received().size();
        // Apart from M105, no line may reach the printer during 1.5 s of pause.
        Thread.sleep(1500);
        assertEquals(halted, received().size());

        String uuid = device.printer.getPrinterUUID();
        // Every query is answered while paused. Progress matches the saved line count, the console
        // ends with the last line sent, and the job shows as paused both alone and in the device's
        // job list.
        TcpMessage progress = ofType(device.pm.send("QUERY_STATUS_PRINT_PROGRESS", uuid), "STATUS_PRINT_PROGRESS").get(0);
        JsonObject json = JsonParser.parseString(MessageParser.parseStatusPrintProgress(progress.getMessageContent()).getPrintProgressJson()).getAsJsonObject();
        assertEquals(saved, json.get("linesProcessed").getAsLong());
        assertEquals(106, json.get("totalLines").getAsLong());
        TcpMessage console = ofType(device.pm.send("QUERY_STATUS_CONSOLE", uuid), "STATUS_CONSOLE").get(0);
        String terminal = MessageParser.parseStatusConsole(console.getMessageContent()).getTerminalData();
        List<String> sent = received();
        assertTrue(terminal.endsWith("\n" + sent.get(sent.size() - 1)), terminal);
        TcpMessage info = ofType(device.pm.send("QUERY_INFO_PRINT_JOB", "print-pause"), "INFO_PRINT_JOB").get(0);
        assertEquals("paused", MessageParser.parsePrintJobMessage(info.getMessageContent()).getPrintStatus());
        assertTrue(ofType(device.pm.send("QUERY_INFO_DEVICE", "PRINT_JOB_LIST"), "INFO_PRINT_JOB").stream()
                .anyMatch(m -> MessageParser.parsePrintJobMessage(m.getMessageContent()).getPrintUUID().equals("print-pause")));

        control("UNPAUSE", "print-pause", "pause");
        awaitJob("print-pause", "finished", 60);
        List<String> expected = new ArrayList<>(gcodeLines);
        expected.addAll(List.of("M140 S0", "M104 S0"));
        sent = received();
        // The whole expected sequence after before, with no line repeated or missing, shows resume
        // went on from the saved line.
        assertEquals(expected, sent.subList(before, sent.size()));
        // job was fetched before the pause, so this checks that the same object kept counting
        // layers to the end.
        assertEquals(5, job.getThisLayer());
    }

    @Test
    void stopOfAPausedJobEndsItAtOnce() throws Exception {
        control("START", "print-paused-stop", "paused-stop");
        awaitLinesSent(20);
        control("PAUSE", "print-paused-stop", "paused-stop");
        awaitJob("print-paused-stop", "paused", 10);
        int before = received().size();

        control("STOP", "print-paused-stop", "paused-stop");
        awaitJob("print-paused-stop", "stopped", 5);
        List<String> sent = received();
        // Stopping a paused job sends only the heater-off pair and removes its executor.
        assertEquals(List.of("M140 S0", "M104 S0"), sent.subList(before, sent.size()));
        assertEquals("connected", printerStatus());
        assertFalse(PrintJobExecutor.getAllExecutors().stream().anyMatch(e -> e.getPrintJob().getPrintUUID().equals("print-paused-stop")));
    }
}
