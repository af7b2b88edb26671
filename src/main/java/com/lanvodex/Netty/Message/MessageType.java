/*
 * Holds string constants that name kinds of message, grouped as connection events, info, status,
 * settings, control commands and queries. Each constant's value is the same text as its name.
 */
package com.lanvodex.Netty.Message;

/**
 * The constants are plain strings rather than an enum, so the compiler does not stop a string that
 * is not listed here from being used where a message type is expected.
 */
public class MessageType {
  public static final String CONNECT = "CONNECT";
  public static final String DISCONNECT = "DISCONNECT";

  public static final String INFO_DEVICE = "INFO_DEVICE";
  public static final String INFO_PRINTER = "INFO_PRINTER";
  public static final String INFO_CAMERA = "INFO_CAMERA";
  public static final String INFO_PRINT_JOB = "INFO_PRINT_JOB";

  public static final String STATUS_TEMPERATURE = "STATUS_TEMPERATURE";
  public static final String STATUS_PRINT_PROGRESS = "STATUS_PRINT_PROGRESS";
  public static final String STATUS_CONSOLE = "STATUS_CONSOLE";

  public static final String SET_AI_SETTINGS = "SET_AI_SETTINGS";
  public static final String SNAPSHOT = "SNAPSHOT";

  public static final String CONTROL_DEVICE = "CONTROL_DEVICE";
  public static final String CONTROL_PRINT_JOB = "CONTROL_PRINT_JOB";
  public static final String CONTROL_CAMERA = "CONTROL_CAMERA";

  /**
   * Each QUERY_ name is an INFO_ or STATUS_ name above with a prefix added, so adding a new info
   * or status kind may need a matching query constant.
   */
  public static final String QUERY_INFO_DEVICE = "QUERY_INFO_DEVICE";
  public static final String QUERY_INFO_PRINTER = "QUERY_INFO_PRINTER";
  public static final String QUERY_INFO_CAMERA = "QUERY_INFO_CAMERA";
  public static final String QUERY_INFO_PRINT_JOB = "QUERY_INFO_PRINT_JOB";

  public static final String QUERY_STATUS_TEMPERATURE = "QUERY_STATUS_TEMPERATURE";
  public static final String QUERY_STATUS_PRINT_PROGRESS = "QUERY_STATUS_PRINT_PROGRESS";
  public static final String QUERY_STATUS_CONSOLE = "QUERY_STATUS_CONSOLE";

  public static final String DETECT_PRINTER = "DETECT_PRINTER";
}
