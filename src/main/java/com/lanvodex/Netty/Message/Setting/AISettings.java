/*
 * Holds AI detection settings: an enabled flag, sensitivity, event type and trigger, a relayer
 * endpoint, a device ID and a user ID. The enabled flag and the device ID are written both to an
 * instance field and to a static copy. Their getters read the static copy, so every instance
 * reports the last value set through any instance. setAiSettings copies another object's values
 * into this one and records that object as the static instance that getAiSettings returns.
 */
package com.lanvodex.Netty.Message.Setting;

public class AISettings {
    private Boolean aiEnabled;
    /**
     * Shared by all instances: the constructor and setAiEnable write it, and getAiEnable reads it
     * in place of aiEnabled.
     */
    private static Boolean sharedAiEnabled;
    private double aiSensitivity;
    private int eventType;
    private int eventTrigger;
    private String relayerEndpoint;
    private String deviceID;

    /**
     * Static counterpart of deviceID; getDeviceID returns this, so one instance's setDeviceID
     * changes what every instance reports.
     */
    private static String deviceUUID;
    /**
     * Null until setAiSettings first runs; getStaticUserID reads userID from this object, not from
     * the instance it is called on.
     */
    private static AISettings aiSettings;
    private String userID;



    public AISettings(){
    }

    public AISettings(Boolean aiEnable, double sensitivity, int eventType, int eventTrigger, String relayerEndpoint, String deviceID) {
        this.aiEnabled = aiEnable;
        this.sharedAiEnabled = aiEnable;
        this.aiSensitivity = sensitivity;
        this.eventType = eventType;
        this.eventTrigger = eventTrigger;
        this.relayerEndpoint = relayerEndpoint;
        this.deviceID = deviceID;
        this.deviceUUID = deviceID;
    }

    public Boolean getAiEnable() {
        return sharedAiEnabled;
    }

    public void setAiEnable(Boolean aiEnabled) {
        this.aiEnabled = aiEnabled;
        this.sharedAiEnabled = aiEnabled;
    }

    public double getSensitivity() {
        return aiSensitivity;
    }

    public void setSensitivity(double sensitivity) {
        this.aiSensitivity = sensitivity;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getEventTrigger() {
        return eventTrigger;
    }

    public void setEventTrigger(int eventTrigger) {
        this.eventTrigger = eventTrigger;
    }

    public String getRelayerEndpoint() {
        return relayerEndpoint;
    }

    public void setRelayerEndpoint(String relayerEndpoint) {
        this.relayerEndpoint = relayerEndpoint;
    }

    public String getDeviceID() {
        return deviceUUID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
        this.deviceUUID = deviceID;
    }
    public static AISettings getAiSettings(){
        return aiSettings;
    }
    public void setAiSettings(AISettings settings){
        this.aiSensitivity = settings.getSensitivity();
        // These getters return the static enabled flag and device ID, so the copied values are the
        // latest ones set anywhere, not only those of settings.
        this.aiEnabled = settings.getAiEnable();
        this.eventType = settings.getEventType();
        this.eventTrigger = settings.getEventTrigger();
        this.relayerEndpoint = settings.getRelayerEndpoint();
        this.deviceID = settings.getDeviceID();
        aiSettings = settings;
    }
    public String getUserID(){
        return this.userID;
    }
    public String getStaticUserID(){
        return this.aiSettings.userID;
    }
    public void setUserID(String id){
        this.userID = id;
    }


}
