package com.lanvodex.http.scmAPI;

import com.lanvodex.Config;
import com.lanvodex.device.DeviceService;
import com.lanvodex.device.DeviceUpgrade;
import com.lanvodex.exceptions.PrinterAlreadyExistsException;
import com.lanvodex.exceptions.PrinterBusyException;
import com.lanvodex.exceptions.PrinterNotFoundException;
import com.lanvodex.http.helper.API;
import com.lanvodex.http.helper.EnableAPI;
import com.lanvodex.http.helper.MethodExecutor;
import com.lanvodex.printer.Printer;
import com.lanvodex.printer.PrinterInfoService;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.tcp.commands.Device;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import spark.Spark;

public class DataHandlerAPI extends MethodExecutor implements API
{
    private static Logger logger = LogManager.getLogger(DataHandlerAPI.class);

    /**
     * When POST request comes at /data/nickname/update, update the nickname of the device.
     * If new nickname is empty or not alphanumeric, return 400.
     * @return 200 and success message, if successfully updated the nickname.
     */
    @EnableAPI
    public void updateNicknameAPI()
    {
        Spark.post("/data/nickname/update", (request, response) -> {
            try
            {
                DeviceService deviceService = new DeviceService();
                String newNickname = request.queryParams("newNickname");
                // A false result means the name was rejected and maps to 400. Only an exception
                // maps to 500.
                if(deviceService.updateDeviceNickName(newNickname))
                {
                    return "Device nickname successfully changed";
                }
                else
                {
                    response.status(400);
                    return "New nickname is empty or not alphanumeric";
                }
            }
            catch (Throwable e)
            {
                logger.error("", e);
                response.status(500);
                return "Internal server error";
            }
        });

    }

    /**
     * When GET request comes at /data/device, show the data of the device.
     * @return 200 and the device info as a json
     */
    @EnableAPI
    public void getDeviceInfo()
    {
        Spark.get("/data/device", (request, response) -> {
            try {
                Device device = new DeviceService().getDevice();

                JsonObject result = new JsonObject();
                result.addProperty("deviceNickname", device.getDeviceNickName());
                result.addProperty("deviceUUID", device.getDeviceUUID());
                result.addProperty("modelName", device.getModelName());
                // The software version comes from Config, not from the stored device record.
                result.addProperty("deviceSoftwareVersion", Config.version);
                return new Gson().toJson(result);

            } catch (Throwable e)
            {
                logger.error("", e);
                response.status(500);
                return "Internal server error";
            }
        });

    }

     /**
     * When POST request comes at /data/addPrinter, add a data entry to permanently save printer config in the database.
     * If printer already exists or the input is invalid, return 400.
     * @return 200 and success message, if successfully added printer profile.
     */
    @EnableAPI
    public void addPrinterProfile(){
        Spark.post("/data/addPrinter", (request, response) -> {
            try {
                String nickname = request.queryParams("nickname");
                String modelName = request.queryParams("modelName");
                String isCustom = request.queryParams("isCustom");
            
                // isCustom is handed over as the raw string. An IllegalArgumentException from
                // building or storing the printer becomes a 400 below.
                Printer printer = new Printer(nickname, modelName, isCustom);
                new PrinterService().createNewEntry(printer);
                return "3D printer added!";
            } catch (PrinterNotFoundException | PrinterAlreadyExistsException | IllegalArgumentException p)
            {
                logger.error("", p);
                response.status(400);
                return p.getMessage();
            } catch (Throwable e)
            {
                logger.error("", e);
                response.status(500);
                return "Internal server error";
            }
        });
    }

    /**
     * When GET request comes at /data/getAllPrinters, return the list of all 3D printer profiles stored
     * in the database.
     * @return 200 and the list as json if successfully gets all printer profiles
     */
    @EnableAPI
    public void getAllPrinterProfiles(){
        Spark.get("/data/getAllPrinters", (request, response) -> {
            try {
                List<Printer> printers = new PrinterService().getAllPrinters();

                return new Gson().toJson(printers);
            } catch (Throwable e)
            {
                logger.error("", e);
                response.status(500);
                return "Internal server error";
            }
        });
    }

    /**
     * When GET request comes at /data/getPrinterInfo, return the printer information.
     * @return 200 and the printer information if successfully retrieved
     */
    @EnableAPI
    public void getPrinterInfo(){
        Spark.get("/data/getPrinterInfo", (request, response) -> {
            try {
                // The result is returned as-is, without Gson serialization.
                return new PrinterInfoService().getPrinterInfo();
            } catch (Throwable e)
            {
                logger.error("", e);
                response.status(500);
                return "Internal server error";
            }
        });
    }

    /**
     * When DELETE request comes at /data/deletePrinter, mark a data entry to be deleted from the database permanently.
     * The request must contain the printer UUID so that the data entry can be searched in the database.
     * If printer does not exist, return 404. If printer is busy, return 400.
     * @return 200 and success message, if successfully deleted printer profile.
     */
    @EnableAPI
    public void deletePrinterInfo(){
        Spark.delete("/data/deletePrinter", (request, response) -> {
            try {
                String printerUUID = request.queryParams("printerUUID");
                PrinterService printerService =  new PrinterService();
                // The entry is only marked as deleted. A busy printer gives 400, and an unknown
                // UUID gives 404.
                printerService.setDeleted(printerUUID);
                return "Printer " + printerUUID + " marked as deleted";
            } catch (PrinterNotFoundException p)
            {
                logger.error("", p);
                response.status(404);
                return p.getMessage();
            } catch (PrinterBusyException p)
            {
                logger.error("", p);
                response.status(400);
                return p.getMessage();
            } catch (Throwable e)
            {
                logger.error("", e);
                response.status(500);
                return "Internal server error";
            }
        });
    }

    /**
     * Gets the storage used and available for the control panel
     */
    @EnableAPI
    public void getStorageSpace()
    {
        // This route has no try/catch of its own.
        Spark.get("/data/space", (request, response) -> {
            File root = new File("/");
            // Both values are bytes for the filesystem holding /. getUsableSpace counts only what
            // this JVM may write, so it can be lower than the free space.
            long usable = root.getUsableSpace();
            long total = root.getTotalSpace();

            JsonObject result = new JsonObject();
            result.addProperty("usable", usable);
            result.addProperty("total", total);

            return new Gson().toJson(result);
        });
    }

    /**
     * Triggers control panel upgrade. Returns a message if no new upgrade was detected.
     */
    @EnableAPI
    public void upgradeControlPanel()
    {
        Spark.post("/data/upgrade", (request, response) -> {
            try
            {
                DeviceUpgrade upgrade = new DeviceUpgrade();
                // A false result is not an error: the body just reports that there is no upgrade.
                // Only IOException is turned into a 500 here.
                if(!upgrade.tryUpgrade())
                {
                    return "No new upgrades detected";
                }

                return "Upgrading now...";
            }
            catch(IOException e)
            {
                logger.error("", e);
                response.status(500);
                return "Error occurred while downloading upgrade script";
            }
        });
    }

    @EnableAPI
    public void restartControlPanel()
    {
        Spark.post("/data/restart", (request, response) -> {
            try
            {
                // Called statically, so no DeviceUpgrade instance is needed.
                DeviceUpgrade.RestartControl();
                return "Restarting now...";
            }
            catch (Exception e)
            {
                logger.error("", e);
                response.status(500);
                return "Error occurred while restarting";
            }
        });
    }

    @EnableAPI
    public void gitFetch()
    {
        Spark.post("/data/git/fetch", (request, response) -> {
            try
            {
                DeviceUpgrade upgrade = new DeviceUpgrade();
                upgrade.GitFetch();
                return "Fetching now...";
            }
            catch (Exception e)
            {
                logger.error("", e);
                response.status(500);
                return "Error occurred while fetching";
            }
        });
    }

    @EnableAPI
    public void setVersion()
    {
        Spark.post("/data/setVersion", (request, response) -> {
            try
            {
                String version = request.queryParams("version");
                
                // Only the exact string "Latest" maps to "HEAD". Any other value, including null
                // when the parameter is absent, goes straight to SetVersion.
                if("Latest".equals(version))
                {
                    DeviceUpgrade upgrade = new DeviceUpgrade();
                    upgrade.SetVersion("HEAD");
                    return "Setting to latest version";
                }

                DeviceUpgrade upgrade = new DeviceUpgrade();
                upgrade.SetVersion(version);
                return "Setting version to " + version;
            }
            catch (Exception e)
            {
                logger.error("", e);
                response.status(500);
                return "Error occurred while setting version";
            }
        });
    }

    @EnableAPI
    public void getVersions()
    {
        Spark.get("/data/getVersions", (request, response) -> {
            try
            {
                HashMap<String, String> versions = DeviceUpgrade.GetVersions();

                // Returns a JsonObject, not a String. The body is its toString, which Gson renders
                // as JSON.
                return new Gson().toJsonTree(versions).getAsJsonObject();
            }
            catch (Exception e)
            {
                logger.error("", e);
                response.status(500);
                return "Error occurred while getting versions";
            }
        });
    }

    @Override
    public void executeAPI() {
        // Registers every @EnableAPI route in this class.
        super.executeMethods(this.getClass());
    }
}
