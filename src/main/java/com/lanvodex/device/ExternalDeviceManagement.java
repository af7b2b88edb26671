/*
 * Watches serial ports for printers that go away. A single-threaded scheduler repeatedly compares
 * the current set of COM ports with the set seen on the previous run, and disconnects active
 * printers on any port that has vanished. The previous port set is static state, updated only by
 * the scheduled task. The remaining private helpers report cameras, count matching strings and
 * read a file's bytes into a string.
 */
package com.lanvodex.device;

import com.lanvodex.monitor.CameraService;
import com.lanvodex.printer.Printer;
import com.lanvodex.printer.PrinterService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ExternalDeviceManagement {

    private static final Logger logger = Logger.getLogger(ExternalDeviceManagement.class);
    /**
     * One thread runs every scheduled pass, so passes never overlap and touch prevComPorts one at
     * a time.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private static final int CAM_TASK_INTERVAL = 3;
    private static int numCameras = 0;

    private static Set<String> prevConnectedCams = new HashSet<>();
    private static Set<String> prevComPorts = new HashSet<>();

    private static CameraService cameraService = new CameraService();

    /**
     Schedules a periodic task that watches for COM ports that have disappeared and disconnects
     the printers that were active on them.
     **/
    public static void monitorExternalDevices() {
        // The first run comes after 1 second, and each later run 3 seconds after the previous one
        // ends; the catch keeps an exception from stopping the repeated task.
        scheduler.scheduleWithFixedDelay(
                () -> {
                    try {
                        trackComPortDisconnections();
                    } catch (Throwable e) {
                        logger.error("", e);
                    }
                },
                1,
                CAM_TASK_INTERVAL,
                TimeUnit.SECONDS);
    }

    private static void trackComPortDisconnections(){
        PrinterService printerService = new PrinterService();
        Set<String> currComPorts = new HashSet<>(printerService.getAllComPorts());
        // Leaves only ports seen last time but absent now; for example, previous {A, B} and
        // current {B, C} leave {A}. On the first pass the previous set is empty, so nothing is
        // disconnected.
        prevComPorts.removeAll(currComPorts);

        try{
            List<Printer> printers = printerService.getActivePrintersOnComPorts(prevComPorts);
            for(Printer printer : printers){
                printerService.disconnectPrinter(printer.getPrinterUUID());
            }
        }catch (Throwable e) {
            logger.error("", e);
        }
        // Stored even if a disconnect failed, so a vanished port is handled on one pass only.
        prevComPorts = currComPorts;
    }

    /**
     Reports the video devices connected to the system
    **/
    private static void cameraExists(){

        try{
            CameraService.reportVideoDevices();
        } catch (Exception e){
            logger.error("Failed to check cameras ", e);
        }

    }

    /**
     * This method counts how often a particular string can be found in an array. Returns 0 if empty array is entered.
     * @param array the list to search
     * @param searchString the string to count
     * @return the number of elements equal to searchString
     */
    private static int stringOccurenceCounterInArrayList(ArrayList<String> array, String searchString) {

        int count = 0;

        // A null or empty search string also yields 0; for example, ["a", "b", "a"] searched for
        // "a" returns 2.
        if(array.size() == 0 || searchString == null || searchString.equals("")){
            System.out.println("empty ArrayList or array");
            return 0;
        }

        for(String curVal : array){
            if(curVal.equals(searchString)){
                count ++;
            }
        }

        return count;
    }

    private static String ReadTxtFile(String FileName) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(FileName));

        ByteArrayOutputStream memStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len = 0;

        // Reads 1024-byte chunks until end of stream and gathers them in memory; read errors
        // propagate as IOException.
        while ((len = bufferedInputStream.read(buffer)) != -1) {
            memStream.write(buffer, 0, len);
        }
        byte[] data = memStream.toByteArray();
        bufferedInputStream.close();
        memStream.close();
        bufferedInputStream.close();
        // Decodes with the platform default charset.
        return new String(data);
    }

}
