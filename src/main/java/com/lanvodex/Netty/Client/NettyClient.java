/*
 * A single shared instance keeps one TCP link to the print manager open. run connects through a
 * Netty Bootstrap, blocks until that channel closes, sleeps RECONNECT_DELAY_S, then tries again,
 * and stops only when its thread is interrupted. Each new channel gets a pipeline that splits
 * incoming bytes at newlines, decodes them as UTF-8, and appends a UNIX newline to outgoing
 * strings. After KEEP_ALIVE_S seconds with no writes, KeepAliveHandler sends "$" through
 * ClientOutboundMessageService. NettyClientMessageHandler receives the decoded lines.
 */
package com.lanvodex.Netty.Client;

import com.lanvodex.Config;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.LineEncoder;
import io.netty.handler.codec.string.LineSeparator;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.CharsetUtil;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The TCP channel to the print manager: one UTF-8 line per message both ways. It connects to
 * Config.tcpHost:tcpPort and, whenever the connection fails or closes, connects again after a
 * pause, for as long as the program runs.
 */
public class NettyClient implements Runnable {
    private static final Logger logger = LogManager.getLogger(NettyClient.class);
    private static final int RECONNECT_DELAY_S = 5;
    private static final int KEEP_ALIVE_S = 10;
    /**
     * A line longer than 10 × 1024 × 1024 = 10,485,760 bytes without a newline is rejected by
     * LineBasedFrameDecoder rather than buffered without bound.
     */
    private static final int MAX_LINE_LENGTH = 10 * 1024 * 1024;
    /**
     * Built eagerly; the private constructor leaves getNettyClient as the only way to reach it.
     */
    private static final NettyClient nettyClient = new NettyClient();

    private NettyClient() {
    }

    public static NettyClient getNettyClient() {
        return nettyClient;
    }

    @Override
    public void run() {
        // One event loop group serves every reconnect attempt and is shut down only after the loop
        // ends.
        EventLoopGroup group = new NioEventLoopGroup();
        Bootstrap bootstrap = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // Inbound bytes pass the frame decoder and then StringDecoder before
                        // reaching the handlers. IdleStateHandler must come before
                        // KeepAliveHandler so its writer-idle event reaches it.
                        channel.pipeline().addLast(
                                new LineBasedFrameDecoder(MAX_LINE_LENGTH),
                                new StringDecoder(CharsetUtil.UTF_8),
                                new LineEncoder(LineSeparator.UNIX, CharsetUtil.UTF_8),
                                new IdleStateHandler(0, KEEP_ALIVE_S, 0),
                                new KeepAliveHandler(),
                                new NettyClientMessageHandler());
                    }
                });
        while (!Thread.currentThread().isInterrupted()) {
            try {
                logger.info("Connecting to print manager at " + Config.tcpHost + ":" + Config.tcpPort);
                // A non-numeric port makes Integer.parseInt throw. Like a refused connection, that
                // lands in the generic catch and is retried after the pause.
                Channel channel = bootstrap.connect(Config.tcpHost, Integer.parseInt(Config.tcpPort)).sync().channel();
                // Blocks this thread until the connection closes, so only one connection exists at
                // a time.
                channel.closeFuture().sync();
                logger.info("Connection to print manager closed");
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the loop condition sees it. The sleep below then
                // throws at once, and the loop exits.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.warn("Could not connect to print manager: " + e.getMessage());
            }
            try {
                TimeUnit.SECONDS.sleep(RECONNECT_DELAY_S);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Reached only after an interrupt; frees the event loop threads.
        group.shutdownGracefully();
    }

    /**
     * Sends the keep-alive "$" when nothing has been written for KEEP_ALIVE_S seconds.
     */
    private static class KeepAliveHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                ClientOutboundMessageService.sendProtobufString("$");
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }
    }
}
