package com.lanvodex.Netty.Message.Status;

import lombok.Getter;
import lombok.Setter;

/**
 * STATUS_PRINT_PROGRESS: the progress of one print as JSON.
 */
@Getter
@Setter
public class StatusPrintProgress {
    private String printUUID;
    /**
     * The JSON that PrintingProgress.reportPrintingProgress builds, already serialized.
     */
    private String printProgressJson;
}
