/*
 * Static helpers that turn device, printer, camera, print-job, status and control objects into
 * text payloads for the network layer. Most methods copy fields into the matching protobuf
 * builder, serialize it and Base64-encode the bytes. buildTCPMessage wraps a type string and a
 * content string in the envelope message, and the query helpers at the end go through it. The two
 * buildPrintInfoMessage overloads instead return JSON text that joins print progress with live bed
 * and nozzle temperatures read through the printer's serial connection. No state is kept between
 * calls apart from the logger.
 */
package com.lanvodex.Netty.Message;

import com.lanvodex.Netty.Message.ControlCommand.ControlCamera;
import com.lanvodex.Netty.Message.ControlCommand.ControlDevice;
import com.lanvodex.Netty.Message.ControlCommand.ControlPrintJob;
import com.lanvodex.Netty.Message.Information.InfoCamera;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.lanvodex.Netty.Message.Information.InfoPrintJob;
import com.lanvodex.Netty.Message.Information.InfoPrinter;
import com.lanvodex.Netty.Message.Proto.ControlCameraProto;
import com.lanvodex.Netty.Message.Proto.ControlDeviceProto;
import com.lanvodex.Netty.Message.Proto.ControlPrintJobProto;
import com.lanvodex.Netty.Message.Proto.InfoCameraProto;
import com.lanvodex.Netty.Message.Proto.InfoDeviceProto;
import com.lanvodex.Netty.Message.Proto.InfoPrintJobProto;
import com.lanvodex.Netty.Message.Proto.InfoPrinterProto;
import com.lanvodex.Netty.Message.Proto.StatusConsoleProto;
import com.lanvodex.Netty.Message.Proto.StatusPrintProgressProto;
import com.lanvodex.Netty.Message.Proto.StatusTemperatureProto;
import com.lanvodex.Netty.Message.Proto.TcpMessageProto;
import com.lanvodex.Netty.Message.Setting.AISettings;
import com.lanvodex.Netty.Message.Status.StatusConsole;
import com.lanvodex.Netty.Message.Status.StatusPrintProgress;
import com.lanvodex.Netty.Message.Status.StatusTemperature;
import com.lanvodex.Netty.Message.Status.Temperature.TemperatureElement;
import com.lanvodex.Netty.NettyUtil.ToolUtil;
import com.lanvodex.device.DeviceService;
import com.lanvodex.printer.PrintJob;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.PrinterStatus;
import com.lanvodex.printer.SerialConnection;
import com.lanvodex.printer.commandHandlers.specific.MarlinGetTempHandler;
import com.lanvodex.printer.commands.HeatingElement;
import com.lanvodex.printer.print.PrintingProgress;
import com.fazecast.jSerialComm.SerialPortIOException;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kong.unirest.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MessageBuilder {
    /**
     * Used only to report temperature-read failures in the two buildPrintInfoMessage overloads;
     * every other method lets its exceptions reach the caller.
     */
    private static final Logger logger = LogManager.getLogger(MessageBuilder.class);

    /**
     * Builds the envelope: every call gets a new random message UUID and the current UTC timestamp
     * from ToolUtil, so two calls with the same arguments still yield different output. Protobuf
     * string setters reject null, so all three arguments must be non-null.
     */
    public static String buildTCPMessage(String deviceUUID, String messageType, String messageContent) {
        TcpMessageProto.tcpMessage.Builder builder = TcpMessageProto.tcpMessage.newBuilder();
        builder.setMessageUUID(UUID.randomUUID().toString());
        builder.setMessageType(messageType);
        builder.setMessageContent(messageContent);
        builder.setTimestamp(ToolUtil.getCurrentUTCTimeStampString());
        builder.setDeviceUUID(deviceUUID);

        // The standard Base64 alphabet, with '+', '/' and '=' padding, turns the binary protobuf
        // into a String, so a receiver must decode with the same alphabet before parsing a
        // tcpMessage.
        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);

    }

    // basic information
    public static String buildInfoDeviceMessage(InfoDevice device) {
        // Copies the four device fields as they are; a null from any getter makes its protobuf
        // setter throw, and nothing is encoded.
        InfoDeviceProto.InfoDevice.Builder builder = InfoDeviceProto.InfoDevice.newBuilder();
        builder.setDeviceUUID(device.getDeviceUUID());
        builder.setDeviceNickName(device.getDeviceNickName());
        builder.setDeviceStatus(device.getDeviceStatus());
        builder.setDeviceSoftwareVersion(device.getDeviceSoftwareVersion());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);

    }

    public static String buildInfoPrinterMessage(InfoPrinter printer) {
        // Same pattern for printer info: six fields, none null-checked, so each getter must return
        // a value.
        InfoPrinterProto.InfoPrinter.Builder builder = InfoPrinterProto.InfoPrinter.newBuilder();
        builder.setPrinterUUID(printer.getPrinterUUID());
        builder.setPrinterModel(printer.getPrinterModel());
        builder.setPrinterName(printer.getPrinterName());
        builder.setSubStatus(printer.getSubStatus());
        builder.setPrinterStatus(printer.getPrinterStatus());
        builder.setFirmware(printer.getFirmware());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String buildInfoCameraMessage(InfoCamera camera) {
        // Camera info carries the owning device, printer and stream IDs as well as the two boolean
        // recording flags, which default to false in protobuf when unset.
        InfoCameraProto.InfoCamera.Builder builder = InfoCameraProto.InfoCamera.newBuilder();
        builder.setCameraUUID(camera.getCameraUUID());
        builder.setCameraType(camera.getCameraType());
        builder.setCameraStatus(camera.getCameraStatus());
        builder.setCameraName(camera.getCameraName());
        builder.setDeviceUUID(camera.getDeviceUUID());
        builder.setStreamUUID(camera.getStreamUUID());
        builder.setPrinterUUID(camera.getPrinterUUID());
        builder.setIsRecording(camera.isRecording());
        builder.setIsTimelapse(camera.isTimelapse());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String buildInfoPrintJobMessage(InfoPrintJob printJob) {
        // Print-job info; the gcode file key is copied as an opaque string, and all five fields
        // must be non-null.
        InfoPrintJobProto.InfoPrintJob.Builder builder = InfoPrintJobProto.InfoPrintJob.newBuilder();
        builder.setPrintUUID(printJob.getPrintUUID());
        builder.setDeviceUUID(printJob.getDeviceUUID());
        builder.setPrinterUUID(printJob.getPrinterUUID());
        builder.setGcodeFileKey(printJob.getGcodeFileKey());
        builder.setPrintStatus(printJob.getPrintStatus());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }
    /**
     * Builds JSON rather than protobuf. The user ID comes from the AISettings static user ID and
     * is stored under the key "userID"; the other overload stores a caller-supplied value under
     * "userId". A SQLException from DeviceService or PrintingProgress is thrown before the try
     * block and reaches the caller.
     */
    public static String buildPrintInfoMessage(PrintJob printJob) throws FileNotFoundException, SQLException {
        JSONObject json = new JSONObject();

        // Epoch seconds as a number, unlike the envelope's timestamp string from ToolUtil.
        json.put("timestamp", Instant.now().getEpochSecond());
        AISettings aiSettings = AISettings.getAiSettings();
        String userID = aiSettings.getStaticUserID();
        PrintingProgress progress = new PrintingProgress(printJob);
        DeviceService deviceService = new DeviceService();

        json.put("deviceID", deviceService.getDevice().getDeviceUUID());
        json.put("printUUID", printJob.getPrintUUID());
        json.put("userID", userID);

        // The cast to double keeps the fraction: 1234 of 5000 lines gives 0.2468, formatted to
        // "0.247" and stored as 0.247f, whereas integer division would give 0. Locale.ROOT forces
        // a '.' decimal separator. A locale that writes "0,247" would make Float.parseFloat throw
        // NumberFormatException.
        String printProgress = String.format(Locale.ROOT, "%.3f",
                ((double) printJob.getLinesProcessed() / progress.getTotalLines()));
        json.put("printProgress", Float.parseFloat(printProgress));
        json.put("gcodeLayerCount", printJob.getCurrentLayer());
        try {
            // Read the current bed and nozzle temperatures from the printer's serial connection
            SerialConnection conn = SerialConnection.getSerialConnection(printJob.getPrinterUUID());
            PrinterService printerService = new PrinterService();
            PrinterStatus status = printerService.getPrinter(printJob.getPrinterUUID()).getPrinterStatus();
            // A fresh temperature query is sent only when the printer is connected. Otherwise the
            // tracker below is read with whatever readings it already holds.
            if (status.equals(PrinterStatus.connected)) {
                MarlinGetTempHandler tempHandler = new MarlinGetTempHandler();
                conn.waitToSendCommand(tempHandler);
            }
            List<TemperatureElement> elements = conn.getTemperatureTracker().getTemperatureElements();
            // Only elements named after HeatingElement.B and HeatingElement.E1 are copied. Any
            // other element is skipped, and a missing one leaves its key absent. If a name appears
            // twice, the later put overwrites the earlier value.
            for (TemperatureElement element : elements) {
                if (element.getElementName().equals(HeatingElement.B.name())) {
                    json.put("bedTemperature", element.getCurrentTemp());
                } else if (element.getElementName().equals(HeatingElement.E1.name())) {
                    json.put("nozzleTemperature", element.getCurrentTemp());
                }
            }
        } catch (SQLException | SerialPortIOException e) {
            logger.error("Could not read the printer temperatures for the print info", e);
        }
        return json.toString();
    }
    /**
     * Same steps as the overload above, except that the user ID comes from the caller and is
     * stored under the key "userId".
     */
    public static String buildPrintInfoMessage(PrintJob printJob, String userId) throws FileNotFoundException, SQLException {
        JSONObject json = new JSONObject();

        json.put("timestamp", Instant.now().getEpochSecond());
        PrintingProgress progress = new PrintingProgress(printJob);
        DeviceService deviceService = new DeviceService();

        json.put("deviceID", deviceService.getDevice().getDeviceUUID());
        json.put("userId", userId);
        json.put("printUUID", printJob.getPrintUUID());

        String printProgress = String.format(Locale.ROOT, "%.3f",
                ((double) printJob.getLinesProcessed() / progress.getTotalLines()));
        json.put("printProgress", Float.parseFloat(printProgress));
        json.put("gcodeLayerCount", printJob.getCurrentLayer());
        // Same temperature refresh and read as the other overload: a query only when connected,
        // then B and E1 copied, with SQL and serial I/O failures logged.
        try {
            // Read the current bed and nozzle temperatures from the printer's serial connection
            SerialConnection conn = SerialConnection.getSerialConnection(printJob.getPrinterUUID());
            PrinterService printerService = new PrinterService();
            PrinterStatus status = printerService.getPrinter(printJob.getPrinterUUID()).getPrinterStatus();
            if (status.equals(PrinterStatus.connected)) {
                MarlinGetTempHandler tempHandler = new MarlinGetTempHandler();
                conn.waitToSendCommand(tempHandler);
            }
            List<TemperatureElement> elements = conn.getTemperatureTracker().getTemperatureElements();
            for (TemperatureElement element : elements) {
                if (element.getElementName().equals(HeatingElement.B.name())) {
                    json.put("bedTemperature", element.getCurrentTemp());
                } else if (element.getElementName().equals(HeatingElement.E1.name())) {
                    json.put("nozzleTemperature", element.getCurrentTemp());
                }
            }
        } catch (SQLException | SerialPortIOException e) {
            logger.error("Could not read the printer temperatures for the print info", e);
        }
        return json.toString();
    }
    // realtime status
    public static String buildStatusTemperature(StatusTemperature temperature) {
        // The temperature readings are already a JSON string, which is carried as a single field
        // next to the printer UUID.
        StatusTemperatureProto.StatusTemperature.Builder builder = StatusTemperatureProto.StatusTemperature.newBuilder();
        builder.setPrinterUUID(temperature.getPrinterUUID());
        builder.setJsonMessage(temperature.getJsonMessage());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }
    public static String buildStatusPrintProgress(StatusPrintProgress printProgress) {
        // Progress is likewise passed through as prebuilt JSON text keyed by the print UUID.
        StatusPrintProgressProto.StatusPrintProgress.Builder builder = StatusPrintProgressProto.StatusPrintProgress.newBuilder();
        builder.setPrintUUID(printProgress.getPrintUUID());
        builder.setPrintProgressJson(printProgress.getPrintProgressJson());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }
    public static String buildStatusConsole(StatusConsole console) {
        // Wraps raw terminal output for one printer; the text is not parsed or trimmed.
        StatusConsoleProto.StatusConsole.Builder builder = StatusConsoleProto.StatusConsole.newBuilder();
        builder.setPrinterUUID(console.getPrinterUUID());
        builder.setTerminalData(console.getTerminalData());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }
    // control command
    public static String buildControlDevice(ControlDevice controlDevice) {
        // Unlike the other builders, this one null-checks its optional fields and skips them,
        // leaving protobuf defaults, because the generated setters throw on null. The response
        // field is set without a check and must be non-null.
        ControlDeviceProto.ControlDevice.Builder builder = ControlDeviceProto.ControlDevice.newBuilder();
        if (controlDevice.getRequestId() != null) builder.setRequestId(controlDevice.getRequestId());
        builder.setResponse(controlDevice.getResponse());
        if (controlDevice.getPrinterUUID() != null) builder.setPrinterUUID(controlDevice.getPrinterUUID());
        if (controlDevice.getDeviceUUID() != null) {
            builder.setDeviceUUID(controlDevice.getDeviceUUID());
        } else {
            // With no device UUID supplied, this device's own UUID is looked up through
            // DeviceService, so the message always names a device.
            DeviceService deviceService = new DeviceService();
            builder.setDeviceUUID(deviceService.getDevice().getDeviceUUID());
        }
        // The null check must come before the switch, because switching on a null enum throws
        // NullPointerException. A message with no control type is sent as SERIAL.
        if (controlDevice.getControlType() != null) {
            builder.setType(controlDevice.getControlType());
            switch (controlDevice.getControlType()) {
                // Each case attaches the sub-message matching the type. Types that carry no data
                // still get an empty sub-message, and an enum value with no case here sets only
                // the type.
                case GCODE_COMMAND:
                    // The command string must be non-null; the protobuf setter rejects null.
                    builder.setGcodeCommand(ControlDeviceProto.GcodeCommand.newBuilder()
                            .setCommand(controlDevice.getCommand()));
                    break;
                case GET_PRINTERS:
                    builder.setGetPrinters(ControlDeviceProto.GetPrinters.newBuilder());
                    break;
                case DELETE_PRINTER:
                    builder.setDeletePrinter(ControlDeviceProto.DeletePrinter.newBuilder());
                    break;
                case ADD_PRINTER:
                    // ADD_PRINTER needs the nickname, model name and custom flag all present.
                    // getIsCustom feeds a boolean setter, so a null Boolean would fail on
                    // unboxing.
                    builder.setAddPrinter(ControlDeviceProto.AddPrinter.newBuilder()
                            .setNickname(controlDevice.getNickname())
                            .setModelName(controlDevice.getModelName())
                            .setIsCustom(controlDevice.getIsCustom()));
                    break;
                case CONNECT_PRINTER:
                    // Baud rate and port are read from the same ControlDevice; a null port fails
                    // in the protobuf setter.
                    builder.setConnectPrinter(ControlDeviceProto.ConnectPrinter.newBuilder()
                            .setBaudRate(controlDevice.getBaudRate())
                            .setPort(controlDevice.getPort()));
                    break;
                case DISCONNECT_PRINTER:
                    builder.setDisconnectPrinter(ControlDeviceProto.DisconnectPrinter.newBuilder());
                    break;
                case GET_COM_PORTS:
                    builder.setGetCommPorts(ControlDeviceProto.GetComPorts.newBuilder());
                    break;
            }
        } else {
            // SERIAL is the fallback type whenever no control type was given.
            builder.setType(ControlDeviceProto.ControlDevice.ControlType.SERIAL);
        }

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }
    public static String buildControlPrintJob(ControlPrintJob printJob) {
        // All six print-job control fields are copied unchecked, including the gcode link, so each
        // must be non-null.
        ControlPrintJobProto.ControlPrintJob.Builder builder = ControlPrintJobProto.ControlPrintJob.newBuilder();
        builder.setDeviceUUID(printJob.getDeviceUUID());
        builder.setPrintUUID(printJob.getPrintUUID());
        builder.setPrinterUUID(printJob.getPrinterUUID());
        builder.setGcodeFileKey(printJob.getGcodeFileKey());
        builder.setAction(printJob.getAction());
        builder.setGcodeLink(printJob.getGcodeLink());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);

    }
    public static String buildControlCamera(ControlCamera camera) {
        // Only the action is encoded; no camera or device identifiers travel with this message.
        ControlCameraProto.ControlCamera.Builder builder = ControlCameraProto.ControlCamera.newBuilder();
        builder.setAction(camera.getAction());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String buildControlDeviceResponse(ControlDevice controlDevice) {
        // Slim response form: only the request ID and response are set, and the type, device and
        // printer fields keep their protobuf defaults. Unlike buildControlDevice, the request ID
        // is not null-checked here and must be present.
        ControlDeviceProto.ControlDevice.Builder builder = ControlDeviceProto.ControlDevice.newBuilder();
        builder.setRequestId(controlDevice.getRequestId());
        builder.setResponse(controlDevice.getResponse());

        byte[] bytes = builder.build().toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }

    // build query basic information
    public static String buildClientInitMsg(String deviceUUID) {
        // Connection greeting: a CONNECT envelope with empty content, stamped with this device's
        // UUID.
        return buildTCPMessage(deviceUUID, MessageType.CONNECT, "");
    }
    /**
     * The query helpers place the detail string or target UUID directly in the envelope content as
     * plain text, with no inner protobuf or Base64 layer.
     */
    public static String buildQueryDeviceMsg(String deviceUUID, String detail) {
        return buildTCPMessage(deviceUUID, MessageType.QUERY_INFO_DEVICE, detail);
    }
    public static String buildQueryPrinterMsg(String deviceUUID, String PrinterUUID) {
        return buildTCPMessage(deviceUUID, MessageType.QUERY_INFO_PRINTER, PrinterUUID);
    }
    public static String buildQueryCameraMsg(String deviceUUID, String cameraUUID) {
        return buildTCPMessage(deviceUUID, MessageType.QUERY_INFO_CAMERA, cameraUUID);
    }
    public static String buildQueryPrintJobMsg(String deviceUUID, String printUUID) {
        // Asks for one print job's info, using the print UUID as the envelope content.
        return buildTCPMessage(deviceUUID, MessageType.QUERY_INFO_PRINT_JOB, printUUID);
    }
}
