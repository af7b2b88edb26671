/*
 * Base class for periodic event triggers: its constructor looks up this device through
 * DeviceService, and its static fields hold the print job, event code, user id and the running and
 * recording flags that every subclass and instance share. The hook methods do nothing here and are
 * overridden by the subclasses that need them.
 */
package com.lanvodex.monitor;

import com.lanvodex.device.DeviceService;
import com.lanvodex.printer.PrintJob;
import com.lanvodex.tcp.commands.Device;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class Trigger {
    protected final static Logger logger = LogManager.getLogger(Trigger.class);
    public static int TRIGGER_INTERVAL = 10;


    protected static boolean aiEnable;
    protected static PrintJob printJob;
    protected static String event;
    protected DeviceService deviceService;
    protected Device device;
    public static Boolean threadRunning = false;
    public static Boolean startedRecording = false;

    public static String userId;

    public Trigger() {
        this.deviceService = new DeviceService();
        device = deviceService.getDevice();
    }

    public void runTask() {

    }

    public void sendMessage(String eventType) {

    }

    public void setEvent(String event) {

    }

    public void sendEvent(String event) {

    }

    public void setUserId(String userId) {
        // userId is static, so setting it on any instance changes it for all triggers.
        this.userId = userId;
    }

    public boolean triggerRunning() {
        return this.threadRunning;
    }
}
