/*
 * Sends newline-terminated UTF-8 lines to the MES over a single TCP channel, connecting on the
 * first send and reconnecting on a later send once the channel is no longer active.
 */
package com.lorvetro.ui;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.string.StringEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;

/**
 * MES客户端：首次发送时连接，连接断开后再次发送时重连
 */
public class NettyClient {

    public static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    private final Bootstrap bootstrap;
    private Channel channel;

    public NettyClient(String host, int port) {
        bootstrap = new Bootstrap().group(new NioEventLoopGroup(1)).channel(NioSocketChannel.class)
                .remoteAddress(host, port).handler(new StringEncoder(StandardCharsets.UTF_8));
    }

    /** 发送一行，返回是否写入成功 **/
    public synchronized boolean send(String line) {
        try {
            // The method is synchronized, so the Swing thread and the poller cannot open two
            // channels or interleave their lines.
            if (channel == null || !channel.isActive()) {
                channel = bootstrap.connect().sync().channel();
            }
            // sync waits for the write; a refused connection or failed write lands in the catch
            // and yields false.
            return channel.writeAndFlush(line + "\n").sync().isSuccess();
        } catch (Exception e) {
            log.error("MES send failed: " + line, e);
            return false;
        }
    }
}
