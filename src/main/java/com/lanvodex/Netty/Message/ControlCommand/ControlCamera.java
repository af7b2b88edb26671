package com.lanvodex.Netty.Message.ControlCommand;

import lombok.Getter;
import lombok.Setter;

/**
 * CONTROL_CAMERA: a camera action, its trigger and the user who asked.
 */
@Getter
@Setter
public class ControlCamera {
    /**
     * Lombok makes a getter and setter for each field; each field stays null until set.
     */
    private String action;
    private String trigger;
    private String userId;
}
