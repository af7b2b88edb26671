/*
 * Plain data holder for one printer's UUID, status, sub-status, name, model and firmware, filled
 * through Lombok setters.
 */
package com.lanvodex.Netty.Message.Information;

import lombok.Getter;
import lombok.Setter;

/**
 * One printer as reported in INFO_PRINTER.
 */
@Getter
@Setter
public class InfoPrinter {
    private String printerUUID;
    private String printerStatus;
    private String printerName;
    private String printerModel;
    private String subStatus;
    private String firmware;
}
