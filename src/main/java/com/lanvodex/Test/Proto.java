/*
 * Runs a manual decoding check. main parses a fixed encoded string into a TcpMessage, takes its
 * content and decodes that content as printer information. Each helper decodes its input with a
 * single MessageParser method and prints the result as JSON through Gson.
 */
package com.lanvodex.Test;

import com.lanvodex.Netty.Message.ControlCommand.ControlDevice;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.lanvodex.Netty.Message.Information.InfoPrinter;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.Status.StatusTemperature;
import com.lanvodex.Netty.Message.TcpMessage;
import com.google.gson.Gson;

public class Proto {
    public static void main(String[] args) {
        String proto = "CiQyMTYzZjU4ZC04ZDY1LTQ2YTYtODY0MC01OWIzZGIwOGU0OGUSGDIwMjItMDMtMzFUMTU6MDA6NTErMDAwMBoLSU5GT19ERVZJQ0UiUENpQTRaakExWTJZMFpHSmhNRGt4WmpabE5EWTJNVFk0Wm1VeE1EWmhZbVJqTkJJR2IyNXNhVzVsR2djMVpHOTBNVE00SWdVeExqWXVNZz09KiA4ZjA1Y2Y0ZGJhMDkxZjZlNDY2MTY4ZmUxMDZhYmRjNA==";
        TcpMessage tcpMessage = MessageParser.parseMessage(proto);
        // The content is passed on as a string; main calls only the printer decoder, and the other
        // helpers exist for decoding other message kinds by hand.
        String msg = tcpMessage.getMessageContent();
        parseInfoPrinter(msg);
    }

    public static void parseControlDevice(String proto) {
        ControlDevice controlDevice = MessageParser.parseControlDevice(proto);
        // A fresh Gson is built for each call; the decoded object is printed with its fields as
        // JSON to standard output.
        System.out.println(new Gson().toJson(controlDevice));
    }

    public static void parseTemp(String proto) {
        StatusTemperature statusTemperature = MessageParser.parseStatusTemperatureMessage(proto);
        System.out.println(new Gson().toJson(statusTemperature));
    }

    public static void parseInfoPrinter(String proto) {
        InfoPrinter infoPrinter = MessageParser.parsePrinterMessage(proto);
        System.out.println(new Gson().toJson(infoPrinter));
    }

    public static void parseInfoDevice(String proto) {
        InfoDevice infoDevice = MessageParser.parseDeviceMessage(proto);
        System.out.println(new Gson().toJson(infoDevice));
    }


}
