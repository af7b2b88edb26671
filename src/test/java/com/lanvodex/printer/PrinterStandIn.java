package com.lanvodex.printer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * stubs/marlin_printer.py on a pseudo-terminal linked at /dev/<portName>.
 */
public class PrinterStandIn {
    public final String portName;
    private final Process process;
    private final Path log;

    public PrinterStandIn(String portName, double moveDelay) throws Exception {
        this.portName = portName;
        this.log = Files.createTempFile("printer", ".log");
        this.process = new ProcessBuilder("python3", "stubs/marlin_printer.py", "/dev/" + portName,
                "--move-delay", String.valueOf(moveDelay)).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Waits at most 50 × 100 ms = 5 s for the script to create the link. On a timeout it
        // returns anyway, and the failure shows only when the port is opened.
        for (int i = 0; i < 50 && !Files.exists(Path.of("/dev/" + portName)); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The lines the printer received, in order, without their times.
     */
    public List<String> received() throws IOException {
        // Drops the first log line. Every other line loses all up to its first space, and a line
        // with no space is kept whole.
        return Files.readAllLines(log).stream().skip(1).map(line -> line.substring(line.indexOf(' ') + 1)).collect(Collectors.toList());
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * A new printer of a known model, connected to this stand-in at the given baud rate.
     */
    public Printer connectNewPrinter(String nickname, String baudRate) throws Exception {
        Printer printer = new Printer(nickname, "Creality Ender-3", "no");
        PrinterService printerService = new PrinterService();
        printerService.createNewEntry(printer);
        printerService.connectPrinter(printer.getPrinterUUID(), portName, baudRate);
        return printer;
    }
}
