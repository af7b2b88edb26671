/*
 * Describes one print job as a row of the PRINT_JOB table through ORMLite annotations, with the
 * column name constants shared by the queries in PrintJobService. Annotated fields are persisted,
 * while totalLayers, hasDetectableSlicer and thisLayer carry no column annotation and live only in
 * memory, with Lombok generating their accessors. The UUIDs and the gcode path have no setters, so
 * after construction they change only when the ORM fills the object from a row.
 */
package com.lanvodex.printer;

import com.lanvodex.printer.communications.PrintStatus;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Getter;
import lombok.Setter;

@DatabaseTable(tableName = PrintJob.PRINT_JOB_TABLE_NAME)
public class PrintJob {
    public static final String PRINT_JOB_TABLE_NAME = "PRINT_JOB";
    public static final String COL_PRINT_UUID = "PRINT_UUID";
    public static final String COL_LINES_PROCESSED = "LINES_PROCESSED";
    public static final String COL_GCODE_PATH = "GCODE_PATH";
    public static final String COL_PRINT_STATUS = "PRINT_STATUS";
    public static final String COL_PRINTER_UUID = "PRINTER_UUID";
    public static final String COL_CURRENT_LAYER = "CURRENT_LAYER";
    public static final String COL_CURRENT_ZVAL = "CURRENT_ZVAL";
    public static final String COL_ABSOLUTE_POSITION = "ABSOLUTE_POSITION";



    /**
     * The print UUID is the primary key, so createIfNotExists and the UUID lookups in
     * PrintJobService match on it.
     */
    @DatabaseField(columnName = COL_PRINT_UUID, id = true)
    private String printUUID;

    /**
     * The column default of zero matches the value the job constructor sets.
     */
    @DatabaseField(columnName = COL_LINES_PROCESSED, dataType = DataType.LONG, defaultValue = "0")
    private long linesProcessed;

    @DatabaseField(columnName = COL_GCODE_PATH, dataType = DataType.STRING)
    private String gcodePath;

    @DatabaseField(columnName = COL_PRINT_STATUS)
    private PrintStatus printStatus;

    @DatabaseField(columnName = COL_PRINTER_UUID)
    private String printerUUID;

    @DatabaseField(columnName = COL_CURRENT_LAYER)
    private int currentLayer;

    @DatabaseField(columnName = COL_CURRENT_ZVAL)
    private double currentZVal;

    @DatabaseField(columnName = COL_ABSOLUTE_POSITION)
    private boolean absPos;

    /**
     * Without a column annotation this value, like the two below, is lost when a job is read back
     * from the database.
     */
    @Getter @Setter
    private int totalLayers;

    @Getter @Setter
    private boolean hasDetectableSlicer;

    @Getter @Setter
    private int thisLayer;

    /**
     * Starts a job in printing state with counters at zero and absolute positioning.
     */
    public PrintJob(String gcodeFilePath, String printUUID, String printerUUID) {
        this.printUUID = printUUID;
        this.linesProcessed = 0L;
        this.gcodePath = gcodeFilePath;
        this.printStatus = PrintStatus.printing;
        this.printerUUID = printerUUID;
        this.currentLayer = 0;
        this.currentZVal = 0.0;
        this.absPos = true;
        this.totalLayers = 0;
        this.hasDetectableSlicer = false;
        this.thisLayer = 0;
    }

    /**
     * ORMLite builds instances through this no-argument constructor when reading rows, leaving
     * each field at its Java default until filled.
     */
    public PrintJob() {

    }

    public String getPrintUUID() {
        return printUUID;
    }

    public long getLinesProcessed() {
        return linesProcessed;
    }

    public String getGcodePath() {
        return gcodePath;
    }

    public PrintStatus getPrintStatus() {
        return printStatus;
    }

    /**
     * Returns the same field as getGcodePath.
     */
    public String getGcodeFilePath() {
        return gcodePath;
    }

    public String getPrinterUUID() {
        return printerUUID;
    }

    public int getCurrentLayer() { return currentLayer; }

    public double getCurrentZVal() {
        return currentZVal;
    }

    public boolean isAbsPos() {
        return absPos;
    }

    public void setLinesProcessed(long linesProcessed) {
        this.linesProcessed = linesProcessed;
    }

    public void setPrintStatus(PrintStatus printStatus) {
        this.printStatus = printStatus;
    }

    public void setCurrentLayer(int currentLayer) {
        this.currentLayer = currentLayer;
    }

    public void setCurrentZVal(double currentZVal) {
        this.currentZVal = currentZVal;
    }

    public void setAbsPos(boolean absPos) {
        this.absPos = absPos;
    }

}
