package com.lanvodex.printer.temp;

import lombok.Getter;
import lombok.Setter;

/**
 * The hotend and bed temperatures that a print last asked for.
 */
@Getter
@Setter
public class PrinterTarget {
    /**
     * Whole numbers, matching the int target that MarlinSetTempHandler takes.
     */
    private int hotendTemp;
    private int bedTemp;
}
