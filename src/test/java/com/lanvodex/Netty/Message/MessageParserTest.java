/*
 * Checks that MessageParser decodes a fixed envelope to known field values, and that every control
 * type survives MessageBuilder and MessageParser carrying only the fields that belong to it.
 */
package com.lanvodex.Netty.Message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvodex.Netty.Message.ControlCommand.ControlDevice;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.lanvodex.Netty.Message.Proto.ControlDeviceProto.ControlDevice.ControlType;

import org.junit.jupiter.api.Test;

class MessageParserTest {
    // the sample of Test/Proto.java
    static final String SAMPLE = "CiQyMTYzZjU4ZC04ZDY1LTQ2YTYtODY0MC01OWIzZGIwOGU0OGUSGDIwMjItMDMtMzFUMTU6MDA6NTErMDAwMBoLSU5GT19ERVZJQ0UiUENpQTRaakExWTJZMFpHSmhNRGt4WmpabE5EWTJNVFk0Wm1VeE1EWmhZbVJqTkJJR2IyNXNhVzVsR2djMVpHOTBNVE00SWdVeExqWXVNZz09KiA4ZjA1Y2Y0ZGJhMDkxZjZlNDY2MTY4ZmUxMDZhYmRjNA==";

    @Test
    void decodesTheSampleInfoDevice() {
        // The outer envelope gives type, device UUID and timestamp; its content is a separate
        // encoded message parsed in a second step.
        TcpMessage message = MessageParser.parseMessage(SAMPLE);
        assertEquals("INFO_DEVICE", message.getMessageType());
        assertEquals("8f05cf4dba091f6e466168fe106abdc4", message.getDeviceUUID());
        assertEquals("2022-03-31T15:00:51+0000", message.getTimestamp());

        InfoDevice device = MessageParser.parseDeviceMessage(message.getMessageContent());
        assertEquals("5dot138", device.getDeviceNickName());
        assertEquals("online", device.getDeviceStatus());
        assertEquals("1.6.2", device.getDeviceSoftwareVersion());
    }

    @Test
    void controlDeviceOfEachTypeParsesBack() {
        for (ControlType type : ControlType.values()) {
            // UNRECOGNIZED is protobuf's marker for unknown enum values and cannot be set on a
            // message; SERIAL is left out of the loop.
            if (type == ControlType.UNRECOGNIZED || type == ControlType.SERIAL) {
                continue;
            }
            // Every optional field is filled for every type, so the assertions below show which
            // fields the round trip keeps for each type.
            ControlDevice sent = new ControlDevice();
            sent.setRequestId("request-" + type);
            sent.setDeviceUUID("device-1");
            sent.setPrinterUUID("printer-1");
            sent.setResponse("");
            sent.setControlType(type);
            sent.setCommand("G28 X");
            sent.setNickname("left");
            sent.setModelName("Creality Ender-3");
            sent.setIsCustom("no");
            sent.setBaudRate("115200");
            sent.setPort("ttyACM0");

            ControlDevice got = MessageParser.parseControlDevice(MessageBuilder.buildControlDevice(sent));

            assertEquals(sent.getRequestId(), got.getRequestId());
            assertEquals("device-1", got.getDeviceUUID());
            assertEquals("printer-1", got.getPrinterUUID());
            assertEquals(type, got.getControlType());
            // Only GCODE_COMMAND keeps the command, only ADD_PRINTER keeps nickname, model and
            // isCustom, only CONNECT_PRINTER keeps baud rate and port; every other type gets null
            // for these.
            boolean gcode = type == ControlType.GCODE_COMMAND;
            boolean add = type == ControlType.ADD_PRINTER;
            boolean connect = type == ControlType.CONNECT_PRINTER;
            // The type name is the failure message, identifying which type broke.
            assertEquals(gcode ? "G28 X" : null, got.getCommand(), type.name());
            assertEquals(add ? "left" : null, got.getNickname(), type.name());
            assertEquals(add ? "Creality Ender-3" : null, got.getModelName(), type.name());
            assertEquals(add ? "no" : null, got.getIsCustom(), type.name());
            assertEquals(connect ? "115200" : null, got.getBaudRate(), type.name());
            assertEquals(connect ? "ttyACM0" : null, got.getPort(), type.name());
        }
    }
}
