/*
 * Dispatches each inbound server message to a handler chosen by its message type. Most handlers
 * answer by reporting data or by driving printers, print jobs, the camera or the device.
 * processMessage parses the raw text into a TcpMessage, looks up the Consumer that the constructor
 * registered for its type in the inner MessageInterpretor map, and runs it. Handlers either call
 * report methods on services or build a reply and pass it to
 * ClientOutboundMessageService.sendProtobufString. Most handlers trap and log their own failures
 * with the message UUID, and processMessage catches anything that still escapes, so processMessage
 * itself never throws.
 */
package com.lanvodex.Netty.Client;

import com.lanvodex.Netty.Constant;
import com.lanvodex.Netty.Message.ControlCommand.ControlCamera;
import com.lanvodex.Netty.Message.ControlCommand.ControlDevice;
import com.lanvodex.Netty.Message.ControlCommand.ControlPrintJob;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.MessageType;
import com.lanvodex.Netty.Message.Setting.AISettings;
import com.lanvodex.Netty.Message.Status.StatusTemperature;
import com.lanvodex.Netty.Message.Status.Temperature.TemperatureElement;
import com.lanvodex.Netty.Message.TcpMessage;
import com.lanvodex.device.DeviceService;
import com.lanvodex.monitor.AISettingsService;
import com.lanvodex.monitor.AITrigger;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.monitor.TimelapseTrigger;
import com.lanvodex.printer.PrintJobService;
import com.lanvodex.printer.Printer;
import com.lanvodex.printer.PrinterManagerParams;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.SerialConnection;
import com.lanvodex.printer.commandHandlers.specific.MarlinCurrentPositionHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinGetTempHandler;
import com.lanvodex.printer.commands.HeatingElement;
import com.lanvodex.printer.communications.ConsoleBuffer;
import com.lanvodex.printer.communications.PrintJobExecutor;
import com.lanvodex.printer.temp.TemperatureTask;
import com.fazecast.jSerialComm.SerialPortIOException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ClientInboundMessageService {
    private static Logger logger = LogManager.getLogger(ClientInboundMessageService.class);

    /**
     * Type-to-handler table, filled in the constructor and only read afterwards; each instance has
     * its own table.
     */
    private MessageInterpretor messageInterpretor;

    /**
     * Registers one handler per supported message type. Registering the same type twice keeps only
     * the later handler, because the map's put replaces the entry.
     */
    public ClientInboundMessageService() {
        messageInterpretor = new MessageInterpretor();

        messageInterpretor.addExecutor(MessageType.QUERY_INFO_DEVICE, this::sendInfoDevice);
        messageInterpretor.addExecutor(MessageType.QUERY_INFO_PRINTER, this::sendInfoPrinter);
        messageInterpretor.addExecutor(MessageType.QUERY_INFO_PRINT_JOB, this::sendInfoPrintJob);
        messageInterpretor.addExecutor(MessageType.QUERY_INFO_CAMERA, this::sendInfoCamera);
        messageInterpretor.addExecutor(MessageType.QUERY_STATUS_TEMPERATURE, this::sendTemperatureSnapshot);
        messageInterpretor.addExecutor(MessageType.QUERY_STATUS_PRINT_PROGRESS, this::sendPrintProgress);
        messageInterpretor.addExecutor(MessageType.QUERY_STATUS_CONSOLE, this::sendConsoleData);
        messageInterpretor.addExecutor(MessageType.CONTROL_PRINT_JOB, this::controlPrintJob);
        messageInterpretor.addExecutor(MessageType.SET_AI_SETTINGS, this::setAISettings);
        messageInterpretor.addExecutor(MessageType.CONTROL_CAMERA, this::controlCamera);
        messageInterpretor.addExecutor(MessageType.CONTROL_DEVICE, this::controlDevice);
        messageInterpretor.addExecutor(MessageType.DETECT_PRINTER, this::detectPrinter);
    }

    /**
     * A null parse result is silently dropped. A null or unregistered message type makes
     * getExecutor throw NoSuchElementException. That exception, like any error escaping a handler,
     * is caught here and logged with the full raw message instead of being rethrown.
     */
    public void processMessage(String message) {
        try {
            TcpMessage tcpmessage = MessageParser.parseMessage(message);
            if (tcpmessage != null) {
                logger.debug("Inbound message UUID: " + tcpmessage.getMessageUUID() + ", Type: " + tcpmessage.getMessageType());
                messageInterpretor.getExecutor(tcpmessage.getMessageType()).accept(tcpmessage);
            }
        } catch (Throwable e) {
            logger.error("Error processing TCP message: " + message + " - ", e);
        }
    }


    /*
        Auto-add a printer when a serial port is found
    */
    public void detectPrinter(TcpMessage tcpMessage) {
        logger.info("DETECT_PRINTER | detectPrinter called");

        DeviceService deviceService = new DeviceService();

        // The port list is serialized to JSON text and then scraped as a string rather than read
        // as a list, so only the first quoted value matters; a failure in this lookup happens
        // before the try below and propagates to processMessage.
        String comports = new Gson().toJson(new PrinterService().getAllComPorts());

        logger.info("DETECT_PRINTER | comports = " + comports);

        // Worked example: if the ports serialize as ["/dev/ttyUSB0","COM3"], cutting after the
        // first quote leaves /dev/ttyUSB0","COM3"] and taking up to the next quote gives
        // /dev/ttyUSB0. For an empty list "[]", indexOf returns -1, substring(0) keeps "[]", no
        // quote remains, and comPort becomes empty.
        comports = comports.substring(comports.indexOf("\"") + 1);
        String comPort = comports.contains("\"") ? comports.substring(0, comports.indexOf("\"")) : "";

        logger.info("DETECT_PRINTER | comPort = " + comPort);

        // The tty test is case-sensitive. An empty comPort fails all three tests, so no printer is
        // created and no registration request is made.
        boolean containsPort = comPort.contains("tty") || comPort.contains("ama") || comPort.contains("AMA");

        logger.info("DETECT_PRINTER | comports.contains(\"tty\") = " + containsPort);

        try {
            if (containsPort) {
                // The printer is saved locally before its UUID is sent; if createNewEntry throws,
                // the outer catch logs it and no registration request is sent.
                final Printer printer = new Printer(
                        UUID.randomUUID().toString(),
                        "Creality Ender-3",
                    "yes"
                );

                // This will be the id
                final String printerUUID = printer.getPrinterUUID();
                new PrinterService().createNewEntry(printer);

                logger.info("DETECT_PRINTER | printer.getPrinterUUID() = " + printerUUID);

                // The device UUID, the new printer UUID and the detected port fill the three %s
                // placeholders in that order.
                String ENDPOINT = "https://print-api.example:8444/v2/device/addDetectPrinter?deviceUUID=%s&printerUUID=%s&comPort=%s";

                ENDPOINT = String.format(
                    ENDPOINT,
                    deviceService.getDevice().getDeviceUUID(),
                    printerUUID,
                    comPort
                );

                // A failed registration request is only logged; the local printer entry created
                // above is kept.
                try {
                    HttpResponse response = Request.Post(ENDPOINT)
                        .execute()
                        .returnResponse();

                    logger.info("DETECT_PRINTER | " + response);
                } catch (Exception e) {
                    logger.error("DETECT_PRINTER | Could not register the printer", e);
                }

            }
        } catch (Throwable e)
        {
            // Failures from saving the printer or reading the device UUID end up here and are
            // logged with an empty message.
            logger.error("", e);
        }
    }

    /**
     * The message content selects the report: DEVICE, PRINTER_LIST or PRINT_JOB_LIST, matched
     * exactly and case-sensitively. Other values are only logged, and null content raises a
     * NullPointerException that the catch below logs.
     */
    private void sendInfoDevice(TcpMessage tcpMessage) {
        try {
            String queryFor = tcpMessage.getMessageContent();
            if (queryFor.equals("DEVICE")) {
                new DeviceService().reportInfoDevice();
            } else if (queryFor.equals("PRINTER_LIST")) {
                sendAllInfoPrinter(tcpMessage);
            } else if (queryFor.equals("PRINT_JOB_LIST")) {
                sendAllInfoPrintJob(tcpMessage);
            } else {
                logger.warn("Unknown detail requested: " + queryFor);
            }
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    private void sendInfoPrinter(TcpMessage tcpMessage) {
        try {
            new PrinterService().reportInfoPrinter(tcpMessage.getMessageContent());
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * Reached through the PRINTER_LIST query of sendInfoDevice rather than through a message type
     * of its own. Its own catch logs any failure, so the caller's catch never sees it.
     */
    private void sendAllInfoPrinter(TcpMessage tcpMessage) {
        try {
            new PrinterService().reportAllInfoPrinter();
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    private void sendInfoPrintJob(TcpMessage tcpMessage) {
        try {
            new PrintJobService().reportInfoPrintJob(tcpMessage.getMessageContent());
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * Reached through the PRINT_JOB_LIST query of sendInfoDevice; like sendAllInfoPrinter, it logs
     * its own failures.
     */
    private void sendAllInfoPrintJob(TcpMessage tcpMessage) {
        try {
            new PrintJobService().reportAllInfoPrintJob();
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * The camera service is restarted before the device list is reported; if the restart throws,
     * no report is sent.
     */
    private void sendInfoCamera(TcpMessage tcpMessage) {
        try {
            CameraService.restartService();
            CameraService.reportVideoDevices();
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * The content is treated as the printer UUID. The snapshot is wrapped in a STATUS_TEMPERATURE
     * message stamped with this device's UUID and sent out; it is dropped if no channel is open.
     */
    private void sendTemperatureSnapshot(TcpMessage tcpMessage) {
        try {
            String deviceUUID = new DeviceService().getDevice().getDeviceUUID();
            String printerUUID = tcpMessage.getMessageContent();
            StatusTemperature statTemp = TemperatureTask.generateStatusTemperature(printerUUID);
            String msg = MessageBuilder.buildTCPMessage(deviceUUID, MessageType.STATUS_TEMPERATURE,
                    MessageBuilder.buildStatusTemperature(statTemp));
            ClientOutboundMessageService.sendProtobufString(msg);
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    private void sendPrintProgress(TcpMessage tcpMessage) {
        try {
            // The executor is looked up by the printer UUID in the content, and any failure along
            // the call chain is caught and logged.
            PrintJobExecutor.getPrintJobExecutor(tcpMessage.getMessageContent()).getPrintProgress().reportPrintingProgress();
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    private void sendConsoleData(TcpMessage tcpMessage) {
        try {
            String printerUUID = tcpMessage.getMessageContent();
            // The content names both the executor to read from and the printer the console data is
            // reported for.
            ConsoleBuffer buffer = PrintJobExecutor.getPrintJobExecutor(printerUUID).getConsoleBuffer();
            buffer.reportConsoleData(printerUUID);
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    private void controlPrintJob(TcpMessage tcpMessage) {
        try {
            // Only START uses the file key, print UUID and G-code link; the other actions need
            // only the printer UUID. An unknown action throws and is caught below, so no job state
            // changes.
            ControlPrintJob ctrlMsg = MessageParser.parseControlPrintJobMessage(tcpMessage.getMessageContent());
            String action = ctrlMsg.getAction();
            PrintJobService printJobService = new PrintJobService();
            logger.info("CONTROL_PRINT_JOB action is: " + action);
            if (action.equals(Constant.CONTROL_PRINT_JOB_START)) {
                printJobService.startPrintJob(ctrlMsg.getPrinterUUID(), ctrlMsg.getGcodeFileKey(), ctrlMsg.getPrintUUID(), ctrlMsg.getGcodeLink());
            } else if (action.equals(Constant.CONTROL_PRINT_JOB_STOP)) {
                printJobService.stopPrintJob(ctrlMsg.getPrinterUUID());
            } else if (action.equals(Constant.CONTROL_PRINT_JOB_PAUSE)) {
                printJobService.pausePrintJob(ctrlMsg.getPrinterUUID());
            } else if (action.equals(Constant.CONTROL_PRINT_JOB_UNPAUSE)) {
                printJobService.resumePrintJob(ctrlMsg.getPrinterUUID());
            } else {
                throw new IllegalArgumentException("Unknown ControlPrintJob action: " + action);
            }
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    public void setAISettings(TcpMessage tcpMessage) {
        // Unlike the other handlers, this one has no catch, so a parse or update failure
        // propagates to processMessage, which logs it with the raw message.
        AISettings aiSetting = MessageParser.parseAISettingsMessage(tcpMessage.getMessageContent());
        AISettingsService aiSettingsService = new AISettingsService();
        aiSettingsService.update(aiSetting);
    }
    public void controlCamera(TcpMessage tcpMessage) {
        try {
            // The catch below takes Exception, not Throwable, so Errors go up to processMessage. A
            // null trigger makes the equals call below throw before any action runs.
            ControlCamera controlCamera = MessageParser.parseControlCameraMessage(tcpMessage.getMessageContent());
            String action = controlCamera.getAction();
            String triggerType = controlCamera.getTrigger();
            logger.info("CONTROL_CAMERA action is: " + action + " trigger is: " + triggerType);

            String userId = controlCamera.getUserId();
            // layerBased is computed for every action but read only in the START_TIMELAPSE branch.
            boolean layerBased = triggerType.equals(Constant.CONTROL_CAMERA_LAYER_BASED);

            // Fresh trigger objects are created for each message. aiUserId is read through both an
            // instance and the class, so it is a static field shared by every AITrigger.
            TimelapseTrigger timelapseTrigger = new TimelapseTrigger();
            timelapseTrigger.userId = userId;
            AITrigger aiTrigger = new AITrigger();
            aiTrigger.setUserId(userId);
            logger.debug("UserId is " + userId + " and aiTrigger userId is " + aiTrigger.aiUserId);
            logger.debug("userId set for aiTrigger (userID should no longer be null)");
            logger.debug("userId set manually for timelapseTrigger (userID should no longer be null)");

            if (action.equals(Constant.CONTROL_CAMERA_START_TIMELAPSE)) {
                logger.debug("CONTROL_CAMERA_START_TIMELAPSE received from API");
                // A layer-based start only sets the flag and sends the code; unlike the interval
                // path, it neither sets an event nor calls start on the trigger.
                if (layerBased){
                    logger.debug("not interval based");
                    timelapseTrigger.layerBased = true;
                    aiTrigger.sendMessage("60");
                } else {
                    logger.debug("interval based");
                    timelapseTrigger.setIntervalBased(true);
                    aiTrigger.sendMessage("60");
                    timelapseTrigger.setEvent("61");
                    timelapseTrigger.start();
                }
            } else if (action.equals(Constant.CONTROL_CAMERA_STOP_TIMELAPSE)) {
                logger.info("CONTROL_CAMERA_STOP_TIMELAPSE received from API");
                // The stop, snapshot and record branches pass the static AITrigger.aiUserId back
                // to setUserId instead of the userId from this message.
                aiTrigger.setUserId(AITrigger.aiUserId);
                aiTrigger.sendMessage("65");
                timelapseTrigger.tryStopTimelapse();
            } else if (action.equals(Constant.CONTROL_CAMERA_SNAPSHOT)) {
                logger.info("CONTROL_CAMERA_SNAPSHOT received from API");
                aiTrigger.setUserId(AITrigger.aiUserId);
                aiTrigger.sendMessage("20");
            } else if (action.equals(Constant.CONTROL_CAMERA_START_RECORD)) {
                logger.info("CONTROL_CAMERA_START_RECORD received from API");
                // Only the start-record branch sets startedRecording on the new timelapse trigger.
                timelapseTrigger.startedRecording = true;
                aiTrigger.setUserId(AITrigger.aiUserId);
                aiTrigger.sendMessage("40");
            } else if (action.equals(Constant.CONTROL_CAMERA_STOP_RECORD)) {
                logger.info("CONTROL_CAMERA_STOP_RECORD received from API");
                aiTrigger.setUserId(AITrigger.aiUserId);
                aiTrigger.sendMessage("45");
            } else {
                throw new IllegalArgumentException("Unknown ControlCamera action: " + action);
            }
        } catch (Exception e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    public void controlDevice(TcpMessage tcpMessage) {
        try {
            // Every case stores a response string on the parsed ControlDevice, and the whole
            // object is then echoed back as a CONTROL_DEVICE reply. Per-case catches turn handled
            // failures into error text, so a reply is still sent. The default case, and anything a
            // case does not catch, skips the reply and is only logged.
            ControlDevice controlDevice = MessageParser.parseControlDevice(tcpMessage.getMessageContent());
            logger.info("Request: " + controlDevice.getRequestId() + " - Received: " + controlDevice.getControlType());

            switch (controlDevice.getControlType()) {
                case GCODE_COMMAND:
                    try {
                        // If command is M114, return the current position
                        // If command is M105, return the current temperature
                        if (controlDevice.getCommand().equals("M114")) {
                            // Command matching is exact: M114 or M105 in lower case or with extra
                            // text falls through to the plain send path. The handler's result is
                            // read only after waitToSendCommand returns.
                            SerialConnection conn = SerialConnection.getSerialConnection(controlDevice.getPrinterUUID());
                            MarlinCurrentPositionHandler handler = new MarlinCurrentPositionHandler();
                            conn.waitToSendCommand(handler);
                            controlDevice.setResponse(handler.getPositionJson());
                        } else if (controlDevice.getCommand().equals("M105")) {
                            SerialConnection conn = SerialConnection.getSerialConnection(controlDevice.getPrinterUUID());
                            MarlinGetTempHandler tempHandler = new MarlinGetTempHandler();
                            conn.waitToSendCommand(tempHandler);
                            // Temperatures are read from the connection's tracker after the M105
                            // exchange, not from tempHandler.
                            List<TemperatureElement> elements = conn.getTemperatureTracker().getTemperatureElements();
                            
                            JsonObject temps = new JsonObject();

                            // Find bed and extruder temperatures
                            for (TemperatureElement element : elements) {
                                if (element.getElementName().equals(HeatingElement.B.name())) {
                                    temps.addProperty("currentBedTemp", element.getCurrentTemp());
                                    temps.addProperty("targetBedTemp", element.getPresetTemp());
                                } else if (element.getElementName().equals(HeatingElement.E1.name())) {
                                    temps.addProperty("currentNozzleTemp", element.getCurrentTemp());
                                    temps.addProperty("targetNozzleTemp", element.getPresetTemp());
                                }
                            }
                            controlDevice.setResponse(new Gson().toJson(temps));
                        } else {
                            PrinterManagerParams.sendCommand(controlDevice.getPrinterUUID(), controlDevice.getCommand());
                            controlDevice.setResponse("Command sent");
                            logger.info(controlDevice.getPrinterUUID() + " - Recevied Command: " + controlDevice.getCommand());
                        }
                    } catch (SerialPortIOException e) {
                        logger.error("Error sending command to printer", e);
                        controlDevice.setResponse("Error sending command");
                    }
                    break;
                case GET_PRINTERS:
                    try {
                        List<Printer> printers = new PrinterService().getAllPrinters();
                        controlDevice.setResponse(new Gson().toJson(printers));
                        logger.info("Sent printers");
                    } catch (SQLException e) {
                        logger.error("Error getting printers", e);
                        controlDevice.setResponse("Error getting printers");
                    }
                    break;
                case DELETE_PRINTER:
                    try {
                        PrinterService printerService = new PrinterService();
                        printerService.setDeleted(controlDevice.getPrinterUUID());
                        controlDevice.setResponse("Printer deleted");
                        logger.info("Printer deleted");
                    } catch (SQLException e) {
                        logger.error("Error deleting printer", e);
                        controlDevice.setResponse("Error deleting printer");
                    }
                    break;
                case ADD_PRINTER:
                    try {
                        // Nickname, model name and custom flag are passed positionally; any
                        // failure becomes the error response.
                        Printer printer = new Printer(
                            controlDevice.getNickname(),
                            controlDevice.getModelName(),
                            controlDevice.getIsCustom());
                        new PrinterService().createNewEntry(printer);
                        controlDevice.setResponse("Printer Added");
                        logger.info("Printer added");
                    } catch (Exception e) {
                        logger.error("Error adding printer", e);
                        controlDevice.setResponse("Error adding printer");
                    }
                    break;
                case CONNECT_PRINTER:
                    try {
                        new PrinterService().connectPrinter(
                            controlDevice.getPrinterUUID(),
                            controlDevice.getPort(),
                            controlDevice.getBaudRate());
                        controlDevice.setResponse("Printer Connected");
                        logger.info("Printer connected");
                    } catch (Exception e) {
                        logger.error("Error connecting printer", e);
                        controlDevice.setResponse("Error connecting printer");
                    }
                    break;
                case DISCONNECT_PRINTER:
                    try {
                        new PrinterService().disconnectPrinter(controlDevice.getPrinterUUID());
                        controlDevice.setResponse("Printer Disconnected");
                        logger.info("Printer disconnected");
                    } catch (Exception e) {
                        logger.error("Error disconnecting printer", e);
                        controlDevice.setResponse("Error disconnecting printer");
                    }
                    break;
                case GET_COM_PORTS:
                    try {
                        controlDevice.setResponse(new Gson().toJson(new PrinterService().getAllComPorts()));
                        logger.info("Sent com ports");
                    } catch (Exception e) {
                        logger.error("Error getting com ports", e);
                        controlDevice.setResponse("Error getting com ports");
                    }
                    break;
                default:
                    // An unknown control type throws, so no reply is sent for it.
                    throw new Exception("Invalid control type");
            }

            // The reply reuses the request object, so the request id and the response travel back
            // together.
            String deviceUUID = new DeviceService().getDevice().getDeviceUUID();
            String msg = MessageBuilder.buildControlDevice(controlDevice);
            String reply = MessageBuilder.buildTCPMessage(deviceUUID, MessageType.CONTROL_DEVICE, msg);
            ClientOutboundMessageService.sendProtobufString(reply);
        } catch (Exception e) {
            logger.error("Error parsing ControlDevice message", e);
        }
    }

    /**
     * Maps message-type strings to handler consumers for processMessage.
     */
    private class MessageInterpretor {
        private final Map<String, Consumer<TcpMessage>> executors = new HashMap<>();

        /**
         * A null or unregistered type throws NoSuchElementException carrying the type, which
         * processMessage catches and logs.
         */
        public Consumer<TcpMessage> getExecutor(String messageType) {
            if (messageType != null && executors.containsKey(messageType)) {
                return executors.get(messageType);
            } else {
                throw new NoSuchElementException(messageType);
            }
        }

        /**
         * Returns the handler previously registered for the type, or null; the constructor ignores
         * this return value.
         */
        public Consumer<TcpMessage> addExecutor(String messageType, Consumer<TcpMessage> executor) {
            return executors.put(messageType, executor);
        }
    }
}
