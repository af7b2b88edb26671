package com.lanvodex.printer;

import static com.lanvodex.Netty.Client.ChannelTestSupport.controlDevice;
import static com.lanvodex.Netty.Client.ChannelTestSupport.ofType;
import static com.lanvodex.Netty.Client.ChannelTestSupport.reply;
import static com.lanvodex.TestDevice.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvodex.Netty.Client.ChannelTestSupport;
import com.lanvodex.Netty.Message.ControlCommand.ControlDevice;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.Proto.ControlDeviceProto.ControlDevice.ControlType;
import com.lanvodex.Netty.Message.TcpMessage;
import com.lanvodex.TestDevice;
import com.lanvodex.device.ExternalDeviceManagement;
import com.lanvodex.http.helper.HttpServerInit;
import com.lanvodex.printer.commands.HeatingElement;
import com.lanvodex.printer.temp.TemperatureTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Printer jobs against stubs/marlin_printer.py on /dev/ttyACM7 (and /dev/ttyACM8); the printer
 * connected first stays connected until the port loss at the end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialPrinterTest {
    static PrinterStandIn standIn;
    static PrinterStandIn spare;
    static Printer printer;
    static ChannelTestSupport pm;

    /**
     * Storage is set up before any PrinterService call, and the HTTP server is started here for
     * the requests in test 5. The printer is only registered at this point; test 1 makes the
     * connection.
     */
    @BeforeAll
    static void start() throws Exception {
        TestDevice.initStorage();
        new HttpServerInit();
        // PrinterStandIn polls for /dev/ttyACM7 at most 50 times, 100 ms apart (5 s), and goes on
        // even if the link has not appeared by then.
        standIn = new PrinterStandIn("ttyACM7", 0);
        printer = new Printer("serial", "Creality Ender-3", "no");
        new PrinterService().createNewEntry(printer);
        pm = new ChannelTestSupport();
    }

    /**
     * spare is only created in test 5, so it is still null if that test did not run or failed
     * before creating it.
     */
    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
        if (spare != null) {
            spare.stop();
        }
    }

    /**
     * Every request built here targets the shared printer's UUID. Test 5 therefore works on a
     * second printer through the HTTP API instead.
     */
    static ControlDevice controlRequest(ControlType type) {
        ControlDevice request = new ControlDevice();
        request.setRequestId("request");
        request.setResponse("");
        request.setPrinterUUID(printer.getPrinterUUID());
        request.setControlType(type);
        return request;
    }

    /**
     * Each request goes out as a CONTROL_DEVICE message whose content is MessageBuilder's encoding
     * of the request. Callers pick the answer out of the returned messages with reply or ofType.
     */
    static List<TcpMessage> send(ControlDevice request) {
        pm.written();
        return pm.send("CONTROL_DEVICE", MessageBuilder.buildControlDevice(request));
    }

    /**
     * Gives the reply's response text. Most commands answer "Command sent", while M114 and M105
     * answer with JSON, as test 2 checks.
     */
    static String gcode(String command) throws Exception {
        ControlDevice request = controlRequest(ControlType.GCODE_COMMAND);
        request.setCommand(command);
        return reply(send(request)).getResponse();
    }

    /**
     * Reads the status through a new PrinterService rather than the local Printer object, so it
     * sees the stored state. name() gives the enum constant's name, which the tests compare with
     * lowercase words such as "connected".
     */
    static String printerStatus() throws Exception {
        return new PrinterService().getPrinter(printer.getPrinterUUID()).getPrinterStatus().name();
    }

    @Test
    @Order(1)
    void controlDeviceListsPortsConnectsAndDisconnects() throws Exception {
        // The quotes around ttyACM7 make the check match a whole list entry, so a port such as
        // ttyACM70 would not satisfy it.
        assertTrue(reply(send(controlRequest(ControlType.GET_COM_PORTS))).getResponse().contains("\"ttyACM7\""));

        ControlDevice connect = controlRequest(ControlType.CONNECT_PRINTER);
        connect.setPort("ttyACM7");
        // The first connect uses baud detection ("AUTO"). The second, on the same request object,
        // fixes 115200 after a disconnect.
        connect.setBaudRate("AUTO");
        List<TcpMessage> connected = send(connect);
        assertEquals("Printer Connected", reply(connected).getResponse());
        // A successful connect returns an INFO_PRINTER message alongside the reply, and its status
        // already reads "connected".
        assertEquals("connected", MessageParser.parsePrinterMessage(ofType(connected, "INFO_PRINTER").get(0).getMessageContent()).getPrinterStatus());
        assertEquals("1-1", new PrinterService().getPrinter(printer.getPrinterUUID()).getKernel());

        assertEquals("Printer Disconnected", reply(send(controlRequest(ControlType.DISCONNECT_PRINTER))).getResponse());
        assertEquals("disconnected", printerStatus());

        // This second connection stays up for the rest of the class; no later test connects this
        // printer again.
        connect.setBaudRate("115200");
        assertEquals("Printer Connected", reply(send(connect)).getResponse());
        assertEquals("connected", printerStatus());
    }

    @Test
    @Order(2)
    void gcodeCommandsAnswerTemperaturePositionAndEcho() throws Exception {
        // The M104 target of 200 set here is what the M105 answer below reports as
        // targetNozzleTemp. The G1 move sets the position that M114 reports as X 10.0, Y 20.0, Z
        // 0.3 and E 0.0.
        assertEquals("Command sent", gcode("M104 S200"));
        assertEquals("Command sent", gcode("G1 X10 Y20 Z0.3"));
        assertEquals("{\"X\":10.0,\"Y\":20.0,\"Z\":0.3,\"E\":0.0}", gcode("M114"));
        JsonObject temps = JsonParser.parseString(gcode("M105")).getAsJsonObject();
        assertEquals(200.0, temps.get("targetNozzleTemp").getAsDouble());
        assertEquals(0.0, temps.get("targetBedTemp").getAsDouble());
        // Current temperatures are only checked for presence, with no values asserted.
        assertTrue(temps.has("currentNozzleTemp") && temps.has("currentBedTemp"));

        ControlDevice unknown = controlRequest(ControlType.GCODE_COMMAND);
        unknown.setCommand("FOO");
        // An unknown command yields two CONTROL_DEVICE messages, in this order: first the
        // printer's echo line, then the usual "Command sent".
        List<TcpMessage> answers = ofType(send(unknown), "CONTROL_DEVICE");
        assertEquals("echo:Unknown command: \"FOO\"", controlDevice(answers.get(0)).getResponse());
        assertEquals("Command sent", controlDevice(answers.get(1)).getResponse());
    }

    @Test
    @Order(3)
    void temperatureIsReportedOnQueryAndEveryFewSeconds() throws Exception {
        pm.written();
        // The printer's UUID is the whole message content of the query. The reply must list both
        // the bed (B) and the hotend (E1).
        List<TcpMessage> queried = ofType(pm.send("QUERY_STATUS_TEMPERATURE", printer.getPrinterUUID()), "STATUS_TEMPERATURE");
        String elements = MessageParser.parseStatusTemperatureMessage(queried.get(0).getMessageContent()).getJsonMessage();
        assertTrue(elements.contains("\"elementName\":\"B\"") && elements.contains("\"elementName\":\"E1\""));

        // After the task is scheduled, await waits, with 12 as its limit, for a STATUS_TEMPERATURE
        // pushed without a query, and the test checks that it names this printer.
        TemperatureTask.scheduleTemperatureTask();
        TcpMessage periodic = pm.await(12, m -> m.getMessageType().equals("STATUS_TEMPERATURE"));
        assertEquals(printer.getPrinterUUID(), MessageParser.parseStatusTemperatureMessage(periodic.getMessageContent()).getPrinterUUID());
    }

    @Test
    @Order(4)
    void printerManagerParamsSendMarlinLines() throws Exception {
        String uuid = printer.getPrinterUUID();
        // Expected mapping, traced against the list below: true gives M17 and false gives M84.
        // moveAxis with true wraps the move in G91 and G90, while with false it sends the G0
        // alone. Bed 59.5 becomes M140 S60 and hotend 209.4 becomes M104 S209. Fan 50 becomes M106
        // S128, which is 50% of 255 (127.5) rounded. moveE 5 becomes M83, G1 E5.0, M82.
        PrinterManagerParams.toggleStepperMotors(uuid, true);
        PrinterManagerParams.toggleStepperMotors(uuid, false);
        PrinterManagerParams.moveAxis(uuid, 1, 2, 3, 1500, true);
        PrinterManagerParams.moveAxis(uuid, 4, 5, 6, 3000, false);
        PrinterManagerParams.autoHome(uuid, "X");
        PrinterManagerParams.setTemperature(uuid, HeatingElement.B, 59.5);
        PrinterManagerParams.setTemperature(uuid, HeatingElement.E1, 209.4);
        PrinterManagerParams.setFanSpeed(uuid, 50);
        PrinterManagerParams.moveE(uuid, 5);

        List<String> received = standIn.received();
        // M105 lines are dropped so that temperature queries, such as those from the task
        // scheduled in test 3, cannot interleave with the checked sequence.
        received.removeIf(line -> line.equals("M105"));
        List<String> expected = List.of("M17", "M84", "G91", "G0 X1.0 Y2.0 Z3.0 F1500", "G90", "G0 X4.0 Y5.0 Z6.0 F3000",
                "G28 X", "M140 S60", "M104 S209", "M106 S128", "M83", "G1 E5.0", "M82");
        // Only the tail of the log is compared, because lines from earlier tests, such as M104
        // S200 and FOO, come before it.
        assertEquals(expected, received.subList(received.size() - expected.size(), received.size()));
    }

    @Test
    @Order(5)
    void httpApiConnectsAndListsWithItsErrorAnswers() throws Exception {
        String uuid = printer.getPrinterUUID();
        spare = new PrinterStandIn("ttyACM8", 0);
        assertTrue(request("GET", "/communications/comPorts/all").body().contains("\"ttyACM8\""));
        assertTrue(request("GET", "/communications/comPorts/unknown").body().contains("\"ttyACM8\""));
        assertTrue(request("GET", "/communications/printers/all").body().contains(uuid));
        assertTrue(request("GET", "/communications/printers/active").body().contains(uuid));

        // A fresh, disconnected printer is used so that the first two requests fail only on the
        // port: ttyACM99 does not exist and ttyACM7 is held by the printer from test 1.
        Printer other = new Printer("other", "Creality Ender-3", "no");
        new PrinterService().createNewEntry(other);
        String connectOther = "/communications/connectPrinter?baudRate=115200&printerUUID=" + other.getPrinterUUID();
        HttpResponse<String> unknownPort = request("POST", connectOther + "&comPort=ttyACM99");
        assertEquals(400, unknownPort.statusCode());
        assertEquals("comPort ttyACM99 was not found", unknownPort.body());
        HttpResponse<String> portInUse = request("POST", connectOther + "&comPort=ttyACM7");
        assertEquals(400, portInUse.statusCode());
        assertEquals("comPort ttyACM7 is occupied", portInUse.body());
        // The reverse case uses a free port with the already connected printer, which is refused
        // on the printer's state.
        HttpResponse<String> busyPrinter = request("POST", "/communications/connectPrinter?baudRate=115200&comPort=ttyACM8&printerUUID=" + uuid);
        assertEquals(400, busyPrinter.statusCode());
        assertEquals("Printer " + uuid + " is not disconnected", busyPrinter.body());

        // The other printer is disconnected again at once, so it drops out of the active list.
        assertEquals("Printer connected", request("POST", connectOther + "&comPort=ttyACM8").body());
        assertTrue(request("GET", "/communications/printers/active").body().contains(other.getPrinterUUID()));
        assertEquals("Printer disconnected", request("POST", "/communications/disconnectPrinter?printerUUID=" + other.getPrinterUUID()).body());
        assertFalse(request("GET", "/communications/printers/active").body().contains(other.getPrinterUUID()));
    }

    @Test
    @Order(6)
    void detectPrinterAddsACustomEnder3() throws Exception {
        int before = new PrinterService().getAllPrinters().size();
        // The returned messages are ignored and the printer list is read right after send returns,
        // so the test relies on detection having finished by then. It also takes the last entry of
        // getAllPrinters to be the new one.
        pm.send("DETECT_PRINTER", "");
        List<Printer> after = new PrinterService().getAllPrinters();
        assertEquals(before + 1, after.size());
        Printer detected = after.get(after.size() - 1);
        assertEquals("Creality Ender-3", detected.getPrinterModelName());
        assertTrue(detected.isCustom);
    }

    @Test
    @Order(7)
    void lostPortDisconnectsThePrinter() throws Exception {
        // The device monitor is started and given 2 s to run before the port goes away.
        ExternalDeviceManagement.monitorExternalDevices();
        Thread.sleep(2000);
        pm.written();
        standIn.stop();

        // The match also checks the UUID, because INFO_PRINTER messages for other printers would
        // satisfy the type check alone.
        TcpMessage info = pm.await(10, m -> m.getMessageType().equals("INFO_PRINTER")
                && MessageParser.parsePrinterMessage(m.getMessageContent()).getPrinterUUID().equals(printer.getPrinterUUID()));
        assertEquals("disconnected", MessageParser.parsePrinterMessage(info.getMessageContent()).getPrinterStatus());
        assertEquals("disconnected", printerStatus());
        // its USB kernel now names no tty
        assertFalse(new PrinterService().tryReconnect(printer.getPrinterUUID()));
    }
}
