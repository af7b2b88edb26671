package com.lanvodex.Netty.Message.Status.Temperature;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One heating element of a printer: its HeatingElement name, current and target temperature.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TemperatureElement {
    private String elementName;
    /**
     * Doubles keep fractional readings, e.g. 210.5, as they are.
     */
    private double currentTemp;
    private double presetTemp;
}
