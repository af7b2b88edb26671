package com.lanvodex.Netty.Message;

import lombok.Getter;
import lombok.Setter;

/**
 * The envelope of one line on the TCP channel (TcpMessageProto.tcpMessage).
 */
@Getter
@Setter
public class TcpMessage {
    private String messageUUID;
    /**
     * Every field, timestamp included, is a string; nothing here parses or checks them.
     */
    private String timestamp;
    private String messageType;
    private String messageContent;
    private String deviceUUID;
}
