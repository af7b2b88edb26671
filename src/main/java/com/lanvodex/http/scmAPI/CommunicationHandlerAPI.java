package com.lanvodex.http.scmAPI;

import com.lanvodex.exceptions.BaudRateException;
import com.lanvodex.exceptions.ComPortNotFoundException;
import com.lanvodex.exceptions.ComPortOccupiedException;
import com.lanvodex.exceptions.PrinterBusyException;
import com.lanvodex.exceptions.PrinterNotFoundException;
import com.lanvodex.http.helper.API;
import com.lanvodex.http.helper.EnableAPI;
import com.lanvodex.http.helper.MethodExecutor;
import com.lanvodex.printer.PrinterService;
import com.google.gson.Gson;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import spark.Spark;

public class CommunicationHandlerAPI extends MethodExecutor implements API
{
    private static Logger logger = LogManager.getLogger(CommunicationHandlerAPI.class.getName());

    //Returns a json string of a list of all connected com ports.
    @EnableAPI
    public void getAllComports()
    {
        Spark.get("/communications/comPorts/all", (request, response) -> {
            try {
                // A new PrinterService and Gson are built per request, so no state is shared
                // between requests here.
                return new Gson().toJson(new PrinterService().getAllComPorts());
            } catch (Throwable e) {
                logger.error("", e);
                response.status(500);
                return "Internal server error";
            }
        });
    }

    //Returns a json string of a list of unknown connected com ports.
    @EnableAPI
    public void getUnknownComports()
    {
        Spark.get("/communications/comPorts/unknown", (request, response) -> {
            try
            {
                //Get the vacant com ports.
                return new Gson().toJson(new PrinterService().getVacantComPorts());
            } catch (Throwable e) {
                logger.error("", e);
                response.status(500);
                return "Internal server error";
            }
        });
    }

    /**
     * When POST request comes at /communications/connectPrinter, try to connect to the specified printer on the given com port and baud rate in the POST params.
     * If the baud rate is wrong, return 409.
     * If the com port is not found or occupied, or the printer is not found or busy, return 400.
     * If there is no error, return 200.
     */
    @EnableAPI
    public void connectToPrinter()
    {
        Spark.post("/communications/connectPrinter", (request, response) -> {

            try
            {
                String comPort = request.queryParams("comPort");

                String printerUUID = request.queryParams("printerUUID");
                // A missing query parameter arrives as null. baudRate is passed on as the raw
                // string, and connectPrinter signals a bad value with BaudRateException, which
                // maps to 409 below.
                new PrinterService().connectPrinter(printerUUID, comPort, request.queryParams("baudRate"));
                return "Printer connected";
            }
            catch (BaudRateException b)
            {
                logger.error("", b);
                response.status(409);
                return b.getMessage();
            }
            catch (ComPortNotFoundException | ComPortOccupiedException | PrinterNotFoundException | PrinterBusyException p)
            {
                logger.error("", p);
                response.status(400);
                return p.getMessage();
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
     * When POST request comes at /communications/disconnectPrinter, try to disconnect the printer with the printer UUID in the POST param.
     * If the printer is not found, return 404.
     * @return 200 and success message, if successfully disconnected
     */
    @EnableAPI
    public void disconnectToPrinter()
    {
        Spark.post("/communications/disconnectPrinter", (request, response) -> {

            try
            {
                String printerUUID = request.queryParams("printerUUID");
                new PrinterService().disconnectPrinter(printerUUID);
                return "Printer disconnected";
            }
            catch (PrinterNotFoundException p)
            {
                logger.error("", p);
                response.status(404);
                return p.getMessage();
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
     * Get all the printers in the database.
     * @return list of known printers
     */
    @EnableAPI
    public void getAllPrinters()
    {
        Spark.get("/communications/printers/all", (request, response) -> {

            try
            {
                return new Gson().toJson(new PrinterService().getAllPrinters());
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
     * Get active printers
     * @return list of active printers represented by connected com ports with printers attached
     */
    @EnableAPI
    public void getActivePrinters()
    {
        Spark.get("/communications/printers/active", (request, response) -> {

            try
            {
                // Two separate PrinterService instances are used: one lists every com port, and
                // the other keeps only the ports with printers attached.
                return new Gson().toJson(new PrinterService().getActivePrintersOnComPorts(new PrinterService().getAllComPorts()));
            }
            catch (Throwable e)
            {
                logger.error("", e);
                response.status(500);
                return "Internal server error";
            }
        });
    }

    @Override
    public void executeAPI() {
        // Scans this class for @EnableAPI methods so that every route above gets registered.
        super.executeMethods(this.getClass());
    }
}
