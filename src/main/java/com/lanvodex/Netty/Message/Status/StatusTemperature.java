package com.lanvodex.Netty.Message.Status;

import lombok.Getter;
import lombok.Setter;

/**
 * STATUS_TEMPERATURE: the printer's heating elements as a JSON array.
 */
@Getter
@Setter
public class StatusTemperature {
    private String printerUUID;
    /**
     * Serialized by Gson in TemperatureTask.generateStatusTemperature.
     */
    private String jsonMessage;
}
