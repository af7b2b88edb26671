/*
 * Queues an event message for the current print job at an interval taken from the AI settings. The
 * constructor that takes a job starts the send queue and records the job and event code in
 * Trigger's static fields. start schedules runTask on a fresh instance, which reads those fields
 * on each run.
 */
package com.lanvodex.monitor;

import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.Setting.AISettings;
import com.lanvodex.printer.PrintJob;

import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TriggerTask extends Trigger {

    private static ScheduledExecutorService scheduledExecutorService;

    public TriggerTask() throws SQLException {
    }
    public TriggerTask(PrintJob printJob, String event) throws SQLException {
        // The send queue is started before the fields are set, so messages that runTask enqueues
        // have a worker to send them.
        SendEventQueue.start();
        this.printJob = printJob;
        this.event = event;
    }
    public static void start() {
        try {
            logger.info("Trigger Inverval " + AISettings.getAiSettings().getEventTrigger() + " seconds");
            if (!threadRunning) {
                logger.info("Start trigger thread");
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                // The period is read once when scheduling, so a later change to the AI
                // event-trigger setting takes effect only after stop and start; the SQLException
                // declared by the constructor is caught so the schedule continues.
                scheduledExecutorService.scheduleWithFixedDelay(() -> {
                    try {
                        new TriggerTask().runTask();
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }, 3, AISettings.getAiSettings().getEventTrigger(), TimeUnit.SECONDS);
                threadRunning = true;
            }
        } catch (Exception e) {
            logger.error("Failed to start trigger thread " + e);
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdown();
            }
        }
    }

    public static void stop() {
        logger.info("Stop trigger thread");
        try {
            scheduledExecutorService.shutdown();
            threadRunning = false;
        } catch (Exception e) {
            logger.error("Failed to stop trigger thread " + e);
        }

    }

    @Override
    public void runTask() {
        try {
            logger.info("Creating message description");
            // Reads printJob and event from Trigger's statics, not from TimelapseTrigger's
            // separate printJob, and adds no user id.
            String message = MessageBuilder.buildPrintInfoMessage(printJob);

            EventMessage eventMessage = new EventMessage(device.getDeviceUUID(), event, message, printJob.getPrinterUUID());
            SendEventQueue.put(eventMessage);

        } catch (Exception e) {
            logger.error("Failed to send message ", e);
        }
    }
}
