package com.lanvodex.Netty.Message.Information;

import lombok.Getter;
import lombok.Setter;

/**
 * One print job as reported in INFO_PRINT_JOB.
 */
@Getter
@Setter
public class InfoPrintJob {
    private String printUUID;
    private String deviceUUID;
    private String printerUUID;
    private String gcodeFileKey;
    /**
     * printStatus is a plain string here, not the PrintStatus enum.
     */
    private String printStatus;
}
