/*
 * Writes an outbound string to the server channel held by NettyClientMessageHandler; with no open
 * channel, the message is dropped without error.
 */
package com.lanvodex.Netty.Client;

import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.TcpMessage;

import org.apache.log4j.Logger;

public class ClientOutboundMessageService {
    public static Logger logger = Logger.getLogger(ClientOutboundMessageService.class);

    public static void sendProtobufString(String msg) {
        if (NettyClientMessageHandler.getCtx() != null) {
            // "$" keep-alive strings are not parsed; real messages are parsed only to log their
            // UUID and type.
            if (!msg.equals("$")) {
                TcpMessage outTcp = MessageParser.parseMessage(msg);
                logger.debug("Outbound message UUID: " + outTcp.getMessageUUID() + ", Type: " + outTcp.getMessageType());
                logger.debug("Outbound message string: " + msg);
            }
            NettyClientMessageHandler.getCtx().writeAndFlush(msg);
        }
    }
}
