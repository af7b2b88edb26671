package com.lanvodex.monitor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity of a camera monitor; CameraService makes its table.
 */
@DatabaseTable(tableName = "MONITOR")
public class Monitor {
    @DatabaseField(id = true)
    private String id;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads.
     */
    public Monitor() {
    }
}
