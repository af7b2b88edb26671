/*
 * Drives the device's TCP message handler as the print manager would, mostly through an embedded
 * channel over storage built once in a temporary folder. It covers the handshake, queries for
 * device, printer and camera info, printer control requests, dropped input, and with a real
 * socket, keep-alive and reconnection. Printers added by one test stay in the shared database for
 * the others, so assertions check for containment rather than exact lists.
 */
package com.lanvodex.Netty.Client;

import static com.lanvodex.Netty.Client.ChannelTestSupport.ofType;
import static com.lanvodex.Netty.Client.ChannelTestSupport.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvodex.Config;
import com.lanvodex.Netty.Message.ControlCommand.ControlDevice;
import com.lanvodex.Netty.Message.Information.InfoPrinter;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.Proto.ControlDeviceProto;
import com.lanvodex.Netty.Message.Proto.ControlDeviceProto.ControlDevice.ControlType;
import com.lanvodex.Netty.Message.TcpMessage;
import com.lanvodex.TestDevice;
import com.lanvodex.device.DeviceService;
import com.lanvodex.printer.PrintJob;
import com.lanvodex.printer.PrintJobService;
import com.lanvodex.printer.Printer;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.PrinterStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CloudChannelTest {
    /**
     * Read once from the shared database so envelopes can be checked for this device's identity.
     */
    static String deviceUUID;

    @BeforeAll
    static void storage() throws Exception {
        // Creates the config, database and AI settings without starting any servers, so each test
        // builds its own channel.
        TestDevice.initStorage();
        deviceUUID = new DeviceService().getDeviceUUID();
    }

    static Printer addPrinter(String nickname, PrinterStatus status) throws Exception {
        // "no" marks a printer as not custom; the add-printer test shows that such a model must be
        // one the device knows.
        Printer printer = new Printer(nickname, "Creality Ender-3", "no");
        new PrinterService().createNewEntry(printer);
        new PrinterService().setPrinterStatus(printer.getPrinterUUID(), status);
        return printer;
    }

    /**
     * Collects the printer UUIDs from every INFO_PRINTER envelope, ignoring other types.
     */
    static List<String> printerUUIDs(List<TcpMessage> messages) {
        return ofType(messages, "INFO_PRINTER").stream()
                .map(m -> MessageParser.parsePrinterMessage(m.getMessageContent()).getPrinterUUID())
                .collect(Collectors.toList());
    }

    /**
     * The optional trailing arguments are, in order, the nickname, model name and isCustom flag of
     * ADD_PRINTER; give all three or none.
     */
    static ControlDeviceProto.ControlDevice controlDevice(ChannelTestSupport pm, ControlType type, String printerUUID, String... addPrinter) throws Exception {
        ControlDevice request = new ControlDevice();
        // The request id is derived from the type so that the check below ties the reply to this
        // request.
        request.setRequestId("request-" + type);
        request.setResponse("");
        request.setPrinterUUID(printerUUID);
        request.setControlType(type);
        if (addPrinter.length > 0) {
            request.setNickname(addPrinter[0]);
            request.setModelName(addPrinter[1]);
            request.setIsCustom(addPrinter[2]);
        }
        // Uses the last CONTROL_DEVICE envelope written back, decoded from the proto so its
        // response field can be read.
        ControlDeviceProto.ControlDevice reply = reply(pm.send("CONTROL_DEVICE", MessageBuilder.buildControlDevice(request)));
        assertEquals("request-" + type, reply.getRequestId());
        return reply;
    }

    @Test
    void handshakeSendsTheDeviceAndItsActivePrinters() throws Exception {
        Printer active = addPrinter("handshakeActive", PrinterStatus.connected);
        Printer idle = addPrinter("handshakeIdle", PrinterStatus.disconnected);
        ChannelTestSupport pm = new ChannelTestSupport();

        // Building the support object activates the channel, and the handler writes exactly one
        // CONNECT envelope without being asked.
        List<TcpMessage> connect = pm.written();
        assertEquals(1, connect.size());
        assertEquals("CONNECT", connect.get(0).getMessageType());
        assertEquals(deviceUUID, connect.get(0).getDeviceUUID());

        // An acknowledgement for another message UUID must not trigger the sync.
        pm.channel.writeInbound("received:some-other-message");
        assertTrue(pm.written().isEmpty());

        // Acknowledging the CONNECT by its UUID starts the sync: INFO_DEVICE comes first, then
        // INFO_PRINTER only for connected printers.
        pm.channel.writeInbound("received:" + connect.get(0).getMessageUUID());
        List<TcpMessage> sync = pm.written();
        assertEquals("INFO_DEVICE", sync.get(0).getMessageType());
        assertEquals("online", MessageParser.parseDeviceMessage(sync.get(0).getMessageContent()).getDeviceStatus());
        assertTrue(printerUUIDs(sync).contains(active.getPrinterUUID()));
        assertTrue(!printerUUIDs(sync).contains(idle.getPrinterUUID()));
    }

    @Test
    void clientKeepsAliveAndReconnects() throws Exception {
        // Port 0 takes a free port; the 20 s timeouts make accept and readLine fail instead of
        // hanging if the client misbehaves.
        try (ServerSocket server = new ServerSocket(0)) {
            // Config fields are static, so pointing them at this server also changes them for any
            // later test in the same run.
            Config.tcpHost = "localhost";
            Config.tcpPort = String.valueOf(server.getLocalPort());
            server.setSoTimeout(20000);
            new Thread(NettyClient.getNettyClient()).start();

            try (Socket first = server.accept()) {
                first.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
                assertEquals("CONNECT", MessageParser.parseMessage(in.readLine()).getMessageType());
                // After CONNECT the client sends "$" as a keep-alive line; closing this socket
                // must make it open a second connection with a new CONNECT.
                assertEquals("$", in.readLine());
            }
            try (Socket second = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(second.getInputStream()));
                assertEquals("CONNECT", MessageParser.parseMessage(in.readLine()).getMessageType());
            }
        }
    }

    @Test
    void queryInfoDeviceAnswersEachDetail() throws Exception {
        // A disconnected printer is still listed for PRINTER_LIST, unlike in the handshake sync.
        Printer printer = addPrinter("listed", PrinterStatus.disconnected);
        new PrintJobService().createNewEntry(new PrintJob("/tmp/listed.gcode", "print-listed", printer.getPrinterUUID()));
        ChannelTestSupport pm = new ChannelTestSupport();
        // Drains the CONNECT envelope so the following sends return only the replies.
        pm.written();

        List<TcpMessage> device = pm.send("QUERY_INFO_DEVICE", "DEVICE");
        assertEquals("c3pdevice", MessageParser.parseDeviceMessage(ofType(device, "INFO_DEVICE").get(0).getMessageContent()).getDeviceNickName());
        assertTrue(printerUUIDs(pm.send("QUERY_INFO_DEVICE", "PRINTER_LIST")).contains(printer.getPrinterUUID()));
        List<TcpMessage> jobs = ofType(pm.send("QUERY_INFO_DEVICE", "PRINT_JOB_LIST"), "INFO_PRINT_JOB");
        assertTrue(jobs.stream().anyMatch(m -> MessageParser.parsePrintJobMessage(m.getMessageContent()).getPrintUUID().equals("print-listed")));
        // An unknown detail name yields no envelope at all.
        assertTrue(pm.send("QUERY_INFO_DEVICE", "SOMETHING_ELSE").isEmpty());
    }

    @Test
    void queryInfoPrinterAnswersThatPrinter() throws Exception {
        Printer printer = addPrinter("queried", PrinterStatus.connected);
        ChannelTestSupport pm = new ChannelTestSupport();
        pm.written();

        List<TcpMessage> infos = ofType(pm.send("QUERY_INFO_PRINTER", printer.getPrinterUUID()), "INFO_PRINTER");
        assertEquals(1, infos.size());
        InfoPrinter info = MessageParser.parsePrinterMessage(infos.get(0).getMessageContent());
        assertEquals("queried", info.getPrinterName());
        assertEquals("connected", info.getPrinterStatus());
    }

    @Test
    void queryInfoCameraRestartsTheServiceAndReportsVideo0() throws Exception {
        Path sysDev = Files.createTempDirectory("video4linux");
        // An empty temporary folder stands in for the video device directory, so no video0 entry
        // exists at first.
        Config.linuxSysDev = sysDev.toString();
        ChannelTestSupport pm = new ChannelTestSupport();
        pm.written();

        List<TcpMessage> absent = ofType(pm.send("QUERY_INFO_CAMERA", ""), "INFO_CAMERA");
        assertEquals("disconnected", MessageParser.parseCameraMessage(absent.get(0).getMessageContent()).getCameraStatus());
        // The file named by the STUBS_RECORD environment variable must have recorded the service
        // restart command run on the query.
        assertTrue(Files.readString(Path.of(System.getenv("STUBS_RECORD"))).contains("systemctl restart tpcpilocal.service"));

        // Creating a video0 entry is enough for the next query to report the camera as connected.
        Files.createDirectories(sysDev.resolve("video0"));
        List<TcpMessage> present = ofType(pm.send("QUERY_INFO_CAMERA", ""), "INFO_CAMERA");
        assertEquals("connected", MessageParser.parseCameraMessage(present.get(0).getMessageContent()).getCameraStatus());
    }

    @Test
    void controlDeviceAddsListsAndDeletesPrinters() throws Exception {
        ChannelTestSupport pm = new ChannelTestSupport();
        pm.written();

        // Adding succeeds for a known model with isCustom "no" and for any model with "yes"; an
        // unknown model with "no" is refused.
        assertEquals("Printer Added", controlDevice(pm, ControlType.ADD_PRINTER, null, "known", "Creality Ender-3", "no").getResponse());
        assertEquals("Printer Added", controlDevice(pm, ControlType.ADD_PRINTER, null, "custom", "Garage Build", "yes").getResponse());
        assertEquals("Error adding printer", controlDevice(pm, ControlType.ADD_PRINTER, null, "unknown", "Garage Build", "no").getResponse());

        String listed = controlDevice(pm, ControlType.GET_PRINTERS, null).getResponse();
        assertTrue(listed.contains("\"known\"") && listed.contains("\"custom\"") && !listed.contains("\"unknown\""));

        // The reply text is not parsed for the UUID; it is looked up in the database by nickname
        // instead.
        String customUUID = new PrinterService().getAllPrinters().stream()
                .filter(p -> p.getPrinterNickName().equals("custom")).findFirst().get().getPrinterUUID();
        assertEquals("Printer deleted", controlDevice(pm, ControlType.DELETE_PRINTER, customUUID).getResponse());
        assertTrue(!controlDevice(pm, ControlType.GET_PRINTERS, null).getResponse().contains(customUUID));
    }

    @Test
    void unknownTypesAndBrokenLinesAreDroppedAndTheChannelGoesOn() {
        ChannelTestSupport pm = new ChannelTestSupport();
        pm.written();

        // An unknown message type is dropped, and so is a line that is not base64, with nothing
        // written back.
        assertTrue(pm.send("NOT_A_TYPE", "").isEmpty());
        pm.channel.writeInbound("this is not base64!");
        assertTrue(pm.written().isEmpty());
        // The channel must stay open, and a valid query afterwards is still answered with one
        // INFO_DEVICE.
        assertTrue(pm.channel.isOpen());
        assertEquals(1, ofType(pm.send("QUERY_INFO_DEVICE", "DEVICE"), "INFO_DEVICE").size());
    }
}
