/*
 * Registers one GET route that returns fixed text, a quick check that the monitor module's HTTP
 * routes are being served.
 */
package com.lanvodex.http.tcpAPI;

import com.lanvodex.http.helper.API;
import com.lanvodex.http.helper.EnableAPI;
import com.lanvodex.http.helper.MethodExecutor;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import spark.Spark;

public class CameraAPI extends MethodExecutor implements API {
    private static final Logger logger = LogManager.getLogger(CameraAPI.class);

    @EnableAPI
    public void testMonitor() {
        Spark.get("/monitor/test", (request, response) -> {
            return "Monitor module is running";
        });

    }

    @Override
    public void executeAPI() {
        // Passes the runtime class to the inherited executeMethods.
        super.executeMethods(this.getClass());
    }
}
