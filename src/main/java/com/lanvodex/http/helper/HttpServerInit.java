package com.lanvodex.http.helper;

import com.lanvodex.Config;
import com.lanvodex.http.scmAPI.CommunicationHandlerAPI;
import com.lanvodex.http.scmAPI.DataHandlerAPI;
import com.lanvodex.http.tcpAPI.CameraAPI;

import spark.Spark;

/**
 * Starts the local HTTP API on Config.port and returns once it listens.
 */
public class HttpServerInit {

    public HttpServerInit() {
        // This must run before any route is added, since Spark starts its server with the first
        // route.
        Spark.port(Config.port);
        API[] apis = {new DataHandlerAPI(), new CommunicationHandlerAPI(), new CameraAPI()};
        for (API api : apis) {
            api.executeAPI();
        }
        // Blocks until the server listens, so routes are live when the constructor returns.
        Spark.awaitInitialization();
    }
}
