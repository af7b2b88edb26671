/*
 * Holds a bounded, synchronized queue of console lines for one printer. It flushes them upstream
 * as a single newline-joined STATUS_CONSOLE message.
 */
package com.lanvodex.printer.communications;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageType;
import com.lanvodex.Netty.Message.Status.StatusConsole;
import com.lanvodex.device.DeviceService;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The latest lines sent to a printer during its print job.
 */
public class ConsoleBuffer {
    private static final int MAX_LINES = 100;
    private final Deque<String> lines = new ArrayDeque<>();

    public synchronized void addLine(String line) {
        // At 100 lines the oldest line is dropped first, so the queue never grows past MAX_LINES.
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(line);
    }

    /**
     * Sends STATUS_CONSOLE with the lines held, then empties the buffer.
     */
    public void reportConsoleData(String printerUUID) {
        String terminalData;
        // Joining and clearing under one lock means no line added in between is lost. The network
        // send then runs outside the lock.
        synchronized (this) {
            terminalData = String.join("\n", lines);
            lines.clear();
        }
        // An empty buffer still sends a message, with empty terminal data.
        StatusConsole console = new StatusConsole();
        console.setPrinterUUID(printerUUID);
        console.setTerminalData(terminalData);
        String msg = MessageBuilder.buildTCPMessage(new DeviceService().getDeviceUUID(), MessageType.STATUS_CONSOLE,
                MessageBuilder.buildStatusConsole(console));
        ClientOutboundMessageService.sendProtobufString(msg);
    }
}
