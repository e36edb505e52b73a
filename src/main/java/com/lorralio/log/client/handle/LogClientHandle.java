/*
 * Netty 3 handler for the log client's connection that reacts only to errors and disconnects. An
 * exception prints its stack trace and closes the channel. The resulting close event schedules one
 * reconnect on the client's timer after the reconnect delay, and a successful connect replaces the
 * client's channel.
 */
package com.lorralio.log.client.handle;

import com.lorralio.log.client.LogClient;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.TimerTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 日志客户端消息监听处理器
 *
 */
public class LogClientHandle extends SimpleChannelHandler {

	private final static Logger LOG = LoggerFactory.getLogger(LogClientHandle.class);

    private final LogClient logClient;

    public LogClientHandle(LogClient logClient) {
        this.logClient = logClient;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // 不接收消息
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        e.getCause().printStackTrace();
        // Closing here fires channelClosed, which schedules the reconnect.
        ctx.getChannel().close();
    }
    
    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        
        // Reconnect after {logClient.getReconnectDelay()} seconds
        LOG.warn("Sleeping for: " + logClient.getReconnectDelay() + "s");
        // The delay is read from the client in seconds. Each close event schedules exactly one
        // attempt.
        logClient.getTimer().newTimeout(new TimerTask(){
			@Override
			public void run(Timeout timeout) throws Exception {
                LOG.warn("Reconnecting to: " + getRemoteAddress());
                logClient.getLogClientBootstrap().connect().addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) throws Exception {
						// Only a successful connect updates the client. On failure the client
						// keeps its old, closed channel.
						if (future.isSuccess()) {
							logClient.setLogClientChannel(future.getChannel());
						}
					}
				});
			}}, logClient.getReconnectDelay(), TimeUnit.SECONDS);
    }

    private InetSocketAddress getRemoteAddress() {
        // Reads the remoteAddress option set on the bootstrap. It is used only in the warning
        // message above.
        return (InetSocketAddress) logClient.getLogClientBootstrap().getOption("remoteAddress");
    }
}
