/*
 * The constructor loads the JDBC driver class named in Config and creates the database folder if
 * it is missing. It builds the URL from Config.databaseURL, the folder path and device.db. One
 * ConnectionSource is then handed to each service's init in turn. An SQLException from any init
 * stops the chain and leaves the later services uninitialised.
 */
package com.lanvodex.database;

import com.lanvodex.Config;
import com.lanvodex.device.DeviceService;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.printer.PrintJobService;
import com.lanvodex.printer.PrinterInfoService;
import com.lanvodex.printer.PrinterService;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Opens the device database and lets each service make its tables. The device comes first, since
 * reconnecting printers needs it.
 */
public class DatabaseInit {
    private static final Logger logger = LogManager.getLogger(DatabaseInit.class);
    public static final String DATABASE_FILE = "device.db";

    public DatabaseInit() throws ClassNotFoundException, SQLException {
        Class.forName(Config.databaseClass);
        new File(Config.dbFolderPath).mkdirs();
        // Plain concatenation, so dbFolderPath must end with a path separator.
        String url = Config.databaseURL + Config.dbFolderPath + DATABASE_FILE;
        logger.info("Opening database " + url);
        ConnectionSource connSrc = new JdbcConnectionSource(url, Config.databaseUsername, Config.databasePassword);
        DeviceService.init(connSrc);
        PrinterInfoService.init(connSrc);
        PrinterService.init(connSrc);
        PrintJobService.init(connSrc);
        CameraService.init(connSrc);
    }
}
