/*
 * Loads process-wide settings into public static fields in two stages: first a config.properties
 * bundled on the classpath, holding database, server, version and remote storage values, then a
 * JSON file whose path is passed to the constructor, holding local folder paths, the log file path
 * and an optional debug flag. The instance stores nothing itself. Constructing it is what fills
 * the statics, which other code then reads directly, so construction must come before any such
 * read, and constructing again overwrites every field.
 */
package com.lanvodex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class Config {
    public static String databaseURL;
    public static String databaseClass;
    public static String databaseUsername;
    public static String databasePassword;
    public static int port;
    public static int analyzeInterval;
    public static String tcpHost;
    public static String tcpPort;
    public static String slicingServerHost;
    public static String slicingServerPort;
    public static String version;
    public static String s3UpgradeAPI;
    public static String gitBranchName;
    public static String relayerEndpoint;
    public static String linuxSysDev;
    public static String streamingServer;
    public static String s3BucketName;
    public static String s3FolderPath;
    public static String s3GcodeFolder;
    public static String s3GetFileAPI;
    public static String s3UploadFileAPI;
    public static String logFilePath;
    public static String distFolderPath;
    public static String downloadedGcodePath;
    public static String streamFolderSavePath;
    public static String dbFolderPath;
    public static String controlFolderPath;
    /**
     * Boxed, but a constructor that completes always leaves it true or false, never null.
     */
    public static Boolean debug;


    /**
     * Every properties key read below must exist: getProperty returns null for a missing key and
     * trim then throws NullPointerException, leaving earlier fields assigned and the JSON file
     * unread.
     */
    public Config(String userConfigPath) throws IOException{
        InputStream in = Config.class.getResourceAsStream("/config.properties");
        Properties properties = new Properties();
        properties.load(in);
        in.close();
        databaseURL = properties.getProperty("databaseURL").trim();
        databaseClass = properties.getProperty("databaseClass").trim();
        databaseUsername = properties.getProperty("databaseUsername").trim();
        databasePassword = properties.getProperty("databasePassword").trim();
        // Trimmed before parsing, so a value such as " 8080 " yields 8080; anything non-numeric
        // throws NumberFormatException.
        port = Integer.parseInt(properties.getProperty("port").trim());
        slicingServerHost = properties.getProperty("slicingServerHost").trim();
        slicingServerPort = properties.getProperty("slicingServerPort").trim();
        analyzeInterval = Integer.parseInt(properties.getProperty("analyzeInterval").trim());
        tcpHost = properties.getProperty("tcpHost").trim();
        tcpPort = properties.getProperty("tcpPort").trim();
        version = properties.getProperty("version").trim();
        s3UpgradeAPI = properties.getProperty("s3UpgradeAPI").trim();
        gitBranchName = properties.getProperty("gitBranchName").trim();
        relayerEndpoint = properties.getProperty("relayerEndpoint").trim();
        linuxSysDev = properties.getProperty("linuxSysDev").trim();
        streamingServer = properties.getProperty("streamingServer").trim();
        s3BucketName = properties.getProperty("s3BucketName").trim();
        s3FolderPath = properties.getProperty("s3FolderPath").trim();
        s3GcodeFolder = properties.getProperty("s3GcodeFolder").trim();
        s3GetFileAPI = properties.getProperty("s3GetFileAPI").trim();
        s3UploadFileAPI = properties.getProperty("s3UploadFileAPI").trim();


        //load user config file and extract
        Reader reader = Files.newBufferedReader(Paths.get(userConfigPath));
        // The whole file becomes one JsonObject; each path key read below must be present, since
        // get returns null for an absent key and getAsString then throws.
        JsonObject userConfigObj = new Gson().fromJson(reader, JsonObject.class);
        reader.close();

        logFilePath = userConfigObj.get("logFilePath").getAsString();
        distFolderPath = userConfigObj.get("distFolderPath").getAsString();
        downloadedGcodePath = userConfigObj.get("downloadedGcodePath").getAsString();
        streamFolderSavePath = userConfigObj.get("streamFolderSavePath").getAsString();
        dbFolderPath = userConfigObj.get("dbFolderPath").getAsString();
        controlFolderPath = userConfigObj.get("controlFolderPath").getAsString();
        try{
            // Only this key is optional: a missing key, or a value that cannot be read as a
            // boolean, ends in the catch, which falls back to false.
            debug = userConfigObj.get("debug").getAsBoolean();
        } catch(Exception e){
            debug = false;
        }
    }
}
