/*
 * Stores print jobs through a static ORMLite DAO and drives their start, stop, pause and resume,
 * notifying the AI and timelapse triggers along the way. init must run first, since it creates the
 * DAO that every other method uses. startPrintJob records a new job and creates the triggers in
 * static fields that stopPrintJob, pausePrintJob and resumePrintJob later use, so those three need
 * a started job in the same process. The report methods turn stored jobs into INFO_PRINT_JOB
 * messages sent over the client connection.
 */
package com.lanvodex.printer;

import com.lanvodex.Config;
import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.Information.InfoPrintJob;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageType;
import com.lanvodex.Netty.Message.Setting.AISettings;
import com.lanvodex.device.DeviceService;
import com.lanvodex.exceptions.PrinterBusyException;
import com.lanvodex.monitor.AITrigger;
import com.lanvodex.monitor.TimelapseTrigger;
import com.lanvodex.printer.communications.PrintJobExecutor;
import com.lanvodex.printer.communications.PrintStatus;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PrintJobService {

    private static Logger logger = LogManager.getLogger(PrintJobService.class);
    private static Dao<PrintJob, String> printJobsDao;
    private AISettings aiSettings;
    /**
     * Static, so the triggers made by startPrintJob on one service instance are the ones later
     * calls on any instance act on; starting another job replaces them.
     */
    private static AITrigger aiTrigger;
    private static TimelapseTrigger timelapseTrigger;

    public PrintJobService() {
        this.aiSettings = AISettings.getAiSettings();
    }

    public static void init(ConnectionSource connSrc) throws SQLException {
        // createTableIfNotExists leaves an existing table and its rows in place, so the status
        // reset below acts on jobs from earlier runs.
        printJobsDao = DaoManager.createDao(connSrc, PrintJob.class);
        TableUtils.createTableIfNotExists(connSrc, PrintJob.class);

        /* On startup, stored print jobs still marked printing or paused are set to stopped */
        UpdateBuilder<PrintJob, String> updateBuilderPrintJob = printJobsDao.updateBuilder();
        updateBuilderPrintJob.where().eq(PrintJob.COL_PRINT_STATUS, PrintStatus.printing).or().eq(PrintJob.COL_PRINT_STATUS, PrintStatus.paused);
        updateBuilderPrintJob.updateColumnValue(PrintJob.COL_PRINT_STATUS, PrintStatus.stopped);
        updateBuilderPrintJob.update();
    }

    public PrintJob getPrintJob(String printUUID) throws SQLException {
        QueryBuilder<PrintJob, String> queryBuilder = printJobsDao.queryBuilder();
        // Matches on the primary key, so at most one row comes back; null means no job has that
        // UUID.
        queryBuilder.where().eq(PrintJob.COL_PRINT_UUID, printUUID);
        List<PrintJob> queryRes = queryBuilder.query();

        if (queryRes.isEmpty())
            return null;
        return queryRes.get(0);
    }

    public PrintJob getActivePrintJobFromPrinterUUID(String printerUUID) throws SQLException {
        QueryBuilder<PrintJob, String> queryBuilder = printJobsDao.queryBuilder();
        // Only printing jobs count as active, so a paused job for this printer yields null; if
        // several rows match, the first one returned is used.
        queryBuilder.where().eq(PrintJob.COL_PRINTER_UUID, printerUUID).and().eq(PrintJob.COL_PRINT_STATUS, PrintStatus.printing);
        List<PrintJob> queryRes = queryBuilder.query();

        if (queryRes.isEmpty())
            return null;
        return queryRes.get(0);
    }

    public PrintJob createNewEntry(PrintJob job) throws SQLException {
        // If a row with this print UUID already exists, ORMLite returns that stored row instead of
        // inserting the given job.
        return printJobsDao.createIfNotExists(job);
    }


    public void reportInfoPrintJob(String printUUID) throws SQLException {
        String deviceUUID = new DeviceService().getDevice().getDeviceUUID();
        InfoPrintJob infoPrintJob = getInfoPrintJob(printUUID, deviceUUID);
        if (infoPrintJob == null) {
            logger.warn("Unknown print job requested: " + printUUID);
            return;
        }
        String msg = MessageBuilder.buildTCPMessage(deviceUUID, MessageType.INFO_PRINT_JOB, MessageBuilder.buildInfoPrintJobMessage(infoPrintJob));
        ClientOutboundMessageService.sendProtobufString(msg);
    }

    public void reportAllInfoPrintJob() throws SQLException {
        String deviceUUID = new DeviceService().getDevice().getDeviceUUID();
        List<InfoPrintJob> infos = getAllInfoPrintJob(deviceUUID);
        // Sends one message per stored job of any status; an empty table sends nothing.
        for (InfoPrintJob info : infos) {
            String msg = MessageBuilder.buildTCPMessage(deviceUUID, MessageType.INFO_PRINT_JOB, MessageBuilder.buildInfoPrintJobMessage(info));
            ClientOutboundMessageService.sendProtobufString(msg);
        }

    }

    private InfoPrintJob getInfoPrintJob(String printUUID, String deviceUUID) throws SQLException {
        PrintJob job = getPrintJob(printUUID);
        return job == null ? null : generateInfoPrintJob(job, deviceUUID);
    }

    private List<InfoPrintJob> getAllInfoPrintJob(String deviceUUID) throws SQLException {
        QueryBuilder<PrintJob, String> queryBuilder = printJobsDao.queryBuilder();
        List<PrintJob> jobs = queryBuilder.query();

        List<InfoPrintJob> infos = new ArrayList<>();

        for (PrintJob job : jobs) {
            infos.add(generateInfoPrintJob(job, deviceUUID));
        }

        return infos;
    }

    private InfoPrintJob generateInfoPrintJob(PrintJob job, String deviceUUID) {
        InfoPrintJob infoPrintJob = new InfoPrintJob();
        infoPrintJob.setPrintUUID(job.getPrintUUID());
        infoPrintJob.setDeviceUUID(deviceUUID);
        infoPrintJob.setPrinterUUID(job.getPrinterUUID());
        infoPrintJob.setGcodeFileKey(job.getGcodePath());
        infoPrintJob.setPrintStatus(job.getPrintStatus().name());
        return infoPrintJob;
    }

    public void startPrintJob(String printerUUID, String gcodeFileKey, String printUUID, String gcodeLink) throws IOException, SQLException {
        Printer printer = new PrinterService().getPrinter(printerUUID);

        // Only a printer already in printing state is refused; any other state goes on to start a
        // new job.
        if (printer.getPrinterStatus() == PrinterStatus.printing) {
            throw new PrinterBusyException("Printer is already printing a file");
        }

        // Example: with downloadedGcodePath "/data/gcode/" and key "abc" the path is
        // "/data/gcode/abc.gcode"; the key is appended as given, so the check below decides
        // whether the result stays inside the folder.
        String localGcodePath = Config.downloadedGcodePath+ gcodeFileKey + ".gcode";
        ensureInsideDownloadFolder(localGcodePath);

        PrintJob job = new PrintJob(localGcodePath, printUUID, printer.getPrinterUUID());
        createNewEntry(job);
        // The triggers are created before the executor starts so it can be handed the AI trigger;
        // with AI enabled, code "0" is sent at once and code "1" is set for the trigger's later
        // runs.
        aiTrigger = new AITrigger(job,"0");
        timelapseTrigger = new TimelapseTrigger(job, "61");

        if (AISettings.getAiSettings().getAiEnable()) {
            aiTrigger.sendEvent("0");
            aiTrigger.setEvent("1");
        }

        PrintJobExecutor.startPrintJob(printer, job, gcodeLink, localGcodePath, aiTrigger);
    }

    private static void ensureInsideDownloadFolder(String localGcodePath) throws IOException {
        // A base that does not end in a separator is treated as a file-name prefix, so its parent
        // directory becomes the folder to check against; "/data/gcode/job_" checks against
        // "/data/gcode".
        String base = Config.downloadedGcodePath == null ? "" : Config.downloadedGcodePath;
        Path baseDir = Paths.get(base).toAbsolutePath().normalize();
        if (!base.isEmpty() && !base.endsWith("/") && !base.endsWith(File.separator) && baseDir.getParent() != null) {
            baseDir = baseDir.getParent();
        }
        Path target = Paths.get(localGcodePath).toAbsolutePath().normalize();
        // startsWith compares whole path elements after normalizing: key "../x" gives
        // "/data/x.gcode", outside "/data/gcode", and is refused, and "/data/gcodex/a.gcode" does
        // not count as inside "/data/gcode"; the folder itself is refused too. An empty base is
        // checked against the absolute working directory.
        if (!target.startsWith(baseDir) || target.equals(baseDir)) {
            throw new IOException("Invalid gcode file key");
        }
    }

    public void stopPrintJob(String printerUUID) throws SQLException {
        PrintJobExecutor executor = PrintJobExecutor.getPrintJobExecutor(printerUUID);
        PrintJob job = executor.getPrintJob();

        // With AI enabled, code "5" is queued as a final event before the AI and timelapse
        // triggers are stopped; when AI is disabled this method leaves the timelapse trigger
        // running.
        if (AISettings.getAiSettings().getAiEnable()) {
            aiTrigger.setEvent("5");
            aiTrigger.runTask();
            aiTrigger.stop();
            TimelapseTrigger.stop();
        }
        // The status is set on the executor's in-memory job before the executor is told to stop;
        // this method writes nothing to the database.
        job.setPrintStatus(PrintStatus.stopped);
        executor.tryStopJob();
    }

    public void pausePrintJob(String printerUUID) {
        PrintJobExecutor executor = PrintJobExecutor.getPrintJobExecutor(printerUUID);
        PrintJob job = executor.getPrintJob();

        if (AISettings.getAiSettings().getAiEnable()) {
            aiTrigger.setEvent("2");
            aiTrigger.runTask();
            aiTrigger.stop();
        }
        // A stopped job keeps its status; pausing changes only the in-memory status and asks
        // nothing of the executor beyond the job.
        if (!job.getPrintStatus().equals(PrintStatus.stopped)) {
            job.setPrintStatus(PrintStatus.paused);
        }

    }

    public void resumePrintJob(String printerUUID) throws SQLException {
        PrintJobExecutor executor = PrintJobExecutor.getPrintJobExecutor(printerUUID);
        PrintJob job = executor.getPrintJob();

        // A stopped job is neither resumed nor followed by the AI trigger.
        if (AISettings.getAiSettings().getAiEnable() && !job.getPrintStatus().equals(PrintStatus.stopped)) {
            aiTrigger.sendEvent("3");
            aiTrigger.setEvent("1");
            aiTrigger.start();
        }
        if (!job.getPrintStatus().equals(PrintStatus.stopped)) {
            executor.continueJob();
        }

    }

    public void savePrintJobData(PrintJob job) throws SQLException {
        // Writes status, line count, layer, Z value and positioning mode for the row with this
        // UUID; the gcode path, printer UUID and in-memory-only fields are not written, and a UUID
        // with no row updates nothing.
        UpdateBuilder<PrintJob, String> updateBuilder = printJobsDao.updateBuilder();
        updateBuilder.where().eq(PrintJob.COL_PRINT_UUID, job.getPrintUUID());
        updateBuilder.updateColumnValue(PrintJob.COL_PRINT_STATUS, job.getPrintStatus());
        updateBuilder.updateColumnValue(PrintJob.COL_LINES_PROCESSED, job.getLinesProcessed());
        updateBuilder.updateColumnValue(PrintJob.COL_CURRENT_LAYER, job.getCurrentLayer());
        updateBuilder.updateColumnValue(PrintJob.COL_CURRENT_ZVAL, job.getCurrentZVal());
        updateBuilder.updateColumnValue(PrintJob.COL_ABSOLUTE_POSITION, job.isAbsPos());
        updateBuilder.update();
    }

    public void savePrintJobStatus(PrintJob job) throws SQLException {
        UpdateBuilder<PrintJob, String> updateBuilder = printJobsDao.updateBuilder();
        updateBuilder.where().eq(PrintJob.COL_PRINT_UUID, job.getPrintUUID());
        // Writes only the status column of the matching row; other changed fields stay unsaved.
        updateBuilder.updateColumnValue(PrintJob.COL_PRINT_STATUS, job.getPrintStatus());
        updateBuilder.update();
    }
}
