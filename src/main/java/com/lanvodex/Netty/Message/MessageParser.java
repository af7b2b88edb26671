/*
 * Turns Base64 text into typed message objects: each static method decodes the string to bytes,
 * parses them with one generated protobuf class, and copies the fields into a plain bean. The
 * methods share no state apart from the logger and never call one another, so they can be used in
 * any order. A protobuf parse failure is logged at debug level and becomes a null return, so
 * callers must check for null. Two methods do more than copy fields: the AI settings parser
 * decodes a JSON string carried in the message, and the device control parser chooses which nested
 * payload to read from the message type.
 */
package com.lanvodex.Netty.Message;

import com.lanvodex.Netty.Message.ControlCommand.ControlCamera;
import com.lanvodex.Netty.Message.ControlCommand.ControlDevice;
import com.lanvodex.Netty.Message.ControlCommand.ControlPrintJob;
import com.lanvodex.Netty.Message.Information.InfoCamera;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.lanvodex.Netty.Message.Information.InfoPrintJob;
import com.lanvodex.Netty.Message.Information.InfoPrinter;
import com.lanvodex.Netty.Message.Proto.AISettingsProto;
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
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Base64;

import kong.unirest.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Every parser repeats one shape: the proto variable starts as null, is replaced only if parsing
 * succeeds, and a null check then chooses between a filled bean and null.
 */
public class MessageParser {
  /**
   * Parse failures are written only at debug level, so with a higher log level a bad message
   * leaves no trace beyond the null return.
   */
  private final static Logger logger = LogManager.getLogger(MessageParser.class);

  /**
   * Decodes the outer envelope: UUID, type, content, timestamp and device UUID are copied as they
   * are, and the content is not decoded further here.
   */
  public static TcpMessage parseMessage(String msg) {
    // Starting at null makes a caught parse error fall through to the null return below.
    TcpMessageProto.tcpMessage tcpMessageProto = null;
    try {
      // Only InvalidProtocolBufferException is caught, so text that is not valid Base64 makes the
      // decoder throw IllegalArgumentException, which reaches the caller instead of producing
      // null.
      byte[] bytes = Base64.getDecoder().decode(msg);
      tcpMessageProto = TcpMessageProto.tcpMessage.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    // Fields missing from the bytes come back as protobuf defaults, such as empty strings, zero or
    // false, so a successful parse can still give a bean with empty values.
    if(tcpMessageProto != null) {
      TcpMessage tcpMessage = new TcpMessage();
      tcpMessage.setMessageUUID(tcpMessageProto.getMessageUUID());
      tcpMessage.setMessageType(tcpMessageProto.getMessageType());
      tcpMessage.setMessageContent(tcpMessageProto.getMessageContent());
      tcpMessage.setTimestamp(tcpMessageProto.getTimestamp());
      tcpMessage.setDeviceUUID(tcpMessageProto.getDeviceUUID());
      return tcpMessage;
    }

    return null;
  }

  /**
   * Copies the four device fields: UUID, software version, nickname and status.
   */
  public static InfoDevice parseDeviceMessage(String msg) {
    InfoDeviceProto.InfoDevice infoDeviceProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      infoDeviceProto = InfoDeviceProto.InfoDevice.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(infoDeviceProto != null) {
      InfoDevice device = new InfoDevice();
      device.setDeviceUUID(infoDeviceProto.getDeviceUUID());
      device.setDeviceSoftwareVersion(infoDeviceProto.getDeviceSoftwareVersion());
      device.setDeviceNickName(infoDeviceProto.getDeviceNickName());
      device.setDeviceStatus(infoDeviceProto.getDeviceStatus());
      return device;
    }

    return null;
  }

  /**
   * Copies the printer identity, model and firmware, along with both the main status and the
   * sub-status.
   */
  public static InfoPrinter parsePrinterMessage(String msg) {
    InfoPrinterProto.InfoPrinter infoPrinterProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      infoPrinterProto = InfoPrinterProto.InfoPrinter.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(infoPrinterProto != null) {
      InfoPrinter printer = new InfoPrinter();
      printer.setPrinterUUID(infoPrinterProto.getPrinterUUID());
      printer.setPrinterStatus(infoPrinterProto.getPrinterStatus());
      printer.setFirmware(infoPrinterProto.getFirmware());
      printer.setPrinterName(infoPrinterProto.getPrinterName());
      printer.setPrinterModel(infoPrinterProto.getPrinterModel());
      printer.setSubStatus(infoPrinterProto.getSubStatus());
      return printer;
    }

    return null;
  }

  /**
   * Besides the camera's own fields, copies the printer, stream and device UUIDs that link the
   * camera to other objects.
   */
  public static InfoCamera parseCameraMessage(String msg) {
    InfoCameraProto.InfoCamera cameraProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      cameraProto = InfoCameraProto.InfoCamera.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(cameraProto != null) {
      InfoCamera camera = new InfoCamera();
      camera.setCameraUUID(cameraProto.getCameraUUID());
      camera.setCameraName(cameraProto.getCameraName());
      camera.setCameraType(cameraProto.getCameraType());
      camera.setCameraStatus(cameraProto.getCameraStatus());
      camera.setPrinterUUID(cameraProto.getPrinterUUID());
      camera.setStreamUUID(cameraProto.getStreamUUID());
      camera.setDeviceUUID(cameraProto.getDeviceUUID());
      // The proto getters carry an "Is" prefix and the bean setters do not, so these two lines
      // pair getIsRecording with setRecording and getIsTimelapse with setTimelapse.
      camera.setRecording(cameraProto.getIsRecording());
      camera.setTimelapse(cameraProto.getIsTimelapse());
      return camera;
    }

    return null;
  }

  /**
   * Copies device UUID, print status, print UUID and the G-code file key.
   */
  public static InfoPrintJob parsePrintJobMessage(String msg) {
    InfoPrintJobProto.InfoPrintJob printjobProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      printjobProto = InfoPrintJobProto.InfoPrintJob.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(printjobProto != null) {
      InfoPrintJob printJob = new InfoPrintJob();
      printJob.setDeviceUUID(printjobProto.getDeviceUUID());
      printJob.setPrintStatus(printjobProto.getPrintStatus());
      printJob.setPrintUUID(printjobProto.getPrintUUID());
      printJob.setPrintStatus(printjobProto.getPrintStatus());
      printJob.setGcodeFileKey(printjobProto.getGcodeFileKey());
      return printJob;
    }

    return null;
  }

  /**
   * The temperature data stays as a raw JSON string here and is not parsed, unlike the AI settings
   * below.
   */
  public static StatusTemperature parseStatusTemperatureMessage(String msg) {
    StatusTemperatureProto.StatusTemperature statusTempProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      statusTempProto = StatusTemperatureProto.StatusTemperature.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(statusTempProto != null) {
      StatusTemperature statusTemp = new StatusTemperature();
      statusTemp.setPrinterUUID(statusTempProto.getPrinterUUID());
      // Passing the string on unchanged means a malformed JSON payload is not detected at this
      // stage.
      statusTemp.setJsonMessage(statusTempProto.getJsonMessage());
      return statusTemp;
    }

    return null;
  }

  /**
   * Keeps the progress payload as an unparsed JSON string tied to the print UUID.
   */
  public static StatusPrintProgress parseStatusPrintProgress(String msg) {
    StatusPrintProgressProto.StatusPrintProgress statusProgressProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      statusProgressProto = StatusPrintProgressProto.StatusPrintProgress.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(statusProgressProto != null) {
      StatusPrintProgress statusProg = new StatusPrintProgress();
      statusProg.setPrintUUID(statusProgressProto.getPrintUUID());
      statusProg.setPrintProgressJson(statusProgressProto.getPrintProgressJson());
      return statusProg;
    }

    return null;
  }

  /**
   * Copies the printer UUID and the terminal text.
   */
  public static StatusConsole parseStatusConsole(String msg) {
    StatusConsoleProto.StatusConsole statusConsoleProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      statusConsoleProto = StatusConsoleProto.StatusConsole.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(statusConsoleProto != null) {
      StatusConsole statusConsole = new StatusConsole();
      statusConsole.setPrinterUUID(statusConsoleProto.getPrinterUUID());
      statusConsole.setTerminalData(statusConsoleProto.getTerminalData());
      return statusConsole;
    }

    return null;
  }

  /**
   * Unlike the job info message, this also carries the action to perform and a G-code link along
   * with the file key.
   */
  public static ControlPrintJob parseControlPrintJobMessage(String msg) {
    ControlPrintJobProto.ControlPrintJob controlPrintjobProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      controlPrintjobProto = ControlPrintJobProto.ControlPrintJob.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(controlPrintjobProto != null) {
      ControlPrintJob printJob = new ControlPrintJob();
      printJob.setPrinterUUID(controlPrintjobProto.getPrinterUUID());
      printJob.setPrintUUID(controlPrintjobProto.getPrintUUID());
      printJob.setDeviceUUID(controlPrintjobProto.getDeviceUUID());
      printJob.setGcodeFileKey(controlPrintjobProto.getGcodeFileKey());
      printJob.setAction(controlPrintjobProto.getAction());
      printJob.setGcodeLink(controlPrintjobProto.getGcodeLink());
      return printJob;
    }

    return null;
  }

  /**
   * Copies only action, trigger and user ID; the proto getter getUserID maps to the bean setter
   * setUserId.
   */
  public static ControlCamera parseControlCameraMessage(String msg) {
    ControlCameraProto.ControlCamera controlCameraProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      controlCameraProto = ControlCameraProto.ControlCamera.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(controlCameraProto != null) {
      ControlCamera controlCamera = new ControlCamera();
      controlCamera.setAction(controlCameraProto.getAction());
      controlCamera.setTrigger(controlCameraProto.getTrigger());
      controlCamera.setUserId(controlCameraProto.getUserID());
      return controlCamera;
    }

    return null;
  }

  /**
   * The proto wraps one JSON string, and each setting is read from it by key, so these key names
   * must match what the sender writes.
   */
  public static AISettings parseAISettingsMessage(String msg) {
    AISettingsProto.AISettings aiSettingsProto = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      aiSettingsProto = AISettingsProto.AISettings.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(aiSettingsProto != null) {
      AISettings aiSettings = new AISettings();
      String json = aiSettingsProto.getJson();
      // The JSON is parsed only after the protobuf parse has succeeded, so a bad envelope never
      // reaches this step.
      JSONObject jsonObject = new JSONObject(json);
      aiSettings.setEventType(jsonObject.getInt("eventType"));
      // make sure it has at least 1 trigger
      if(jsonObject.getInt("eventTrigger") <= 0) {
        // A value of 0 or -3 becomes 1 here, while 5 goes to the else branch and is kept as 5.
        aiSettings.setEventTrigger(1);
      } else {
        // The key is read a second time instead of reusing the value from the check, which gives
        // the same number.
        aiSettings.setEventTrigger(jsonObject.getInt("eventTrigger"));
      }
      // The JSON key aiSensitivity differs from the setter name, so renaming either side needs
      // care.
      aiSettings.setSensitivity(jsonObject.getDouble("aiSensitivity"));
      aiSettings.setRelayerEndpoint(jsonObject.getString("relayerEndpoint"));
      aiSettings.setDeviceID(jsonObject.getString("deviceID"));
      aiSettings.setUserID(jsonObject.getString("userID"));
      // set last: setAiEnable also switches the shared flag that getAiEnable reads
      aiSettings.setAiEnable(jsonObject.getBoolean("aiEnabled"));
      return aiSettings;
    }

    return null;
  }

  /**
   * Copies the request and device IDs, then uses the type field to decide which nested payload
   * holds the command data.
   */
  public static ControlDevice parseControlDevice(String msg) {
    ControlDeviceProto.ControlDevice controlDeviceMessage = null;
    try {
      byte[] bytes = Base64.getDecoder().decode(msg);
      controlDeviceMessage = ControlDeviceProto.ControlDevice.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      logger.debug(e.toString());
    }

    if(controlDeviceMessage != null) {
      ControlDevice controlDevice = new ControlDevice();
      controlDevice.setRequestId(controlDeviceMessage.getRequestId());
      controlDevice.setDeviceUUID(controlDeviceMessage.getDeviceUUID());

      if(controlDeviceMessage.getPrinterUUID() != null) {
        controlDevice.setPrinterUUID(controlDeviceMessage.getPrinterUUID());
      }

      // Only the payload that matches the type is read; for example, the baud rate and port are
      // taken only for CONNECT_PRINTER, so a payload sent under a different type is ignored.
      switch(controlDeviceMessage.getType()) {
        case GCODE_COMMAND:
          // GCODE_COMMAND takes its command text from the nested gcode sub-message.
          controlDevice.setCommand(controlDeviceMessage.getGcodeCommand().getCommand());
          controlDevice.setControlType(ControlDeviceProto.ControlDevice.ControlType.GCODE_COMMAND);
          break;

        // GET_PRINTERS, DELETE_PRINTER, DISCONNECT_PRINTER and GET_COM_PORTS carry no payload, so
        // they set only the control type on top of the IDs copied above.
        case GET_PRINTERS:
          controlDevice.setControlType(ControlDeviceProto.ControlDevice.ControlType.GET_PRINTERS);
          break;

        case DELETE_PRINTER:
          controlDevice.setControlType(ControlDeviceProto.ControlDevice.ControlType.DELETE_PRINTER);
          break;

        case ADD_PRINTER:
          // ADD_PRINTER reads nickname, model name and the custom flag from its own sub-message.
          controlDevice.setNickname(controlDeviceMessage.getAddPrinter().getNickname());
          controlDevice.setModelName(controlDeviceMessage.getAddPrinter().getModelName());
          controlDevice.setIsCustom(controlDeviceMessage.getAddPrinter().getIsCustom());
          controlDevice.setControlType(ControlDeviceProto.ControlDevice.ControlType.ADD_PRINTER);
          break;

        case CONNECT_PRINTER:
          controlDevice.setBaudRate(controlDeviceMessage.getConnectPrinter().getBaudRate());
          controlDevice.setPort(controlDeviceMessage.getConnectPrinter().getPort());
          controlDevice.setControlType(ControlDeviceProto.ControlDevice.ControlType.CONNECT_PRINTER);
          break;

        case DISCONNECT_PRINTER:
          controlDevice.setControlType(ControlDeviceProto.ControlDevice.ControlType.DISCONNECT_PRINTER);
          break;

        case GET_COM_PORTS:
          controlDevice.setControlType(ControlDeviceProto.ControlDevice.ControlType.GET_COM_PORTS);
          break;
      }

      // The bean is returned even when the type matches no case, and then no control type is set
      // on it.
      return controlDevice;
    }

    return null;
  }
}
