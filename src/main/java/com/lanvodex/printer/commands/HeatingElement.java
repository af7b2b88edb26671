package com.lanvodex.printer.commands;

/**
 * The heating elements of a printer: the bed and the first hotend.
 */
public enum HeatingElement {
    /**
     * MarlinSetTempHandler picks M140 only for B; any other element gets M104.
     */
    B,
    E1
}
