/*
 * Keeps one serial link per printer and sends G-code commands over it one at a time, waiting for
 * each reply before the next. Construction opens the port, attaches a listener and tests the link
 * with a short dwell command; if the test fails, the port is closed and construction aborts.
 * Sending holds a fair lock while it writes, waits on the handler and may add a temperature query.
 * The handler is published in a volatile field that the listener thread reads. The listener splits
 * incoming bytes into lines, passes each line to the temperature tracker and the current handler,
 * and forwards echo lines as control-device messages.
 */
package com.lanvodex.printer;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.ControlCommand.ControlDevice;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageType;
import com.lanvodex.device.DeviceService;
import com.lanvodex.exceptions.BaudRateException;
import com.lanvodex.exceptions.PrinterNotFoundException;
import com.lanvodex.printer.commandHandlers.SerialCommandHandler;
import com.lanvodex.printer.commandHandlers.specific.HelloHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinGetTempHandler;
import com.lanvodex.printer.temp.TemperatureTracker;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortIOException;
import com.google.gson.Gson;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SerialConnection {
    private static final Logger logger = LogManager.getLogger(SerialConnection.class);
    private SerialPort serialPort;
    /**
     * Written by senders under writerLock and read by the listener on the serial library's event
     * thread, hence volatile. It is never reset after a send, so lines that arrive later still go
     * to the last handler.
     */
    private volatile SerialCommandHandler currCommandHandler;
    private TemperatureTracker temperatureTracker;
    /**
     * One instance is reused for every forwarded line: only its response text changes per line,
     * while both UUIDs are set once in the constructor.
     */
    private ControlDevice controlDevice = new ControlDevice();
    /**
     * Fair, so senders blocked in lock() get it in arrival order; tryLock() in the unfair path
     * ignores that queue and succeeds whenever the lock happens to be free.
     */
    private final Lock writerLock = new ReentrantLock(true);

    /**
     * The listener is attached before the port opens so that the test command's reply is heard.
     * The UUIDs are set only after the test passes, and any failure propagates, so no instance is
     * built for a dead link.
     */
    private SerialConnection(String comPort, int baudRate, String printerUUID) throws SerialPortIOException, InterruptedException, BaudRateException {
        this.temperatureTracker = new TemperatureTracker();
        serialPort = SerialPort.getCommPort(comPort);
        serialPort.setBaudRate(baudRate);
        serialPort.addDataListener(new SerialPortListener());
        attemptConnection();
        this.controlDevice.setDeviceUUID(new DeviceService().getDeviceUUID());
        this.controlDevice.setPrinterUUID(printerUUID);
    }

    /**
     * Must run before any other send, since sending refuses a closed port; the 5 second pause
     * comes before the test command is written.
     */
    private void attemptConnection() throws SerialPortIOException, InterruptedException, BaudRateException {
        if (!serialPort.openPort()) {
            throw new SerialPortIOException("Could not open serial port " + serialPort.getSystemPortName());
        } else {
            //Wait 5 seconds before testing the connection
            Thread.sleep(5000);
            //Send a short dwell command and treat a timely response as a working connection
            boolean connected = waitToSendCommand(new HelloHandler(2500));
            // waitToSendCommand turns any failure, including the handler's 2500 ms timeout, into
            // false, so a silent or misconfigured link ends here with the port closed.
            if (!connected) {
                closeConnection();
                throw new BaudRateException("Test command failed, check baud rate is correct");
            }
        }
    }

    public TemperatureTracker getTemperatureTracker() {
        return temperatureTracker;
    }

    /**
     * Blocks until the writer lock is free, so the command is always attempted; returns false only
     * if sending or waiting fails.
     */
    public boolean waitToSendCommand(SerialCommandHandler commandHandler) throws SerialPortIOException {
        return sendCommandAndLoadResponse(commandHandler, false);
    }

    /**
     * Returns false at once without sending anything if another command holds the lock.
     */
    public boolean tryToSendCommand(SerialCommandHandler commandHandler) throws SerialPortIOException {
        return sendCommandAndLoadResponse(commandHandler, true);
    }

    /**
     * Holds the lock across the write, the wait for the reply and the optional temperature query,
     * so no other command can interleave with them.
     */
    private boolean sendCommandAndLoadResponse(SerialCommandHandler commandHandler, boolean unfair) throws SerialPortIOException {
        if (!serialPort.isOpen()) {
            throw new SerialPortIOException("Cannot send " + commandHandler.getCommandString() + " to serial port " + serialPort.getSystemPortName() + " - Port is not open");
        }
        byte[] commandBytes;
        if (unfair) {
            if (!writerLock.tryLock()) {
                return false;//if we don't get the lock right away, don't send the command
            }
        } else {
            writerLock.lock();
        }
        try {
            // Set before writing so that the listener routes the reply lines to this handler.
            currCommandHandler = commandHandler;
            logger.trace("Comport " + serialPort.getSystemPortName() + " sending : " + currCommandHandler.getCommandString());
            commandBytes = currCommandHandler.getCommandString().getBytes();
            serialPort.writeBytes(commandBytes, commandBytes.length);//blocks until data is actually written to the comport
            commandHandler.waitForResponse();
            // toSeconds truncates. A last update 5.9 s ago gives 5 and sends no query; 6.2 s gives
            // 6, and a temperature query is sent while the lock is still held.
            long timeSinceTempUpdate = Duration.between(temperatureTracker.getLastUpdate(), Instant.now()).toSeconds();
            if (timeSinceTempUpdate > 5) {
                currCommandHandler = new MarlinGetTempHandler();
                logger.trace("Comport " + serialPort.getSystemPortName() + " sending : " + currCommandHandler.getCommandString());
                commandBytes = currCommandHandler.getCommandString().getBytes();
                serialPort.writeBytes(commandBytes, commandBytes.length);//blocks until data is actually written to the comport
                currCommandHandler.waitForResponse();
            }
            return true;
        } catch (Throwable e) {
            logger.error("Error sending command to comport: " + serialPort.getSystemPortName(), e);
            //todo: perhaps set some global serial error flag?
            return false;
        } finally {
            writerLock.unlock();
        }
    }

    private void closeConnection() {
        logger.info("Closing connection to: " + serialPort.getSystemPortName());
        serialPort.closePort();
    }

    private class SerialPortListener implements SerialPortDataListener {

        /**
         * The platform's line separator, for example "\n" on Linux; replies are split only on that
         * exact sequence.
         */
        private final String delimeter = System.getProperty("line.separator");
        /**
         * Holds a partial line from one data event until its delimiter arrives in a later event.
         */
        private String outputBuffer = "";

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            try {
                // Data that arrives before any command has been sent is discarded rather than
                // buffered.
                if (currCommandHandler != null) {
                    String output = new String(event.getReceivedData());//can give odd or incomplete characters, especially for high throughput
                    outputBuffer += output;
                    // Example with "\n": a buffer of "ok\nT:2" yields the line "ok", and "T:2"
                    // stays in the buffer for the next event.
                    while (outputBuffer.contains(delimeter)) {//process only if we have found at least one delimiter, keep extra data in outputBuffer for future events
                        int delimiterInd = outputBuffer.indexOf(delimeter);
                        String responseLine = outputBuffer.substring(0, delimiterInd);//don't include the delimiter
                        String remaining;
                        if (delimiterInd + delimeter.length() < outputBuffer.length()) {
                            remaining = outputBuffer.substring(delimiterInd + delimeter.length());
                        } else {
                            remaining = "";
                        }
                        // Each complete line reaches the tracker before the handler, so
                        // temperatures are recorded even for replies the handler ignores.
                        temperatureTracker.parseResponse(responseLine);
                        currCommandHandler.loadResponseAndNotify(responseLine);
                        logger.debug("Response from comPort " + serialPort.getSystemPortName() + ": " + responseLine);
                        
                        //forward only echo lines, skipping "ok", "busy" and "processing" responses
                        if (!responseLine.equalsIgnoreCase("ok") && 
                            !responseLine.toLowerCase().contains("busy") &&
                            !responseLine.toLowerCase().contains("processing") &&
                            responseLine.toLowerCase().contains("echo")
                            ) {
                            logger.debug("Sending serial output to PM: " + responseLine);
                            controlDevice.setResponse(responseLine);
                            // A failure in building or sending a message is logged for that line
                            // only, so the remaining lines in the buffer are still processed.
                            try {
                                logger.debug(new Gson().toJson(controlDevice));
                                String msg = MessageBuilder.buildControlDevice(controlDevice);
                                logger.debug("Sending message to PM: " + msg);
                                String TCPMsg = MessageBuilder.buildTCPMessage(controlDevice.getDeviceUUID(), MessageType.CONTROL_DEVICE, msg);
                                ClientOutboundMessageService.sendProtobufString(TCPMsg);
                            } catch (Exception e) {
                                logger.error("Error sending serial output to PM: " + responseLine, e);
                            }
                        }

                        // Keep the unprocessed rest as the outputBuffer for the next loop
                        outputBuffer = remaining;
                    }
                } else {
                    //get rid of anything sent while we have no current command handler
                    outputBuffer = "";
                }
            } catch (Throwable e) {
                // Catching here keeps errors inside the listener; the buffer keeps whatever it
                // held when the error occurred.
                logger.error("Error reading from comPort: " + serialPort.getSystemPortName() + " - ", e);
            }
        }
    }

    /**
     * Concurrent because connections are opened, looked up and closed from different threads.
     */
    private static final Map<String, SerialConnection> serialConnectionMap = new ConcurrentHashMap<>();

    /**
     * The entry is added only if the constructor succeeds; put replaces any earlier entry stored
     * under the same UUID.
     */
    public static void newSerialConnection(String printerUUID, String comPort, int baudRate) throws SerialPortIOException, InterruptedException, BaudRateException {
        serialConnectionMap.put(printerUUID, new SerialConnection(comPort, baudRate, printerUUID));
    }

    /**
     * Throws instead of returning null, so callers can treat a missing printer as an exception.
     */
    public static SerialConnection getSerialConnection(String printerUUID) {
        SerialConnection conn = serialConnectionMap.get(printerUUID);
        if (conn == null) {
            throw new PrinterNotFoundException("No connected printer with uuid: " + printerUUID);
        }
        return conn;
    }

    public static List<String> getConnectedPrinterUUIDs() {
        return new ArrayList<>(serialConnectionMap.keySet());
    }

    /**
     * An unknown UUID throws from getSerialConnection before anything changes. The entry is
     * removed before the port closes, so new lookups stop finding it first.
     */
    public static void closeSerialConnection(String printerUUID) {
        SerialConnection conn = getSerialConnection(printerUUID);
        serialConnectionMap.remove(printerUUID);
        conn.closeConnection();
    }
}
