/*
 * Runs once in its own thread, started by PrinterService.init. It loads every printer row with a
 * non-null usbKernel and tries to connect each one on the tty that findTTY finds under that
 * kernel. It passes "AUTO" so baud rates are probed. A failure for one printer is logged and the
 * loop goes on to the next.
 */
package com.lanvodex.printer;

import com.lanvodex.exceptions.BaudRateException;
import com.lanvodex.exceptions.ComPortNotFoundException;
import com.fazecast.jSerialComm.SerialPortIOException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ReconnectPrinter extends Thread {

    private final Logger logger = LogManager.getLogger(ReconnectPrinter.class);
    private static Dao<Printer, String> printerDao;

    public ReconnectPrinter(Dao<Printer, String> printerDao){
        // The DAO is kept in a static field, so a later instance replaces it for all instances.
        ReconnectPrinter.printerDao = printerDao;
    }

    @Override
    public void run(){

        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();

        try {
            queryBuilder.where().isNotNull("usbKernel");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        List<Printer> printers = null;
        try {
            printers = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        PrinterService ps = new PrinterService();

        for(int i = 0; i < printers.size(); i++){

            try {
                logger.debug("Connecting printer " + printers.get(i).getPrinterUUID() + " | " + printers.get(i).getKernel());
                // init has just marked every row disconnected with port "0", so the busy and
                // occupancy checks in connectPrinter pass unless another call claimed the port
                // first.
                ps.connectPrinter(printers.get(i).getPrinterUUID(),ps.findTTY(printers.get(i).getKernel()), "AUTO");
            } catch (SerialPortIOException | SQLException | InterruptedException | BaudRateException | ComPortNotFoundException e) {
                logger.error("Failed to reconnect printer " +  printers.get(i).printerUUID + e );
            }

        }
    }
}
