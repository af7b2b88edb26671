/*
 * Connection and activity states stored in each Printer row.
 */
package com.lanvodex.printer;

public enum PrinterStatus {
    connected,
    disconnected,
    printing
}
