package com.lanvodex.Netty.Message.Status;

import lombok.Getter;
import lombok.Setter;

/**
 * STATUS_CONSOLE: the lines lately sent to one printer.
 */
@Getter
@Setter
public class StatusConsole {
    private String printerUUID;
    /**
     * ConsoleBuffer fills this with its lines joined by "\n", oldest first.
     */
    private String terminalData;
}
