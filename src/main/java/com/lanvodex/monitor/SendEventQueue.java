/*
 * Buffers outgoing event messages in one static queue and sends them one at a time from a single
 * background thread. Producers call put from any thread. start prepares the picture sender and
 * schedules a worker that blocks on the queue, sends each message and then reports print progress
 * for that message's printer. stop drains what is left on the calling thread, releases the picture
 * sender and empties the queue; start must run before stop, since the executor is only created
 * there.
 */
package com.lanvodex.monitor;

import com.lanvodex.printer.communications.PrintJobExecutor;
import com.lanvodex.tcp.commands.camera.BuildAndSendEventWithPicture;

import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SendEventQueue {

    /**
     * Static, so every SendEventQueue instance, including the short-lived ones the worker creates,
     * reads and writes this same queue.
     */
    private static BlockingQueue<EventMessage> queue = new LinkedBlockingQueue<>();
    private static ScheduledExecutorService scheduledExecutorService;
    private static final Logger logger = LogManager.getLogger(SendEventQueue.class);

    public SendEventQueue() {}

    public static void put(EventMessage eventMessage) {
        try {
            // The queue has no capacity bound, so add does not fail for lack of room; a null
            // message makes it throw NullPointerException, which is logged and the message
            // dropped.
            queue.add(eventMessage);
        } catch (Exception e) {
            logger.error("Failed to queue message", e);
        }
    }
    public static void start() {

            try {
                logger.info("Starting Queue");
                BuildAndSendEventWithPicture.setup();
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                // With a fixed delay, each run starts one second after the previous run ends, and
                // take blocks until a message arrives, so each run sends at most one message; five
                // queued messages leave at least a second apart. Everything is caught inside the
                // task because an exception escaping it would cancel all later runs.
                scheduledExecutorService.scheduleWithFixedDelay(() -> {
                    try {
                        BlockingQueue<EventMessage> queue = new SendEventQueue().getQueue();
                        EventMessage eventMessage = queue.take();
                        if (eventMessage != null) {
                            logger.debug("Sending: deviceUUID:" + eventMessage.getDeviceUUID() + " event:" + eventMessage.getEvent() + " message:" + eventMessage.getMessage());
                            boolean messageSent =new SendEventQueue().sendMessage(eventMessage);
                            if (messageSent) {
                                logger.info("Message sent");
                            }
                            else {
                                logger.error("Failed to send message");
                            }

                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }, 1, 1, TimeUnit.SECONDS);

            } catch (Exception e) {
                logger.error("Failed to start SendEventQueue", e);
            }
        }

    public static void stop() {
        logger.info("Stopping SendEventQueue");
        // shutdown does not interrupt the worker, which may still be blocked in take and consume a
        // message concurrently with this loop, so the loop polls instead of waiting for one.
        scheduledExecutorService.shutdown();
        while (queue.size() > 0) {
            try {
                // A zero timeout returns null at once when the worker took the last message
                // between the size check and this call.
                EventMessage eventMessage = queue.poll(0, TimeUnit.SECONDS);
                if (eventMessage != null) {
                    new SendEventQueue().sendMessage(eventMessage);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        BuildAndSendEventWithPicture.teardown();

        // Anything put after the loop found the queue empty is discarded here unsent.
        queue.clear();
        logger.info("Cleared queue");
    }

    public boolean sendMessage(EventMessage eventMessage) throws SQLException {

        // The returned flag reflects only this send; the progress report below runs whether or not
        // it succeeded, and an SQLException from either call reaches the caller.
        boolean messageSent = BuildAndSendEventWithPicture.buildAndSendRequest(eventMessage.getDeviceUUID(), eventMessage.getEvent(), eventMessage.getMessage());

        logger.info("Sending STATUS_PRINT_PROGRESS");
        PrintJobExecutor.getPrintJobExecutor(eventMessage.getPrinterUUID()).getPrintProgress().reportPrintingProgress();

        return messageSent;
    }

    public BlockingQueue<EventMessage> getQueue() {
        return queue;
    }

    public static Integer queueSize() {
        return queue.size();
    }
}
