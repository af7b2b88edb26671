package com.lanvodex.http.helper;

/**
 * A group of HTTP routes: executeAPI registers them with Spark.
 */
public interface API {
    /**
     * HttpServerInit calls this once per instance, before Spark.awaitInitialization.
     */
    void executeAPI();
}
