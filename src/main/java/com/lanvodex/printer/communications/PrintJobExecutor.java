/*
 * Runs one printer's G-code job on its own thread. The constructor reports status, registers the
 * executor in activeJobs and starts the thread. run() downloads the file on a first start and
 * pre-scans it to detect the slicer and count layers. It then streams each comment-stripped line
 * to the printer's SerialConnection and waits for each reply. linesProcessed lets a resumed run
 * skip lines already sent, and pause or stop status is checked after every line. stopJob ends
 * recording and timelapse, saves, cools the printer, reports status and unregisters the executor.
 * The instance lock keeps two threads from running the same job.
 */
package com.lanvodex.printer.communications;

import com.lanvodex.Netty.Constant;
import com.lanvodex.Netty.Message.Setting.AISettings;
import com.lanvodex.exceptions.PrintJobNotActiveException;
import com.lanvodex.exceptions.PrinterNotFoundException;
import com.lanvodex.monitor.AITrigger;
import com.lanvodex.monitor.SendEventQueue;
import com.lanvodex.monitor.TimelapseTrigger;
import com.lanvodex.printer.PrintJob;
import com.lanvodex.printer.PrintJobService;
import com.lanvodex.printer.Printer;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.PrinterStatus;
import com.lanvodex.printer.SerialConnection;
import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinAutoHomeHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinSetTempHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinWaitTempHandler;
import com.lanvodex.printer.commands.HeatingElement;
import com.lanvodex.printer.print.PrintingProgress;
import com.lanvodex.printer.temp.PrinterTarget;
import com.lanvodex.util.S3FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PrintJobExecutor implements Runnable {
    private static final Logger logger = LogManager.getLogger(PrintJobExecutor.class);
    /**
     * Held by run() for the whole execution, so tryStopJob acts only while no run thread is
     * active, and a second run thread exits at once.
     */
    private final Lock lock;
    private final PrintJob printJob;
    private final ConsoleBuffer consoleBuffer;
    private PrintingProgress progress;
    private boolean isHeating = false;
    private String gcodeLink;
    private String localGcodePath;
    private PrinterTarget printerTarget = new PrinterTarget();
    private AISettings aiSettings;
    private static AITrigger aiTrigger;
    private static TimelapseTrigger timelapseTrigger;
    private static final Pattern TARGET_TEMP = Pattern.compile("[SR](\\d+)");


    public PrintJobExecutor(PrintJob printJob, String gcodeLink, String localGcodePath) throws FileNotFoundException, SQLException {

        // Read once here; run() uses this snapshot, while stopJob reads the settings again.
        aiSettings = AISettings.getAiSettings();

        this.lock = new ReentrantLock();
        this.printJob = printJob;
        this.consoleBuffer = new ConsoleBuffer();
        this.gcodeLink = gcodeLink;
        this.localGcodePath = localGcodePath;
        PrinterService printerService = new PrinterService();
        printerService.setPrinterStatus(printJob.getPrinterUUID(), PrinterStatus.printing);
        printerService.reportInfoPrinter(printJob.getPrinterUUID(), Constant.PRINTER_SUBSTATUS_HEATING);
        PrintJobService printJobService = new PrintJobService();
        printJobService.reportInfoPrintJob(printJob.getPrintUUID());
        // Starting the thread is the last step, after status reports and registration, so the
        // thread sees a fully built instance and a quick end still finds itself to remove.
        activeJobs.put(printJob.getPrinterUUID(), this);
        // activeJobs is keyed by printer UUID, so a new job for the same printer replaces the
        // earlier entry.
        new Thread(this).start();
    }

    /**
     * Starts a fresh run thread. Because linesProcessed is above zero, that run skips the download
     * and keeps the existing progress object, then resumes after the last sent line.
     */
    public void continueJob() throws SQLException {
        this.printJob.setPrintStatus(PrintStatus.printing);
        PrintJobService printJobService = new PrintJobService();
        printJobService.savePrintJobStatus(printJob);
        printJobService = new PrintJobService();
        printJobService.reportInfoPrintJob(printJob.getPrintUUID());
        new Thread(this).start();
    }

    public void tryStopJob() throws SQLException {
        // If the run thread holds the lock, nothing is stopped here; a running job ends through
        // the status checks in run().
        if (lock.tryLock()) {
            try {
                stopJob();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void run() {
        // Only one thread may execute the job at a time; a competing thread falls through to the
        // error log in the else branch.
        if (lock.tryLock()) {
            Scanner scanner = null;
            try {
                // Only a first start downloads the file and creates progress; a resumed run reuses
                // both.
                if (this.printJob.getLinesProcessed() == 0) {
                    S3FileUtil fileManager = new S3FileUtil();
                    fileManager.downloadFromS3Url(gcodeLink, localGcodePath);
                    this.progress = new PrintingProgress(this.printJob);
                }

                scanner = new Scanner(new File(this.printJob.getGcodeFilePath()));

                // A second scanner over the same file is used for the pre-scan, so the main
                // scanner still starts at the first line.
                Scanner getInfoScanner = new Scanner(new File(this.printJob.getGcodeFilePath()));

                SerialConnection conn = SerialConnection.getSerialConnection(this.printJob.getPrinterUUID());
                int lineNum = 0;

                logger.debug("AI Settings Trigger: "+aiSettings.getAiEnable());

                // AI trigger is started before any line is sent.
                if (aiSettings.getAiEnable()){
                    aiTrigger.sendMessage("1");
                    aiTrigger.start();
                }

                // detect the slicer to know which comment marks a layer change

                final int NULL = 0;
                final int CURA = 1;
                final int SUPER_S = 2;
                int slicer = NULL;

                // Counted anew on every run, resumes included.
                printJob.setTotalLayers(0);
                try {
                    // If both slicer names appear, the last matching line decides. Layer markers
                    // of both styles are counted whatever slicer is found.
                    while (getInfoScanner.hasNextLine()) {
                        String nextLine = getInfoScanner.nextLine();

                        if (nextLine.contains("Cura_SteamEngine")) {
                            slicer = CURA;
                        }
                        if (nextLine.contains("SuperSlicer")) {
                            slicer = SUPER_S;
                        }
                        if (nextLine.contains(";LAYER:") || nextLine.contains(";LAYER_CHANGE")) {
                            printJob.setTotalLayers(printJob.getTotalLayers() + 1);
                        }
                    }
                    logger.debug("printJob.getTotalLayers() = " + printJob.getTotalLayers());
                } catch (NoSuchElementException e) {
                    logger.error("End of line or blank", e);
                } catch (Exception e) {
                    logger.error("Error when detecting slicer", e);
                    e.printStackTrace();
                }
                getInfoScanner.close();

                // Without a recognised slicer, the current layer is never advanced in the main
                // loop.
                final boolean slicerExists = (slicer != NULL);
                printJob.setHasDetectableSlicer(slicerExists);
                logger.debug("slicerExists = " + slicerExists);

                // The markers are comments, so they are matched on each line as read, before its
                // comment is stripped.
                String triggerSnapshot = ";LAYER_CHANGE";

                if (slicer == CURA) {
                    triggerSnapshot = ";LAYER:[0-9]+";
                }


                PrinterService printerService = new PrinterService();
                // Counts M109/M190 lines sent, which block until a temperature is reached.
                int timesHeated = 0;
                boolean notifiedPM = false;
                while (scanner.hasNextLine()) {
                    // After the second waiting heat command, a single report with an empty
                    // substatus replaces the heating substatus sent by the constructor; notifiedPM
                    // stops it from repeating.
                    if (timesHeated == 2 && !notifiedPM) {
                        //the printer has been heated twice, now notify the PM
                        printerService.reportInfoPrinter(printJob.getPrinterUUID(), "");
                        notifiedPM = true;
                    }
                    String rawLine = scanner.nextLine();
                    String line = stripComments(rawLine);
                    lineNum++;

                    //Update layers, past the lines that an earlier run counted
                    if (slicerExists && printJob.getLinesProcessed() < lineNum && rawLine.matches(triggerSnapshot)){
                        printJob.setThisLayer(printJob.getThisLayer() + 1);
                        logger.info("printJob.getCurrentLayer() = "+ printJob.getThisLayer());
                    }

                    // Lines up to linesProcessed were sent by an earlier run; lines that are blank
                    // or comment-only are never sent.
                    if (printJob.getLinesProcessed() >= lineNum || line.isEmpty()) {
                        continue;
                    }
                    // Commands are sent newline-terminated, like the dwell command in
                    // HelloHandler.
                    String gcode = line + "\n";

                    //set target extruder and bed temperatures
                    // Takes the whole number after the first S or R; "M104 S200 T0" gives 200, and a
                    // line with no such value leaves the target as it was.
                    Matcher targetTemp = TARGET_TEMP.matcher(gcode);
                    if ((gcode.contains("M104") || gcode.contains("M109")) && targetTemp.find()) {
                        printerTarget.setHotendTemp(Integer.parseInt(targetTemp.group(1)));
                    }
                    if ((gcode.contains("M140") || gcode.contains("M190")) && targetTemp.find()) {
                        printerTarget.setBedTemp(Integer.parseInt(targetTemp.group(1)));
                    }

                    MarlinDefaultHandler wrapperHandler;
                    // Only M109 and M190 get the wait handler, which receives this executor so it
                    // can update the heating flag through setHeating.
                    if (gcode.contains("M109") || gcode.contains("M190")) {
                        wrapperHandler = new MarlinWaitTempHandler(gcode, this);
                        timesHeated++;
                    } else {
                        wrapperHandler = new MarlinDefaultHandler(gcode);
                    }
                    // Blocks behind any other sender on the connection's fair lock until this
                    // line's reply arrives.
                    conn.waitToSendCommand(wrapperHandler);
                    consoleBuffer.addLine(line);
                    //Set Lines Processed
                    printJob.setLinesProcessed(lineNum);
                    progress.analyzeLine(line);

                    // Status may be changed by other callers; it is checked after each line, so a
                    // pause or stop takes effect after the current line's reply.
                    if (printJob.getPrintStatus() == PrintStatus.paused) {
                        pauseJob();
                        // Returning releases the lock in finally, so continueJob's new thread can
                        // take it.
                        return;
                    } else if (printJob.getPrintStatus() == PrintStatus.stopped) {
                        logger.info("Print job stopped, homing XY axis");
                        conn.waitToSendCommand(new MarlinAutoHomeHandler("X"));
                        conn.waitToSendCommand(new MarlinAutoHomeHandler("Y"));
                        stopJob();
                        return;
                    }
                }

                // Set before stopJob so that tryStopRecording and tryStopTimelapse take their
                // finished branches.
                this.printJob.setPrintStatus(PrintStatus.finished);
                if (aiSettings.getAiEnable()){
                    aiTrigger.sendMessage("4");
                    aiTrigger.stop();
                    timelapseTrigger.stop();
                }

                stopJob();
                return;
            } catch (Throwable e) {
                logger.error("", e);
                //AI Model stop execution
                try {
                    //Send stop signal to AI Model
                    aiTrigger.sendMessage("45");
                    aiTrigger.sendMessage("65");

                    this.printJob.setPrintStatus(PrintStatus.stopped);
                    stopJob();
                } catch (Throwable f) {

                    aiTrigger.sendMessage("45");
                    aiTrigger.sendMessage("65");
                    logger.error("", f);
                }
            } finally {
                // Closes the main scanner and always releases the lock, whether the job finished,
                // paused, stopped or failed.
                if (scanner != null) {
                    scanner.close();
                }
                lock.unlock();
                logger.debug("Print job " + printJob.getPrintUUID() + " - Execution thread has released lock");
            }
        } else {
            logger.error("Print job " + printJob.getPrintUUID() + " - Already running!");
        }
    }

    /**
     * Recording and timelapse are ended first, while printJob's status still tells stopped from
     * finished. The job leaves activeJobs before the cooling commands are sent.
     */
    private void stopJob() throws SQLException {

        tryStopRecording();

        tryStopTimelapse();

        if (AISettings.getAiSettings().getAiEnable()) {
            aiTrigger.stop();
        }

        SendEventQueue.stop();
        removePrintJob(printJob.getPrinterUUID());
        PrinterService printerService = new PrinterService();
        PrintJobService printJobService = new PrintJobService();
        printJobService.savePrintJobData(printJob);//update cloud with job status
        try {
            SerialConnection conn = SerialConnection.getSerialConnection(printJob.getPrinterUUID());
            //todo: this should be overridden with an "atomic" command that takes precedence over
            //currently pending commands. For example the user moves an axis with the control panel
            //and then cancels the print - these should be sent right away.
            try {
                // The bed and the E1 heater are both set to 0; a failure here is logged and does
                // not stop the status updates.
                conn.waitToSendCommand(new MarlinSetTempHandler(HeatingElement.B, 0));
                conn.waitToSendCommand(new MarlinSetTempHandler(HeatingElement.E1, 0));
            } catch (Exception e) {
                logger.error("Error cooling down printer " + printJob.getPrinterUUID() + " when the print job " + printJob.getPrintUUID() + " has stopped/finished: ", e);
            }
            // A printer with no open connection is marked disconnected instead, with no cooling
            // attempted.
            printerService.setPrinterStatus(printJob.getPrinterUUID(), PrinterStatus.connected);
        } catch (PrinterNotFoundException e) {
            //if the print is stopped by PM but printer was disconnected then there is no need to
            //throw any exceptions. The printer is effectively stopped with no need to cool down.
            printerService.setPrinterStatus(printJob.getPrinterUUID(), PrinterStatus.disconnected);
        }

        printerService.reportInfoPrinter(printJob.getPrinterUUID());
        printJobService.reportInfoPrintJob(printJob.getPrintUUID());//last info update from printer for cloud to represent job is ready for pickup
    }

    /**
     * Only saves and reports the job; the caller returns right after, which releases the lock.
     */
    private void pauseJob() throws SQLException {
        PrintJobService printJobService = new PrintJobService();
        printJobService.savePrintJobData(printJob);//update cloud with job status
        printJobService.reportInfoPrintJob(printJob.getPrintUUID());
    }

    /**
     * Keeps the text before the first semicolon, trimmed: "G1 X10 ; move" gives "G1 X10", and
     * ";LAYER:3" gives "", which run() skips.
     */
    public String stripComments(String line) {
        return line.split(";")[0].trim();
    }

    public PrintJob getPrintJob() {
        return printJob;
    }

    public PrintingProgress getPrintProgress() {
        return progress;
    }

    public ConsoleBuffer getConsoleBuffer() {
        return consoleBuffer;
    }

    public boolean isHeating() {
        return isHeating;
    }

    public void setHeating(boolean heating) {
        isHeating = heating;
    }

    private static final Map<String, PrintJobExecutor> activeJobs = new ConcurrentHashMap<>();//data from printers will come in on different threads and we need to be able to retrieve individual printjobs

    /**
     * aiTrigger is static and set before the constructor starts the thread that reads it; every
     * executor uses the value from the most recent call.
     */
    public static void startPrintJob(Printer printer, PrintJob printJob, String gcodeLink, String localGcodePath, AITrigger aitrigger) throws FileNotFoundException, SQLException {
        aiTrigger = aitrigger;
        new PrintJobExecutor(printJob, gcodeLink, localGcodePath);
    }

    /**
     * Throws PrintJobNotActiveException instead of returning null when the printer has no active
     * job.
     */
    public static PrintJobExecutor getPrintJobExecutor(String printerUUID) {
        PrintJobExecutor executor = activeJobs.get(printerUUID);
        if (executor == null) {
            throw new PrintJobNotActiveException("No active print job for printer with UUID: " + printerUUID);
        }
        return executor;
    }

    /**
     * Returns a copy, so callers can iterate while jobs are added or removed.
     */
    public static List<PrintJobExecutor> getAllExecutors() {
        return new ArrayList<>(activeJobs.values());
    }

    private static void removePrintJob(String printerUUID) {
        activeJobs.remove(printerUUID);
    }

    /**
     * Sends a message only if recording has started. The user id is copied from AITrigger.aiUserId
     * first, and any status other than stopped or finished, such as paused, sends nothing.
     */
    public void tryStopRecording() throws SQLException {
        boolean stopped = (printJob.getPrintStatus() == PrintStatus.stopped);
        boolean finished = (printJob.getPrintStatus() == PrintStatus.finished);
        boolean startedRecording = timelapseTrigger.startedRecording;

        if (startedRecording) {
            aiTrigger.setUserId(AITrigger.aiUserId);
            logger.debug("Tried to stop recording userId is " + aiTrigger.getUserId());

            if (stopped) {
                aiTrigger.sendMessage("45");//interrupt the recording
            } else if (finished) {
                aiTrigger.sendMessage("44");
            }
        }
    }

    public void tryStopTimelapse() throws SQLException {
        //if a timelapse is running, send 65 when stopped or 64 when finished, then stop it
        boolean timelapseStarted = (timelapseTrigger.intervalBased || timelapseTrigger.layerBased);
        boolean stopped = (printJob.getPrintStatus() == PrintStatus.stopped);
        boolean finished = (printJob.getPrintStatus() == PrintStatus.finished);

        if (timelapseStarted) {
            // As with recording, the trigger gets the current AI user id before any message is
            // sent.
            aiTrigger.setUserId(AITrigger.aiUserId);
            logger.debug("Tried to stop timelapse userId is "+aiTrigger.getUserId());

            if (stopped) {
                aiTrigger.sendMessage("65");
            }
            else if (finished) {
                aiTrigger.sendMessage("64");
            }
            // Called whenever a timelapse was started, even if the status is neither stopped nor
            // finished and no message went out.
            timelapseTrigger.tryStopTimelapse();
        }
    }

}
