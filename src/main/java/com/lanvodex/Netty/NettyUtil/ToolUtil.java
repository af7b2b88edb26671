/*
 * Static helper that formats the current instant as a UTC timestamp string.
 */
package com.lanvodex.Netty.NettyUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ToolUtil {

    /**
     * The current time in UTC, e.g. 2022-03-31T15:00:51+0000.
     */
    public static String getCurrentUTCTimeStampString() {
        // A new formatter is made on each call, since SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
