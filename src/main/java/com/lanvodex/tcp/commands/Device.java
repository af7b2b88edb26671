/*
 * ORMLite entity for the DEVICE table holding the device's identity, model, software version and
 * password, with accessors generated by Lombok; only the TCP status is computed rather than
 * stored.
 */
package com.lanvodex.tcp.commands;

import com.lanvodex.Netty.Client.NettyClientMessageHandler;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Getter;
import lombok.Setter;

/**
 * ORMLite entity of this device, one row.
 */
@Getter
@Setter
@DatabaseTable(tableName = "DEVICE")
public class Device {
    /**
     * Primary key, so ORMLite lookups and updates by id use this UUID.
     */
    @DatabaseField(id = true)
    private String deviceUUID;
    @DatabaseField
    private String deviceNickName;
    @DatabaseField
    private String modelName;
    @DatabaseField
    private String deviceSoftwareVersion;
    @DatabaseField
    private String password;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows it reads.
     */
    public Device() {
    }

    /**
     * The argument order differs from the field order: nickname, model, UUID, version, password.
     */
    public Device(String deviceNickName, String modelName, String deviceUUID, String deviceSoftwareVersion, String password) {
        this.deviceNickName = deviceNickName;
        this.modelName = modelName;
        this.deviceUUID = deviceUUID;
        this.deviceSoftwareVersion = deviceSoftwareVersion;
        this.password = password;
    }

    /**
     * "online" while the TCP channel to the print manager is up, else "offline".
     */
    public String getTCPStatus() {
        // Reads the static context held by the client handler, so the answer reflects the live
        // channel, not a stored column.
        return NettyClientMessageHandler.getCtx() != null ? "online" : "offline";
    }
}
