/*
 * ORMLite row for a printer model, keyed by modelName, with its manufacturer and X, Y and Z build
 * volume.
 */
package com.lanvodex.printer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity of a known printer model (filled from printer_models.json).
 */
@DatabaseTable(tableName = "PRINTER_INFO")
public class PrinterInfo {
    /**
     * Public name of the id column, also used by the annotation below.
     */
    public static final String COL_MODEL_NAME = "modelName";

    @DatabaseField(id = true, columnName = COL_MODEL_NAME)
    private String modelName;
    @DatabaseField
    private String manufacturer;
    @DatabaseField
    private int buildVolumeX;
    @DatabaseField
    private int buildVolumeY;
    @DatabaseField
    private int buildVolumeZ;

    public PrinterInfo() {
    }
}
