package com.lanvodex.device;

import com.lanvodex.Config;
import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageType;
import com.lanvodex.processexecutor.ProcessExecutor;
import com.lanvodex.processexecutor.ProcessExecutorListener;
import com.lanvodex.processexecutor.ProcessManagement;
import com.lanvodex.tcp.commands.Device;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Holds the single device record from the local database. device and JWT are static, so every
 * instance, including ones made with new, shares them.
 */
public class DeviceService {
    private static Logger logger = LogManager.getLogger(DeviceService.class);
    private static volatile String JWT = "";
    private static Dao<Device, String> devicesDao;
    private static volatile Device device;

    private static final Object deviceLock = new Object();

    /**
     * Must run before any instance method, since device is null until then. If createNewDevice
     * fails, its exception is swallowed, the reload finds no row, and device stays null.
     */
    public static void init(ConnectionSource connSrc) throws SQLException {
        devicesDao = DaoManager.createDao(connSrc, Device.class);
        TableUtils.createTableIfNotExists(connSrc, Device.class);
        device = getDeviceFromDB();
        if (device == null) {
            createNewDevice();
            device = getDeviceFromDB();
        }
    }

    private static Device getDeviceFromDB() throws SQLException {
        QueryBuilder<Device, String> queryBuilder = devicesDao.queryBuilder();
        List<Device> rpiDevice = queryBuilder.query();
        // Only the first row is used. The table is treated as holding one device.
        if (rpiDevice.size() == 0) return null;
        return rpiDevice.get(0);
    }

    /**
     * The same MAC and CPU serial always hash to the same ID. With no MAC the seed starts with "";
     * with no serial line Java string concatenation appends "null".
     */
    public static String getUUID() {
        CatCPUInfoListener listener = captureCPUInfo();
        DeviceService deviceService = new DeviceService();
        String macAddress = deviceService.getMacAddress();
        String seed = macAddress + listener.getPiSerial();
        return getMd5(seed);
    }

    /**
     * Creates a new Device and updates the database.
     */
    private static void createNewDevice() {
        try {
            CatCPUInfoListener listener = captureCPUInfo();
            String devUUID = getUUID();
            System.out.println(devUUID);
            Device newDevice = new Device("c3pdevice", listener.getPiModelName(), devUUID, Config.version, "admin");
            devicesDao.create(newDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Device getDevice() {
        return device;
    }

    public String getDeviceUUID() {
        return this.device.getDeviceUUID();
    }

    /***
     * Provide a method to update the device nick name in the database
     */
    public boolean updateDeviceNickName(String nickname) throws SQLException {
        // Serializes updates to the shared device. Only non-empty letter-and-digit nicknames are
        // accepted; anything else changes nothing and returns false.
        synchronized (deviceLock) {
            if (!nickname.isEmpty() && StringUtils.isAlphanumeric(nickname)) {
                device.setDeviceNickName(nickname);
                // The report goes out before the database write, so it carries the new nickname
                // even if the update then fails.
                reportInfoDevice();
                // True only when exactly one row was updated.
                return devicesDao.update(device) == 1;
            }
            return false;

        }
    }

    /***
     * Provide a method to update the device password in the database
     */
    @Deprecated
    public static boolean updateDevicePassword(String newPassword) throws SQLException {
        synchronized (deviceLock) {
            if (!newPassword.isEmpty() && StringUtils.isAlphanumeric(newPassword)) {
                device.setPassword(newPassword);
                return devicesDao.update(device) == 1;
            }
            return false;
        }
    }

    /***
     * Send OUT information about the device over TCP, as an InfoDevice message
     * constructed from config and database values.
     */
    public void reportInfoDevice() {
        // A fresh instance works here because device is static.
        InfoDevice infoDevice = new DeviceService().getInfoDevice();
        String msg = MessageBuilder.buildTCPMessage(infoDevice.getDeviceUUID(), MessageType.INFO_DEVICE, MessageBuilder.buildInfoDeviceMessage(infoDevice));
        ClientOutboundMessageService.sendProtobufString(msg);
    }

    public InfoDevice getInfoDevice() {
        InfoDevice infoDevice = new InfoDevice();
        infoDevice.setDeviceUUID(device.getDeviceUUID());
        infoDevice.setDeviceNickName(device.getDeviceNickName());
        infoDevice.setDeviceStatus(device.getTCPStatus());
        infoDevice.setDeviceSoftwareVersion(Config.version);
        return infoDevice;
    }

    /**
     * Allows to set the JWT token
     * @param token JWT token as a string
     */
    public void setJWT(String token) {
        JWT = token;
        logger.info("JWT token updated");
    }
    /***
     * Method provides a getter to retrieve the current JWT token.
     * @return a string JWT token.
     */
    public String getJWT() {
        return JWT;
    }

    /**
     * Get the mac address of the device.
     * @return A string containing the MAC address of the first network interface
     * that has a hardware address, in the "XX-XX-XX-XX-XX-XX" hexadecimal format,
     * or an empty string if none is found.
     */
    public String getMacAddress() {

        try {
            // Get a list of all network interfaces associated with the device
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            byte[] hardwareAddress = null;

            // Loop through the data in each network interface until a non-null
            // hardware address is reached, or the interface list is empty
            while (networkInterfaces.hasMoreElements() && hardwareAddress == null) {

                NetworkInterface ni = networkInterfaces.nextElement();
                hardwareAddress = ni.getHardwareAddress();
            }

            if (hardwareAddress != null) {

                // Create the string representation of the hardware address
                String[] hexadecimalFormat = new String[hardwareAddress.length];

                for (int i = 0; i < hardwareAddress.length; i++) {
                    // %X prints a negative Byte as its unsigned value, so 0xAB gives "AB". For
                    // example, bytes 0A 1B 2C 3D 4E 5F give "0A-1B-2C-3D-4E-5F".
                    hexadecimalFormat[i] = String.format("%02X", hardwareAddress[i]);
                }

                return String.join("-", hexadecimalFormat);
            }
        }
        catch (SocketException ex){
            System.out.println(ex);
        }
        return "";
    }

    /**
     * Generates the MD5 hash of any string
     * Used for generating the device UUID
     *
     * @param seed - seed used for generating the UUID
     * @return the hash as a lowercase hex string, or null if MD5 is unavailable
     */
    private static String getMd5(String seed) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash depends on it for
            // non-ASCII seeds.
            md.update(seed.getBytes());

            byte byteData[] = md.digest();

            StringBuffer sb = new StringBuffer();
            for (byte b : byteData) {
                // The 16-byte MD5 digest becomes 32 lowercase hex characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException ex) {
            System.out.println("MD5 Algorithm not found");
        }
        return null;
    }

    /**
     * Executes the cat /proc/cpuinfo command to get information about hardware of the device
     * @return catcpuinfolistener obj instance with processed serial number and model name
     */
    private static CatCPUInfoListener captureCPUInfo(){
        CatCPUInfoListener listener = new CatCPUInfoListener();
        ProcessExecutor catCpuInfo = new ProcessExecutor("cat /proc/cpuinfo", listener);
        ProcessManagement.startProcess(catCpuInfo);
        // Waits so that the listener fields are filled before the caller reads them.
        catCpuInfo.waitTillComplete();

        return listener;
    }

    /**
     * Listener class for receiving outputs of cat /proc/cpuinfo process
     */
    private static class CatCPUInfoListener implements ProcessExecutorListener {
        private String piSerial;
        private String piModelName;

        @Override
        public void processOutputLines(String str) {
            // Matches any line containing "serial" in any case and keeps its last
            // whitespace-separated token. If several lines match, the last one wins.
            if (str.toLowerCase().contains("serial")) {
                String[] tokens = str.split("\\s+");
                piSerial = tokens[tokens.length - 1];
            }
            // Case-sensitive. Expects "Model: value"; the text after the first colon and
            // whitespace is kept. A matching line without that separator makes tokens[1] throw.
            if (str.contains("Model")) {
                String[] tokens = str.split(":\\s+");
                piModelName = tokens[1];
            }
        }

        @Override
        public void processOutputString(String s) {
        }

        @Override
        public void processErrorLines(String s) {
        }

        @Override
        public void processErrorString(String s) {
        }

        @Override
        public void processRunning(AtomicBoolean atomicBoolean) {
        }

        public String getPiSerial(){
            return piSerial;
        }

        public String getPiModelName(){
            return piModelName;
        }
    }
}
