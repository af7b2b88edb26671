package com.lanvodex.monitor;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One event for the relayer: the device, the event code, its JSON message and the printer.
 */
@Getter
@AllArgsConstructor
public class EventMessage {
    /**
     * Fields are final and set only by the all-args constructor, in this order.
     */
    private final String deviceUUID;
    private final String event;
    private final String message;
    private final String printerUUID;
}
