/*
 * Periodically turns the current print job into a timelapse event message and queues it, and can
 * also send one event directly. The constructor stores the job and event code in static fields,
 * start schedules a fresh instance's runTask every 30 seconds after a 6 second delay, and stop or
 * tryStopTimelapse shuts that schedule down. The running flag and user id are static fields of
 * Trigger, so this schedule's guard and messages share that state with the other Trigger
 * subclasses.
 */
package com.lanvodex.monitor;

import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.printer.PrintJob;

import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TimelapseTrigger extends Trigger {

    protected final static Logger logger = LogManager.getLogger(TimelapseTrigger.class);
    private static ScheduledExecutorService scheduledExecutorService;
    private final static int interval = 30;
    /**
     * Static, so setEvent or the constructor changes the event code used by every later scheduled
     * run.
     */
    private static String timelapseEvent = "20";
    public static Boolean intervalBased = false;
    public static Boolean layerBased = false;
    /**
     * This static field hides Trigger's printJob, so a job set through TriggerTask is not seen
     * here, and the reverse.
     */
    static PrintJob printJob;

    public static Boolean getIntervalBased() {
        return intervalBased;
    }
    public static Boolean stopped = false;
    public static void setIntervalBased(Boolean intervalBased) {
        TimelapseTrigger.intervalBased = intervalBased;
    }

    public TimelapseTrigger(PrintJob printJob, String event) throws SQLException {
        this.printJob = printJob;
        timelapseEvent = event;
    }

    public TimelapseTrigger() {
    }

    public static void start() {
        try {
            logger.info("Trigger Inverval " + interval + " seconds");
            // threadRunning is declared in Trigger, so a schedule started by TriggerTask also
            // keeps this one from starting.
            if (!threadRunning) {
                logger.info("Starting Timelapse trigger thread");
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                // Each run builds a new instance, so Trigger's constructor fetches the device
                // again; the job and event code are static and carry over.
                scheduledExecutorService.scheduleWithFixedDelay(() -> new TimelapseTrigger().runTask(), 6, interval, TimeUnit.SECONDS);
                threadRunning = true;
            }
        } catch (Exception e) {
            logger.error("Failed to start timelapse trigger thread " + e);
            scheduledExecutorService.shutdown();
        }

    }

    public static void tryStopTimelapse() throws SQLException {
        layerBased = false;
        // Only a running schedule is shut down, so shutdown is not called on an executor that was
        // never created.
        if(threadRunning) {
            stop();
        }
    }

    public static Boolean isStopped() {
        return stopped;
    }

    public static void stop() {
        logger.info("Stopping timelapse trigger thread");
        stopped = true;
        try {
            scheduledExecutorService.shutdown();
            threadRunning = false;
        } catch (Exception e) {
            logger.error("Failed to stop timelapse trigger thread " + e);
        }

    }

    @Override
    public void runTask() {
        try {
            logger.info("Creating timelapse message description");
            // Unlike sendMessage, this message includes the shared userId; exceptions are logged
            // so the scheduled task keeps running.
            String message = MessageBuilder.buildPrintInfoMessage(printJob, userId);
            logger.debug("Added to Queue: DeviceUUID: " + device.getDeviceUUID() + " Message: " + message + " EventType: " + timelapseEvent);
            EventMessage eventMessage = new EventMessage(device.getDeviceUUID(), timelapseEvent, message, printJob.getPrinterUUID());
            SendEventQueue.put(eventMessage);

        } catch (Exception e) {
            logger.error("Failed to send message ", e);
        }
    }

    @Override
    public void sendMessage(String eventType) {
        try {
            SendEventQueue sendEvent = new SendEventQueue();
            String message = MessageBuilder.buildPrintInfoMessage(printJob);

            logger.info("Creating timelapse message description");

            EventMessage eventMessage = new EventMessage(device.getDeviceUUID(), eventType, message, printJob.getPrinterUUID());
            logger.debug("Sending: deviceUUID:" + eventMessage.getDeviceUUID() + " event:" + eventMessage.getEvent() + " message:" + eventMessage.getMessage());
            if (!sendEvent.sendMessage(eventMessage)) {
                logger.error("Failed to send timelapse message");
                return;
            }
            logger.info("Message sent");

            if ("40".equals(eventType)) {
                this.startedRecording = true;
            }

        } catch (Exception e) {
            logger.error("Failed to send timelapse message ", e);

        }
    }

    @Override
    public void setEvent(String event) {
        timelapseEvent = event;
    }


}
