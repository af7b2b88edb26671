/*
 * One background thread starts five seconds after scheduling and runs again five seconds after
 * each pass ends. Each pass walks the connected printers, sends each an M105 through its
 * SerialConnection, and then reports that printer's tracked temperature elements upstream. A
 * failure on one printer is logged, and the pass moves on to the next.
 */
package com.lanvodex.printer.temp;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageType;
import com.lanvodex.Netty.Message.Status.StatusTemperature;
import com.lanvodex.device.DeviceService;
import com.lanvodex.printer.SerialConnection;
import com.lanvodex.printer.commandHandlers.specific.MarlinGetTempHandler;
import com.google.gson.Gson;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Every few seconds, asks each connected printer for its temperatures and reports them to the
 * print manager as STATUS_TEMPERATURE.
 */
public class TemperatureTask {
    private static final Logger logger = LogManager.getLogger(TemperatureTask.class);
    private static final int TEMPERATURE_INTERVAL_S = 5;
    /**
     * A single thread means passes never overlap, and printers are handled one after another.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static void scheduleTemperatureTask() {
        // The delay counts from the end of a pass. Calling this method twice would add a second
        // periodic task.
        scheduler.scheduleWithFixedDelay(() -> {
            for (String printerUUID : SerialConnection.getConnectedPrinterUUIDs()) {
                try {
                    // MarlinGetTempHandler gives up after 5000 ms. The resulting exception skips
                    // this printer's report for this pass.
                    SerialConnection.getSerialConnection(printerUUID).tryToSendCommand(new MarlinGetTempHandler());
                    String deviceUUID = new DeviceService().getDeviceUUID();
                    String msg = MessageBuilder.buildTCPMessage(deviceUUID, MessageType.STATUS_TEMPERATURE,
                            MessageBuilder.buildStatusTemperature(generateStatusTemperature(printerUUID)));
                    ClientOutboundMessageService.sendProtobufString(msg);
                } catch (Throwable e) {
                    logger.error("Error reporting the temperature of printer " + printerUUID, e);
                }
            }
        }, TEMPERATURE_INTERVAL_S, TEMPERATURE_INTERVAL_S, TimeUnit.SECONDS);
    }

    /**
     * The printer's tracked heating elements as a JSON array.
     */
    public static StatusTemperature generateStatusTemperature(String printerUUID) {
        StatusTemperature statusTemperature = new StatusTemperature();
        statusTemperature.setPrinterUUID(printerUUID);
        // Gson serialises whatever the tracker holds once the M105 exchange has finished.
        statusTemperature.setJsonMessage(new Gson().toJson(
                SerialConnection.getSerialConnection(printerUUID).getTemperatureTracker().getTemperatureElements()));
        return statusTemperature;
    }
}
