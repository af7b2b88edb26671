package com.lanvodex.Netty.Client;

import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.Proto.ControlDeviceProto;
import com.lanvodex.Netty.Message.TcpMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The device's channel handler on an embedded channel, as the print manager sees it. What the
 * device writes, from any thread, is collected in a queue; history keeps all that was read.
 */
public class ChannelTestSupport {
    private final Queue<String> outbound = new ConcurrentLinkedQueue<>();
    public final List<TcpMessage> history = new CopyOnWriteArrayList<>();
    /**
     * Writes from the handler reach this adapter and stop here. Anything that is not a String
     * fails the cast.
     */
    public final EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            // A concurrent queue, because device code may write from threads other than the
            // channel's.
            outbound.add((String) msg);
            // Marked done so listeners on the handler's writes see success.
            promise.setSuccess();
        }
    }, new NettyClientMessageHandler());

    /**
     * Sends one envelope to the device and returns every envelope the device wrote back.
     */
    public List<TcpMessage> send(String type, String content) {
        // Creating the channel already makes the handler write CONNECT. Tests drain it with
        // written() before sending.
        channel.writeInbound(MessageBuilder.buildTCPMessage("print-manager", type, content));
        return written();
    }

    public List<TcpMessage> written() {
        List<TcpMessage> messages = new ArrayList<>();
        String line;
        // Drains the queue, so each call returns only what was written since the last call.
        while ((line = outbound.poll()) != null) {
            messages.add(MessageParser.parseMessage(line));
        }
        history.addAll(messages);
        return messages;
    }

    /**
     * Waits up to the given seconds for a written envelope that matches, and returns it.
     */
    public TcpMessage await(int seconds, Predicate<TcpMessage> wanted) throws InterruptedException {
        // Polls every 100 ms, so seconds * 10 tries. Envelopes that do not match are consumed,
        // left only in history.
        for (int i = 0; i < seconds * 10; i++) {
            for (TcpMessage message : written()) {
                if (wanted.test(message)) {
                    return message;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing such written in " + seconds + " s");
    }

    public static List<TcpMessage> ofType(List<TcpMessage> messages, String type) {
        return messages.stream().filter(m -> m.getMessageType().equals(type)).collect(Collectors.toList());
    }

    /**
     * A CONTROL_DEVICE envelope read from the proto (the parser leaves out the response).
     */
    public static ControlDeviceProto.ControlDevice controlDevice(TcpMessage message) throws Exception {
        return ControlDeviceProto.ControlDevice.parseFrom(Base64.getDecoder().decode(message.getMessageContent()));
    }

    /**
     * The last CONTROL_DEVICE reply among the messages.
     */
    public static ControlDeviceProto.ControlDevice reply(List<TcpMessage> messages) throws Exception {
        List<TcpMessage> replies = ofType(messages, "CONTROL_DEVICE");
        // Throws when the messages hold no CONTROL_DEVICE reply.
        return controlDevice(replies.get(replies.size() - 1));
    }
}
