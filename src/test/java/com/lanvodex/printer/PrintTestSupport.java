package com.lanvodex.printer;

import com.lanvodex.Netty.Client.ChannelTestSupport;
import com.lanvodex.Netty.Message.ControlCommand.ControlPrintJob;
import com.lanvodex.Netty.Message.Information.InfoPrintJob;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.TestDevice;
import com.lanvodex.WebStandIn;
import com.lanvodex.monitor.AISettingsService;

/**
 * What print tests share: the device's storage, the web services stand-in for downloads and
 * events, a printer stand-in with a connected printer, and the print manager's channel.
 */
public class PrintTestSupport {
    public final WebStandIn web;
    public final PrinterStandIn standIn;
    public final Printer printer;
    public final ChannelTestSupport pm;

    public PrintTestSupport(String portName, double moveDelay) throws Exception {
        TestDevice.initStorage();
        web = new WebStandIn();
        web.useForEvents();
        AISettingsService.init();
        standIn = new PrinterStandIn(portName, moveDelay);
        printer = standIn.connectNewPrinter("printing", "115200");
        pm = new ChannelTestSupport();
    }

    public void stop() throws InterruptedException {
        standIn.stop();
        web.stop();
    }

    /**
     * Sends one envelope to the device without reading what it writes, so that awaitJob sees the
     * answers.
     */
    public void send(String type, String content) {
        // The envelope arrives as if from "print-manager". The device's replies stay on pm's
        // channel, where awaitJob finds them.
        pm.channel.writeInbound(MessageBuilder.buildTCPMessage("print-manager", type, content));
    }

    /**
     * CONTROL_PRINT_JOB_<action> on this printer, for stubs/cloud_files/sample.gcode under the key.
     */
    public void control(String action, String printUUID, String fileKey) {
        ControlPrintJob job = new ControlPrintJob();
        // The device UUID is left empty.
        job.setDeviceUUID("");
        job.setAction("CONTROL_PRINT_JOB_" + action);
        job.setPrinterUUID(printer.getPrinterUUID());
        job.setGcodeFileKey(fileKey);
        job.setPrintUUID(printUUID);
        // Every key downloads the same sample.gcode. The key only names the saved file, as
        // Config.downloadedGcodePath + key + ".gcode".
        job.setGcodeLink(web.url("/sample.gcode"));
        send("CONTROL_PRINT_JOB", MessageBuilder.buildControlPrintJob(job));
    }

    /**
     * Waits for an INFO_PRINT_JOB that gives the print that status.
     */
    public void awaitJob(String printUUID, String status, int seconds) throws Exception {
        // Several prints report on the same channel, so both the print UUID and the status must
        // match. The wait gives up after the given seconds.
        pm.await(seconds, m -> {
            if (!m.getMessageType().equals("INFO_PRINT_JOB")) {
                return false;
            }
            InfoPrintJob info = MessageParser.parsePrintJobMessage(m.getMessageContent());
            return info.getPrintUUID().equals(printUUID) && info.getPrintStatus().equals(status);
        });
    }
}
