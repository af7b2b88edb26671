/*
 * Reports AI events for the current print job through static fields, so every instance, including
 * the ones the scheduled task creates, shares one job, event code, user ID and thread flag. The
 * job constructor records the job; update then starts or stops a single-threaded scheduler from
 * the job status and enable flag. Each scheduled run queues a print info EventMessage on
 * SendEventQueue, while sendMessage sends one directly.
 */
package com.lanvodex.monitor;

import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.Setting.AISettings;
import com.lanvodex.device.DeviceService;
import com.lanvodex.printer.PrintJob;
import com.lanvodex.printer.communications.PrintStatus;
import com.lanvodex.tcp.commands.Device;

import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AITrigger extends Trigger
{
    protected static final Logger logger = LogManager.getLogger(AITrigger.class);
    protected DeviceService deviceService;
    protected Device device;
    public static int TRIGGER_INTERVAL = 10;
    protected static PrintJob printJob;
    protected static String AIevent;
    /**
     * Guards start so only one scheduler exists; cleared only when stop's shutdown call returns.
     */
    public static Boolean threadRunning = false;
    private static ScheduledExecutorService scheduledExecutorService;
    protected static boolean aiEnable;

    static public String aiUserId;

    public AITrigger() throws SQLException
    {
        deviceService = new DeviceService();
        device = deviceService.getDevice();
    }

    public AITrigger(PrintJob printJob, String event) throws SQLException
    {
        deviceService = new DeviceService();
        device = deviceService.getDevice();
        SendEventQueue.start();
        // These are static fields set through this, so the latest trigger built with a job decides
        // what all later runs report.
        this.printJob = printJob;
        this.AIevent = event;
    }

    public static void start()
    {
        try
        {
            logger.info("Trigger Inverval " + AISettings.getAiSettings().getEventTrigger() + " seconds");
            if(threadRunning == false)
            {
                logger.info("Start AI trigger thread");
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                // First run after 3 seconds, then each run starts that many seconds after the
                // previous one ends; a failed database lookup only skips that run.
                scheduledExecutorService.scheduleWithFixedDelay(() -> {
                    try
                    {
                        new AITrigger().runTask();
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }, 3, AISettings.getAiSettings().getEventTrigger(), TimeUnit.SECONDS);

                threadRunning = true;
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to start AI trigger thread " + e);
            // If scheduling failed after the executor was created, it is shut down and
            // threadRunning stays false, so start can be retried.
            if (scheduledExecutorService != null)
            {
                scheduledExecutorService.shutdown();
            }
        }

    }

    public static void stop()
    {
        logger.info("Stopping AI trigger thread");

        try
        {
            // Shutdown cancels the periodic task by default; called before any start, the executor
            // is null, the call throws and the flag stays as it was.
            scheduledExecutorService.shutdown();
            threadRunning = false;
        }
        catch (Exception e)
        {
            logger.error("Failed to stop AI trigger thread " + e);
        }
    }

    @Override
    public void runTask()
    {
        // Catching everything keeps a failure such as a missing job from ending the schedule,
        // since a periodic task that throws is not run again.
        try
        {
            logger.info("Creating AI message description");
            String message = MessageBuilder.buildPrintInfoMessage(printJob, aiUserId);

            logger.debug("Added to Queue: DeviceUUID: " + device.getDeviceUUID() + " Message: " + message + " EventType: " + event);
            EventMessage eventMessage = new EventMessage(device.getDeviceUUID(), AIevent, message, printJob.getPrinterUUID());
            SendEventQueue.put(eventMessage);
        }
        catch (Exception e)
        {
            logger.error("Failed to send AI message ", e);
        }
    }

    @Override
    public void setEvent(String AIevent)
    {
        this.AIevent = AIevent;
    }

    @Override
    public void sendEvent(String event)
    {
        this.AIevent = event;
        runTask();
    }

    @Override
    public void sendMessage(String eventType)
    {
        try
        {
            SendEventQueue sendEvent = new SendEventQueue();
            String message = MessageBuilder.buildPrintInfoMessage(printJob, aiUserId);
            logger.info("Creating AI message description");
            EventMessage eventMessage = new EventMessage(device.getDeviceUUID(), eventType, message, printJob.getPrinterUUID());
            logger.debug("Sending: deviceUUID:" +  eventMessage.getDeviceUUID() + " event:" +  eventMessage.getEvent() + " message:" + eventMessage.getMessage());
            if (!sendEvent.sendMessage(eventMessage))
            {
                logger.error("Failed to send AI message");
                return;
            }
            logger.info("Message sent");
        }
        catch (Exception e)
        {
            logger.error("Failed to send AI message ", e);
        }
    }

    public static void update(boolean ai)
    {
        aiEnable = ai;
        try
        {
            // With no job the rethrown exception is only logged below, so nothing starts or stops.
            try
            {
                printJob.getPrintStatus();
            }
            catch (NullPointerException e)
            {
                throw new NullPointerException("There is currently no active print job");
            }

            // Acts only while printing: enabled and not running starts the scheduler, queues event
            // "0" at once and leaves "1" for every scheduled run; disabled and running stops it;
            // anything else changes nothing.
            if(printJob.getPrintStatus().equals(PrintStatus.printing) && aiEnable == true && threadRunning == false)
            {
                //Create AI trigger and start thread
                AITrigger trigger = new AITrigger();
                start();
                trigger.sendEvent("0");
                trigger.setEvent("1");
            }
            else if(printJob.getPrintStatus().equals(PrintStatus.printing) && aiEnable == false && threadRunning == true)
            {
                //Send the stop message and stop the thread
                AITrigger trigger = new AITrigger();
                // The stop event "5" goes out directly before the scheduler is shut down.
                trigger.sendMessage("5");
                stop();
            }
        }
        catch (SQLException e)
        {
            logger.error("Failed to update AI " + e);
        }
        catch (Exception e)
        {
            logger.error("Failed to update AI" + e);
        }
    }

    @Override
    public void setUserId(String userId)
    {
        aiUserId = userId;
    }

    public String getUserId()
    {
        return aiUserId;
    }
}
