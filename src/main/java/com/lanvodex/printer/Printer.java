package com.lanvodex.printer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * ORMLite entity of a printer; the column names are the field names that PrinterService queries.
 */
@DatabaseTable(tableName = "PRINTER")
public class Printer {
    /**
     * NO_KERNEL is null, so test for it with == or a null check, not equals.
     */
    public static final String NO_KERNEL = null;

    /**
     * Package-private, unlike the other columns, so classes in this package can read it directly.
     */
    @DatabaseField(id = true)
    String printerUUID;
    @DatabaseField
    private String printerNickName;
    @DatabaseField
    private String printerModelName;
    @DatabaseField
    private PrinterStatus printerStatus;
    @DatabaseField
    private String comPort;
    @DatabaseField
    private String usbKernel;
    @DatabaseField
    private boolean deleted;
    @DatabaseField
    boolean isCustom;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads.
     */
    public Printer() {
    }

    /**
     * A new printer, disconnected, with a random UUID; isCustom "yes" or "true" marks a model that
     * need not be known.
     */
    public Printer(String printerNickName, String printerModelName, String isCustom) {
        this.printerUUID = UUID.randomUUID().toString();
        this.printerNickName = printerNickName;
        this.printerModelName = printerModelName;
        this.printerStatus = PrinterStatus.disconnected;
        // The port starts as the string "0", not null.
        this.comPort = "0";
        this.usbKernel = NO_KERNEL;
        this.deleted = false;
        // Any other value, null included, makes the printer not custom; the comparison ignores
        // case.
        this.isCustom = "yes".equalsIgnoreCase(isCustom) || "true".equalsIgnoreCase(isCustom);
    }

    public String getPrinterUUID() {
        return printerUUID;
    }

    public String getPrinterNickName() {
        return printerNickName;
    }

    public String getPrinterModelName() {
        return printerModelName;
    }

    public PrinterStatus getPrinterStatus() {
        return printerStatus;
    }

    public String getComPort() {
        return comPort;
    }

    public String getKernel() {
        return usbKernel;
    }
}
