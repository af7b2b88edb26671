package com.lanvodex.Netty.Message.ControlCommand;

import lombok.Getter;
import lombok.Setter;

/**
 * CONTROL_PRINT_JOB: an action on a print and the G-code file it prints.
 */
@Getter
@Setter
public class ControlPrintJob {
    private String deviceUUID;
    private String printUUID;
    private String printerUUID;
    private String gcodeFileKey;
    private String action;
    /**
     * Every field is a string and stays null until its setter is called.
     */
    private String gcodeLink;
}
