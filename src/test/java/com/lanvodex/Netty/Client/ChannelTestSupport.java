package com.lanvodex.Netty.Client;

import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.Proto.ControlDeviceProto;
import com.lanvodex.Netty.Message.TcpMessage;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The device's channel handler on an embedded channel, as the print manager sees it.
 */
public class ChannelTestSupport {
    public final EmbeddedChannel channel = new EmbeddedChannel(new NettyClientMessageHandler());

    /**
     * Sends one envelope to the device and returns every envelope the device wrote back.
     */
    public List<TcpMessage> send(String type, String content) {
        channel.writeInbound(MessageBuilder.buildTCPMessage("print-manager", type, content));
        return written();
    }

    public List<TcpMessage> written() {
        List<TcpMessage> messages = new ArrayList<>();
        Object line;
        while ((line = channel.readOutbound()) != null) {
            messages.add(MessageParser.parseMessage((String) line));
        }
        return messages;
    }

    public static List<TcpMessage> ofType(List<TcpMessage> messages, String type) {
        return messages.stream().filter(m -> m.getMessageType().equals(type)).collect(Collectors.toList());
    }

    /**
     * The CONTROL_DEVICE reply among the messages, read from the proto (the parser leaves out the
     * response).
     */
    public static ControlDeviceProto.ControlDevice reply(List<TcpMessage> messages) throws Exception {
        List<TcpMessage> replies = ofType(messages, "CONTROL_DEVICE");
        return ControlDeviceProto.ControlDevice.parseFrom(Base64.getDecoder().decode(replies.get(replies.size() - 1).getMessageContent()));
    }
}
