/*
 * Keeps printer records in an ORMLite table and ties them to serial ports. init must run before
 * any other method, because every query goes through the static DAO it creates; init also marks
 * every row disconnected with port "0" and starts a ReconnectPrinter thread. connectPrinter checks
 * that the port is listed, that no row holds it and that the printer is disconnected. It then
 * opens a SerialConnection at a given or probed baud rate and records the port and the USB kernel
 * reported by udevadm, which findTTY later maps back to the current tty. Status changes are sent
 * out as INFO_PRINTER messages, and deletion only flags and renames a row.
 */
package com.lanvodex.printer;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Constant;
import com.lanvodex.Netty.Message.Information.InfoPrinter;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageType;
import com.lanvodex.device.DeviceService;
import com.lanvodex.exceptions.BaudRateException;
import com.lanvodex.exceptions.ComPortNotFoundException;
import com.lanvodex.exceptions.ComPortOccupiedException;
import com.lanvodex.exceptions.PrintJobNotActiveException;
import com.lanvodex.exceptions.PrinterAlreadyExistsException;
import com.lanvodex.exceptions.PrinterBusyException;
import com.lanvodex.exceptions.PrinterNotFoundException;
import com.lanvodex.monitor.Monitor;
import com.lanvodex.printer.communications.PrintJobExecutor;
import com.lanvodex.processexecutor.ProcessExecutor;
import com.lanvodex.processexecutor.ProcessExecutorListener;
import com.lanvodex.processexecutor.ProcessManagement;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortIOException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PrinterService {

    private static final Logger logger = LogManager.getLogger(PrinterService.class);

    /**
     * Reserved name prefix: setDeleted renames rows to it plus a number, and createNewEntry
     * rejects nicknames starting with it, so a live printer can never share a name with a deleted
     * one.
     */
    private static String DELETED_PRINTER_PREFIX = "Deleted Printer ";
    /**
     * Shared by all instances and handed to ReconnectPrinter; it is null until init runs.
     */
    private static Dao<Printer, String> printerDao;

    /**
     * Baud rates tried in this order when connectPrinter gets a baud string that is not a number,
     * such as "AUTO".
     */
    private int[] candidates = {115200, 250000, 230400, 57600, 38400, 19200, 9600};

    private static Dao<Monitor, String> monitorDao;

    public PrinterService() {

    }

    public static void init(ConnectionSource connSrc) throws SQLException {
        printerDao = DaoManager
                .createDao(connSrc, Printer.class);

        TableUtils.createTableIfNotExists(connSrc, Printer.class);

        UpdateBuilder<Printer, String> updateBuilder = printerDao.updateBuilder();

        // The update has no where clause, so every row is reset. At startup no serial connection
        // is open yet, and a stale connected status or port would make connectPrinter reject the
        // printer or the port as busy.
        updateBuilder.updateColumnValue("printerStatus", PrinterStatus.disconnected).updateColumnValue("comPort", "0");
        updateBuilder.update();

        // Started only after the reset, so the thread's connectPrinter calls find the printers
        // disconnected and their ports free; it then runs alongside whatever the caller does next.
        ReconnectPrinter rp = new ReconnectPrinter(printerDao);

        rp.start();
    }

    private InfoPrinter getInfoPrinter(String printerUUID) throws SQLException {
        // Deleted rows are included so a printer can still be reported right after setDeleted
        // flags it.
        Printer printer = getPrinter(printerUUID, /** includeDeleted */true);
        return generateInfoPrinter(printer);
    }

    public void reportInfoPrinter(String printerUUID) throws SQLException{
        String deviceUUID = new DeviceService().getDevice().getDeviceUUID();
        InfoPrinter infoPrinter = getInfoPrinter(printerUUID);
        String msg = MessageBuilder.buildTCPMessage(deviceUUID, MessageType.INFO_PRINTER, MessageBuilder.buildInfoPrinterMessage(infoPrinter));
        ClientOutboundMessageService.sendProtobufString(msg);
    }

    public void reportInfoPrinter(String printerUUID, String substatus) throws SQLException{
        String deviceUUID = new DeviceService().getDevice().getDeviceUUID();
        InfoPrinter infoPrinter = getInfoPrinter(printerUUID);
        // The caller's substatus replaces the heating substatus computed in generateInfoPrinter.
        infoPrinter.setSubStatus(substatus);
        String msg = MessageBuilder.buildTCPMessage(deviceUUID, MessageType.INFO_PRINTER, MessageBuilder.buildInfoPrinterMessage(infoPrinter));
        ClientOutboundMessageService.sendProtobufString(msg);
    }

    public void reportAllInfoPrinter() throws SQLException{
        String deviceUUID = new DeviceService().getDevice().getDeviceUUID();
        for (InfoPrinter info : getAllInfoPrinter()) {
            String msg = MessageBuilder.buildTCPMessage(deviceUUID, MessageType.INFO_PRINTER, MessageBuilder.buildInfoPrinterMessage(info));
            ClientOutboundMessageService.sendProtobufString(msg);
        }
    }

    /**
     * Only rows not flagged deleted are reported, unlike the single-printer report.
     */
    private List<InfoPrinter> getAllInfoPrinter() throws SQLException{
        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().eq("deleted", false);
        List<Printer> printers = queryBuilder.query();
        List<InfoPrinter> infos = new ArrayList<>();
        for (Printer printer : printers) {
            infos.add(generateInfoPrinter(printer));
        }
        return infos;
    }

    private InfoPrinter generateInfoPrinter(Printer printer) {
        InfoPrinter infoPrinter = new InfoPrinter();
        infoPrinter.setPrinterUUID(printer.getPrinterUUID());
        infoPrinter.setPrinterName(printer.getPrinterNickName());
        infoPrinter.setPrinterModel(printer.getPrinterModelName());
        // The status enum is sent by its constant name, e.g. "connected" or "disconnected".
        infoPrinter.setPrinterStatus(printer.getPrinterStatus().name());
        infoPrinter.setSubStatus(determineSubStatus(printer));
        infoPrinter.setFirmware("");
        return infoPrinter;
    }

    /**
     * The substatus is the heating constant only while a print job executor exists for the printer
     * and reports heating. When the lookup throws PrintJobNotActiveException, the empty string is
     * kept.
     */
    private String determineSubStatus(Printer printer) {
        String subStatus = "";
        try {
            PrintJobExecutor jobExecutor = PrintJobExecutor.getPrintJobExecutor(printer.getPrinterUUID());
            if (jobExecutor.isHeating()) {
                subStatus = Constant.PRINTER_SUBSTATUS_HEATING;
            }
        } catch (PrintJobNotActiveException e) {
            // no print job active, no action taken

        }
        return subStatus;
    }

    /**
     * Checks run in this order: a model name must be present, and the nickname must not use the
     * deleted prefix or match any row, deleted ones included. A non-custom model must also exist
     * in the printer info table. Each failed check throws before anything is written; only then is
     * the row created and reported.
     */
    public void createNewEntry(Printer printer) throws SQLException {
        // if the model is a custom model, it does not need to be in the
        // printerInfo database

        String modelName = printer.getPrinterModelName();

        if (modelName == null || modelName.isEmpty()) {
            throw new PrinterNotFoundException("Printer model name is null or empty");
        }

        if (printer.getPrinterNickName().startsWith(DELETED_PRINTER_PREFIX)) {
            throw new IllegalArgumentException("Printer nickname cannot start with \"" + DELETED_PRINTER_PREFIX + "\"");
        }

        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().eq("printerNickName", printer.getPrinterNickName());
        List<Printer> nicknameRes = queryBuilder.query();
        if (!nicknameRes.isEmpty()) {
            throw new PrinterAlreadyExistsException("Input printer nickname already exists");
        }

        if (!printer.isCustom) {
            // this means we have to check whether the printer name exists
            // under the printerinfo table
            PrinterInfo info = new PrinterInfoService().getPrinterInfo(modelName);

            if (info == null) {
                throw new PrinterNotFoundException("No printer model with the name: " + modelName);
            }
        }

        printerDao.create(printer);
        reportInfoPrinter(printer.getPrinterUUID());
    }

    /**
     * Changes only the status column, on deleted rows as well, and sends no report.
     */
    public void setPrinterStatus(String printerUUID, PrinterStatus status) throws SQLException {
        UpdateBuilder<Printer, String> updateBuilder = printerDao.updateBuilder();
        updateBuilder.where().eq("printerUUID", printerUUID);
        updateBuilder.updateColumnValue("printerStatus", status);
        updateBuilder.update();
    }

    public Printer getPrinter(String printerUUID) throws SQLException {
        return getPrinter(printerUUID, /** includeDeleted */false);
    }

    /**
     * Throws PrinterNotFoundException when nothing matches; otherwise the first matching row is
     * returned.
     */
    private Printer getPrinter(String printerUUID, boolean includeDeleted) throws SQLException {
        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();
        if (includeDeleted) {
            queryBuilder.where().eq("printerUUID", printerUUID);
        } else {
            queryBuilder.where().eq("printerUUID", printerUUID)
                    .and().eq("deleted", false);
        }
        List<Printer> queryRes = queryBuilder.query();
        if (queryRes.isEmpty()) {
            throw new PrinterNotFoundException("No printer found with uuid: " + printerUUID);
        }

        return queryRes.get(0);
    }

    public List<Printer> getAllPrinters() throws SQLException {
        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().eq("deleted", false);
        return queryBuilder.query();
    }

    public void reportActivePrinters() throws SQLException {
        List<Printer> active = getActivePrinters();
        if (active != null && !active.isEmpty()) {
            for (Printer printer : active) {
                reportInfoPrinter(printer.getPrinterUUID());
            }
        }
    }

    /**
     * Any status other than disconnected counts as active. There is no deleted filter, but
     * setDeleted forces deleted rows to disconnected.
     */
    private List<Printer> getActivePrinters() throws SQLException {
        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().not().eq("printerStatus", PrinterStatus.disconnected);
        return queryBuilder.query();
    }

    public List<Printer> getActivePrintersOnComPorts(Collection<String> comPorts) throws SQLException {
        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();
        // Same active test as getActivePrinters, narrowed to printers whose recorded comPort is
        // one of the given names.
        queryBuilder.where().not().eq("printerStatus", PrinterStatus.disconnected)
                .and().in("comPort", comPorts);
        return queryBuilder.query();
    }

    /**
     * Port existence comes from the live jSerialComm list, vacancy from the table, and the busy
     * check from the printer's stored status. All three throw before any serial connection is
     * opened. The table is updated only after a SerialConnection was created, so a failed
     * connection leaves the row unchanged.
     */
    public void connectPrinter(String printerUUID, String comPort, String baudRate) throws SerialPortIOException, SQLException, InterruptedException, BaudRateException {
        // check for port existing
        if (!getAllComPorts().contains(comPort)) {
            throw new ComPortNotFoundException("comPort " + comPort + " was not found");
        }

        // check for port vacancy
        if (!isComPortVacant(comPort)) {
            throw new ComPortOccupiedException("comPort " + comPort + " is occupied");
        }

        // checked for printer vacancy
        Printer printer = getPrinter(printerUUID);
        if (!printer.getPrinterStatus().equals(PrinterStatus.disconnected)) {
            throw new PrinterBusyException("Printer " + printerUUID + " is not disconnected");
        }

        // Use the given baud rate if it is a number, otherwise try each candidate rate
        try{
            // A numeric string such as "250000" is used as is, and a BaudRateException from it
            // propagates without probing. "AUTO", any other text or null makes parseInt throw
            // NumberFormatException, which switches to the candidate list.
            SerialConnection.newSerialConnection(printerUUID, comPort, Integer.parseInt(baudRate));
        }
        catch (NumberFormatException f){
            boolean connected = false;
            int counter = 0;

            // Candidates are tried in array order until one connects: if 115200 and 250000 fail
            // and 230400 works, counter stops at 2. When the last candidate, 9600, fails, counter
            // equals the array length and BaudRateException is thrown.
            while (!connected && counter < candidates.length) {
                try {
                    SerialConnection.newSerialConnection(printerUUID, comPort, candidates[counter]);
                    connected = true;
                    break;
                } catch (BaudRateException b) {
                    logger.error("Error connecting to COMM on " + candidates[counter]);
                    counter++;
                    if (counter == candidates.length){
                        throw new BaudRateException("All baud rates tested, test connection and try again");
                    }
                }
            }
        }

        // Override previous printer kernels
        String kernel = grabKernel(comPort);
        // Any other printer still recorded with this port's USB kernel loses it, so a kernel
        // belongs to at most one printer row; a port with no USB kernel takes none from them.
        if (kernel != null) {
            UpdateBuilder<Printer, String> kernelUpdate = printerDao.updateBuilder();
            kernelUpdate.where().eq("usbKernel", kernel);
            kernelUpdate.updateColumnValue("usbKernel", Printer.NO_KERNEL);
            kernelUpdate.update();
        }

        // update DB
        UpdateBuilder<Printer, String> updateBuilder = printerDao.updateBuilder();
        updateBuilder.where().eq("printerUUID", printerUUID);
        updateBuilder.updateColumnValue("printerStatus", PrinterStatus.connected);
        updateBuilder.updateColumnValue("comPort", comPort);
        // grabKernel returns null when udevadm prints no digit-leading KERNELS entry, and that
        // null is stored too. This leaves usbKernel null and keeps the row out of
        // ReconnectPrinter's non-null query.
        updateBuilder.updateColumnValue("usbKernel", kernel);
        updateBuilder.update();

        // report status of printer change
        new PrinterService().reportInfoPrinter(printerUUID);
    }

    /**
     * Ports whose system names contain "AMA", "TTYS" or "ttyS", and ports whose device is gone, are
     * left out of the list.
     */
    public List<String> getAllComPorts() {
        // Names come from getSystemPortName, the same form stored in the comPort column and
        // appended to /dev/ by grabKernel, e.g. "ttyACM0".
        SerialPort[] ports = SerialPort.getCommPorts();
        List<String> result = new ArrayList<>();
        for (SerialPort port : ports) {
            String portName = port.getSystemPortName();
            if (portName.contains("AMA")) {
                continue;
            } else if (portName.contains("TTYS")) {
                continue;
            } else if (portName.contains("ttyS")) {  // exclude built-in serial hardware ports (and virtual)
                continue;
            } else if (!new File(port.getSystemPortPath()).exists()) {  // an open port stays listed after its device is gone
                continue;
            }
            result.add(port.getSystemPortName());
        }
        return result;
    }

    public List<String> getVacantComPorts() throws SQLException{
        List<String> portList = getAllComPorts();

        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();
        // "0" is the port value for a printer with no port, set by init, disconnectPrinter and
        // setDeleted, so these rows are the ones holding a port.
        queryBuilder.where().not().eq("comPort", "0");
        List<Printer> connectedPrinters = queryBuilder.query();
        for(Printer p : connectedPrinters){
            // List.remove drops the first equal name and ignores a port that is not in the list,
            // such as one whose device has vanished.
            portList.remove(p.getComPort());
        }
        return portList;
    }

    // Check if com port is occupied
    private boolean isComPortVacant(String comPort) throws SQLException {
        // Occupancy is read only from the table: any row recording this port, deleted or not,
        // counts as holding it.
        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().eq("comPort", comPort);
        List<Printer> queryRes = queryBuilder.query();
        return queryRes.isEmpty();
    }

    /**
     * The row is reset before the report so the report already shows disconnected; the serial
     * connection is closed last.
     */
    public void disconnectPrinter(String printerUUID) throws SQLException {
        UpdateBuilder<Printer, String> updateBuilder = printerDao.updateBuilder();
        updateBuilder.where().eq("printerUUID", printerUUID);
        updateBuilder.updateColumnValue("printerStatus", PrinterStatus.disconnected);
        updateBuilder.updateColumnValue("comPort", "0");
        updateBuilder.updateColumnValue("usbKernel", Printer.NO_KERNEL);
        updateBuilder.update();

        // report status of printer change
        reportInfoPrinter(printerUUID);

        // Close the serial connection
        SerialConnection.closeSerialConnection(printerUUID);
    }

    public void setDeleted(String printerUUID) throws SQLException {
        Printer printer = getPrinter(printerUUID);

        // check printer is disconnected
        if (!printer.getPrinterStatus().equals(PrinterStatus.disconnected)) {
            throw new PrinterBusyException("Printer must be disconnected before deletion is permitted");
        }

        // calculate how many deleted printers are in the table
        QueryBuilder<Printer, String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().eq("deleted", true);
        // The new number is the count of rows already deleted plus one: with two deleted printers,
        // this one becomes "Deleted Printer 3".
        long deletedPrinterNum = queryBuilder.countOf() + 1;

        // update DB
        UpdateBuilder<Printer, String> updateBuilder = printerDao.updateBuilder();
        // Besides the flag and the name, the port, kernel and status are reset so the row no
        // longer claims a port.
        updateBuilder.where().eq("printerUUID", printerUUID);
        updateBuilder.updateColumnValue("printerNickName", DELETED_PRINTER_PREFIX + deletedPrinterNum);
        updateBuilder.updateColumnValue("deleted", true);
        updateBuilder.updateColumnValue("printerStatus", PrinterStatus.disconnected);
        updateBuilder.updateColumnValue("comPort", "0");
        updateBuilder.updateColumnValue("usbKernel", Printer.NO_KERNEL);
        updateBuilder.update();

        // report status of printer change
        reportInfoPrinter(printerUUID);
    }

    // Looks up the USB kernel of the given device via udevadm; device passed as e.g. ttyACM0
    public String grabKernel(String usbDevice) {

        String process = "udevadm info -a -n /dev/" + usbDevice;

        logger.debug("Executing: " + process);
        KernelInfoListener listener = new KernelInfoListener();

        ProcessExecutor executor = new ProcessExecutor(process, listener);
        ProcessManagement.startProcess(executor);
        // Blocks until udevadm ends, then returns the listener's kernel, which is null when no
        // output line matched.
        executor.waitTillComplete();

        return listener.getKernel();
    }

    // Used to grab the first KERNELS entry starting with a digit from udevadm output
    private static class KernelInfoListener implements ProcessExecutorListener {
        private String kernel;
        /**
         * Once set, later output lines are ignored, so the first matching KERNELS line wins.
         * udevadm -a lists the device first and then each parent, so this is the nearest
         * digit-leading ancestor.
         */
        private boolean kernelFound = false;
        @Override
        public void processOutputLines(String str) {
            if(!kernelFound){
                // The kernel must start with a digit and runs to the closing quote:
                // KERNELS=="1-1.2" gives 1-1.2, while KERNELS=="ttyACM0" is skipped.
                Pattern pattern = Pattern.compile("KERNELS==\"([0-9][^\"]*)\"");
                Matcher matcher = pattern.matcher(str);

                if(matcher.find()){
                    logger.debug("Found " + matcher.group(1));
                    kernel = matcher.group(1);
                    this.setKernel(kernel);
                    kernelFound = true;
                }
            }
        }

        @Override
        public void processOutputString(String str) {

        }

        @Override
        public void processErrorLines(String str) {

        }

        @Override
        public void processErrorString(String str) {

        }

        @Override
        public void processRunning(AtomicBoolean processStatus) {

        }
        public void setKernel(String str){
            this.kernel = str;
        }

        public String getKernel(){
            return this.kernel;
        }
    }

    // Used to scrape ttyUSB# or ttyACM# from the output of find
    private static class USBInfoListener implements ProcessExecutorListener {
        private String usbTTY;
        private boolean usbFound = false;
        @Override
        public void processOutputLines(String str) {
            logger.debug(str);
            if(!usbFound) {
                // Only the first output line containing a ttyUSB or ttyACM name with digits is
                // used; later lines are logged but not matched.
                Pattern pattern = Pattern.compile("(ttyUSB[0-9]+)|(ttyACM[0-9]+)");
                Matcher matcher = pattern.matcher(str);

                if (matcher.find()) {
                    logger.debug("Found " + matcher.group(0));
                    logger.debug("Found " + matcher.group(1));
                    // Group 1 is the ttyUSB alternative and is null when the ttyACM alternative
                    // matched; in that case the whole match is used. A line ending in
                    // "/tty/ttyACM0" gives "ttyACM0".
                    if( matcher.group(1) != null ) {
                        usbTTY = matcher.group(1);
                    }else{
                        usbTTY = matcher.group(0);
                    }
                    this.setUsb(usbTTY);
                    usbFound = true;
                }
            }
        }
        @Override
        public void processOutputString(String str) {

        }

        @Override
        public void processErrorLines(String str) {

        }

        @Override
        public void processErrorString(String str) {

        }

        @Override
        public void processRunning(AtomicBoolean processStatus) {

        }
        public void setUsb(String str){
            this.usbTTY = str;
        }

        public String getUsb(){
            return this.usbTTY;
        }
    }

    // This gets the active ttyUSB# or ttyACM# for the given device kernel
    public String findTTY(String kernel) {
        // find prints every path under the kernel's sysfs directory whose name begins with tty.
        // The call blocks until find ends, then returns the first ttyUSB or ttyACM name in that
        // output, or null if none appears.
        String process = "find /sys/bus/usb/devices/" + kernel + "/ -name tty*";

        USBInfoListener listener = new USBInfoListener();

        ProcessExecutor executor = new ProcessExecutor(process, listener);
        ProcessManagement.startProcess(executor);
        executor.waitTillComplete();

        return listener.getUsb();
    }


    // This takes a UUID, finds the printer and tries to reconnect to it
    public boolean tryReconnect(String printerUUID) throws SQLException {

        // Looks the printer up by UUID, deleted rows included, and returns false unless exactly
        // one row matches. It resolves the stored kernel to the current tty and connects with baud
        // "AUTO", so candidate probing runs. The caught exceptions become false; unchecked ones
        // thrown by connectPrinter, such as ComPortOccupiedException or PrinterBusyException, are
        // not caught and reach the caller.
        PrinterService ps = new PrinterService();

        try {
            QueryBuilder<Printer, String> querryBuilder = printerDao.queryBuilder();
            querryBuilder.where().eq("printerUUID", printerUUID);
            List<Printer> printers = querryBuilder.query();

            if(printers.size() != 1){
                return false;
            }else {
                Printer printer = printers.get(0);

                String comPort = ps.findTTY(printer.getKernel());
                String baud = "AUTO";

                ps.connectPrinter(printerUUID, comPort, baud);

                return true;
            }
        } catch (BaudRateException e){
            logger.error("Tried reconnecting on all baud rates " + e);
            return false;
        }
        catch (SerialPortIOException | ComPortNotFoundException e){
            logger.error("Could not open COM port " + e);
            return false;
        }
        catch (InterruptedException e){
            return false;
        } catch (SQLException e) {
            return false;
        }
    }
}
