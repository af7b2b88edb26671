/*
 * Starts the device application. It expects exactly one argument, the user config file path, and
 * builds Config from it. It then configures log4j from the loaded values and brings up subsystems
 * in a fixed order: version lookup, database, device info report, temperature and external device
 * tasks, AI settings, the HTTP server, a Netty client on its own thread, and a camera report.
 * Config comes first because the logger and later steps read its static fields, and a single catch
 * means a failing step skips every step after it.
 */
package com.lanvodex;

import com.lanvodex.Netty.Client.NettyClient;
import com.lanvodex.database.DatabaseInit;
import com.lanvodex.device.DeviceUpgrade;
import com.lanvodex.device.ExternalDeviceManagement;
import com.lanvodex.http.helper.HttpServerInit;
import com.lanvodex.monitor.AISettingsService;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.printer.temp.TemperatureTask;
import com.lanvodex.util.DeviceInfoUtil;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Main {
    private static boolean debug;
    private static final Logger logger = LogManager.getLogger(Main.class);

    public static void main(String[] args) {
        try {
            // Exits with status 1 before any config is read; stdout is still the real console
            // here, so the message is visible.
            if (args.length != 1) {
                System.out.println("Missing argument: User config file location");
                System.exit(1);
            }

            new Config(args[0]);
            debug = Config.debug;
            configureLogger();
            logger.info("Logger configured - Initializing device application (v" + Config.version + ")");
            logger.info("Sending device info");
            logger.info("Creating git log");
            DeviceUpgrade.GetVersions();
            logger.info("Initializing database");
            new DatabaseInit();
            new DeviceInfoUtil().sendDeviceInfo();
            logger.info("Initializing periodic tasks");
            TemperatureTask.scheduleTemperatureTask();
            ExternalDeviceManagement.monitorExternalDevices();
            AISettingsService.init();
            logger.info("Initializing HTTP server");
            new HttpServerInit();
            logger.info("Initializing Netty channel");
            // The Netty client runs on a separate thread so main can go on to the camera report.
            new Thread(NettyClient.getNettyClient()).start();
            logger.info("PM Netty channel is running now!");
            logger.debug("Debug mode is enabled");
            CameraService.reportVideoDevices();
        } catch (Throwable e) {
            System.out.println("Device application failed to start");
            logger.info("[Main] Device application failed to start", e);
            e.printStackTrace();
        }

    }

    /**
     * Reads Config.logFilePath and the debug flag, so it must run after Config is built.
     * System.out is replaced before PropertyConfigurator.configure, so the console appender
     * targeting System.out is bound to the discarding stream when debug is off.
     */
    private static void configureLogger(){
        if(!debug){
            // discard everything written to stdout when not in debug mode
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                }
            }));
        }else{
            System.setOut(System.out);
        }


        //set the level of messages to recieve in the configure function of log4j
        Properties props = new Properties();
        if(!debug) {
            // INFO drops logger.debug calls such as the debug-mode notice in main; DEBUG lets them
            // through.
            props.setProperty("log4j.rootLogger", "INFO,consoleAppender,fileAppender");
        } else {
            props.setProperty("log4j.rootLogger", "DEBUG,consoleAppender,fileAppender");
        }

        //declare that we want messages printed in the console
        props.setProperty("log4j.appender.consoleAppender", "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.consoleAppender.target", "System.out");
        props.setProperty("log4j.appender.consoleAppender.immediateFlush", "true"); // log immediately

        //declare that we want messages formatted with PatternLayout style
        props.setProperty("log4j.appender.consoleAppender.layout", "org.apache.log4j.PatternLayout");

        //define the format of the PatternLayout style
        props.setProperty("log4j.appender.consoleAppender.layout.ConversionPattern",
                "%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n");

        // now all the property for the logFileAppender..
        props.setProperty("log4j.appender.fileAppender", "org.apache.log4j.DailyRollingFileAppender");
        // Rolled-over files take the log file path plus an underscore, the date and .log, so a
        // path ending in device gains device_<year>-<month>-<day>.log.
        props.setProperty("log4j.appender.fileAppender.DatePattern", "'_'yyyy-MM-dd'.log'");
        props.setProperty("log4j.appender.fileAppender.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.fileAppender.layout.ConversionPattern",
                "%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n");
        props.setProperty("log4j.appender.fileAppender.File", Config.logFilePath);

        // keep at most 15 backup log files
        props.setProperty("log4j.appender.fileAppender.MaxBackupIndex", "15");

        //re-set the log manager and set the log configuration according to the settings we defines earlier.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(props);
    }
}
