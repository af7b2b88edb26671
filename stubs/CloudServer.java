/*
 * Stand-in for the cloud print manager, the server that commands the devices: there is none here.
 * A plain single-file program on the project's own MessageBuilder, MessageParser and proto classes:
 *
 *     java -cp target/device-application-1.0.jar stubs/CloudServer.java [port, default 9500]
 *
 * It listens for the device, answers each envelope with "received:<messageUUID>", prints each line
 * from the device as its type and its content decoded to JSON, and turns each command typed on its
 * standard input into one envelope to the device ("help" lists them).
 */

import com.lanvodex.Netty.Message.ControlCommand.ControlDevice;
import com.lanvodex.Netty.Message.ControlCommand.ControlPrintJob;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.Proto.AISettingsProto;
import com.lanvodex.Netty.Message.Proto.ControlCameraProto;
import com.lanvodex.Netty.Message.Proto.ControlDeviceProto;
import com.lanvodex.Netty.Message.TcpMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

public class CloudServer {
    private static final Gson gson = new Gson();
    private static volatile PrintWriter device;
    private static volatile String deviceUUID = "";
    private static int requests = 0;

    private static final String HELP = String.join("\n",
            "Commands (message types may be typed in lower case):",
            "  QUERY_INFO_DEVICE DEVICE|PRINTER_LIST|PRINT_JOB_LIST",
            "  QUERY_INFO_PRINTER <printerUUID>      QUERY_INFO_PRINT_JOB <printUUID>",
            "  QUERY_INFO_CAMERA                     QUERY_STATUS_TEMPERATURE <printerUUID>",
            "  QUERY_STATUS_PRINT_PROGRESS <printerUUID>   QUERY_STATUS_CONSOLE <printerUUID>",
            "  SET_AI_SETTINGS <json>",
            "  CONTROL_PRINT_JOB START|STOP|PAUSE|UNPAUSE <printerUUID> [fileKey printUUID link]",
            "  CONTROL_CAMERA <action> [INTERVAL_BASED|LAYER_BASED] [userId]",
            "      actions: START_TIMELAPSE STOP_TIMELAPSE SNAPSHOT START_RECORD STOP_RECORD",
            "  CONTROL_DEVICE GET_PRINTERS | GET_COM_PORTS",
            "  CONTROL_DEVICE ADD_PRINTER <nickname> <isCustom yes|no> <model name ...>",
            "  CONTROL_DEVICE DELETE_PRINTER|DISCONNECT_PRINTER <printerUUID>",
            "  CONTROL_DEVICE CONNECT_PRINTER <printerUUID> <port> <baudRate|AUTO>",
            "  CONTROL_DEVICE GCODE_COMMAND <printerUUID> <gcode ...>",
            "  DETECT_PRINTER",
            "  help | quit");

    public static void main(String[] args) throws IOException {
        Logger.getRootLogger().addAppender(new NullAppender());
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9500;
        ServerSocket server = new ServerSocket(port);
        System.out.println("Print manager stand-in listening on port " + port + " (type help)");
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    System.out.println("accept failed: " + e.getMessage());
                }
            }
        });
        acceptor.start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                System.exit(0);
            }
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("!! " + e.getMessage() + " (type help)");
            }
        }
    }

    private static void serve(Socket socket) {
        System.out.println("== device connected from " + socket.getRemoteSocketAddress());
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            device = out;
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("$")) {
                    System.out.println("<- $ (keep-alive)");
                    continue;
                }
                TcpMessage message = MessageParser.parseMessage(line);
                deviceUUID = message.getDeviceUUID();
                System.out.println("<- " + message.getMessageType() + " " + decode(message));
                out.print("received:" + message.getMessageUUID() + "\n");
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("connection error: " + e);
        }
        System.out.println("== device disconnected");
    }

    private static String decode(TcpMessage message) throws IOException {
        String content = message.getMessageContent();
        switch (message.getMessageType()) {
            case "INFO_DEVICE": return gson.toJson(MessageParser.parseDeviceMessage(content));
            case "INFO_PRINTER": return gson.toJson(MessageParser.parsePrinterMessage(content));
            case "INFO_CAMERA": return gson.toJson(MessageParser.parseCameraMessage(content));
            case "INFO_PRINT_JOB": return gson.toJson(MessageParser.parsePrintJobMessage(content));
            case "STATUS_TEMPERATURE": return gson.toJson(MessageParser.parseStatusTemperatureMessage(content));
            case "STATUS_PRINT_PROGRESS": return gson.toJson(MessageParser.parseStatusPrintProgress(content));
            case "STATUS_CONSOLE": return gson.toJson(MessageParser.parseStatusConsole(content));
            case "CONTROL_DEVICE":
                // parseControlDevice leaves out the response: it is read from the proto itself
                JsonObject json = gson.toJsonTree(MessageParser.parseControlDevice(content)).getAsJsonObject();
                json.addProperty("response", ControlDeviceProto.ControlDevice.parseFrom(Base64.getDecoder().decode(content)).getResponse());
                return json.toString();
            default: return content.isEmpty() ? "" : "content: " + content;
        }
    }

    private static void command(String line) {
        String[] words = line.split("\\s+");
        String type = words[0].toUpperCase();
        if (type.equals("HELP")) {
            System.out.println(HELP);
            return;
        }
        String content;
        if (type.startsWith("QUERY_")) {
            content = words.length > 1 ? words[1] : "";
        } else if (type.equals("SET_AI_SETTINGS")) {
            content = base64(AISettingsProto.AISettings.newBuilder().setJson(line.substring(words[0].length()).trim()).build().toByteArray());
        } else if (type.equals("CONTROL_PRINT_JOB")) {
            ControlPrintJob job = new ControlPrintJob();
            job.setDeviceUUID(deviceUUID);
            job.setAction("CONTROL_PRINT_JOB_" + words[1].toUpperCase());
            job.setPrinterUUID(words[2]);
            job.setGcodeFileKey(arg(words, 3));
            job.setPrintUUID(arg(words, 4));
            job.setGcodeLink(arg(words, 5));
            content = MessageBuilder.buildControlPrintJob(job);
        } else if (type.equals("CONTROL_CAMERA")) {
            // MessageBuilder.buildControlCamera carries the action alone
            content = base64(ControlCameraProto.ControlCamera.newBuilder()
                    .setAction("CONTROL_CAMERA_" + words[1].toUpperCase())
                    .setTrigger(words.length > 2 ? "CONTROL_CAMERA_" + words[2].toUpperCase() : "")
                    .setUserID(arg(words, 3)).build().toByteArray());
        } else if (type.equals("CONTROL_DEVICE")) {
            content = MessageBuilder.buildControlDevice(controlDevice(words));
        } else if (type.equals("DETECT_PRINTER")) {
            content = "";
        } else {
            throw new IllegalArgumentException("unknown command " + words[0]);
        }
        send(type, content, line);
    }

    private static ControlDevice controlDevice(String[] words) {
        ControlDevice control = new ControlDevice();
        control.setRequestId("req-" + (++requests));
        control.setDeviceUUID(deviceUUID);
        control.setResponse("");
        control.setControlType(ControlDeviceProto.ControlDevice.ControlType.valueOf(words[1].toUpperCase()));
        switch (control.getControlType()) {
            case ADD_PRINTER:
                control.setNickname(words[2]);
                control.setIsCustom(words[3]);
                control.setModelName(String.join(" ", Arrays.copyOfRange(words, 4, words.length)));
                break;
            case CONNECT_PRINTER:
                control.setPrinterUUID(words[2]);
                control.setPort(words[3]);
                control.setBaudRate(words[4]);
                break;
            case GCODE_COMMAND:
                control.setPrinterUUID(words[2]);
                control.setCommand(String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
                break;
            case DELETE_PRINTER:
            case DISCONNECT_PRINTER:
                control.setPrinterUUID(words[2]);
                break;
            default:
                break;
        }
        return control;
    }

    private static void send(String type, String content, String typed) {
        PrintWriter out = device;
        if (out == null) {
            System.out.println("!! no device connected");
            return;
        }
        out.print(MessageBuilder.buildTCPMessage(deviceUUID, type, content) + "\n");
        out.flush();
        System.out.println("-> " + typed);
    }

    private static String arg(String[] words, int index) {
        return words.length > index ? words[index] : "";
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
