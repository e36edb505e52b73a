/*
 * Holds a Netty client connection to a log server and writes LogMsg records over it as
 * varint-length-prefixed protobuf frames. The constructor builds the bootstrap, pipeline and
 * options but does not connect. startLogClient must be called to open the channel. Until it
 * succeeds, and whenever the channel is closed or a write fails, writeLogMsg passes the record to
 * the FaultTolerance instead. The pipeline's handler is given this client, and the timer,
 * reconnect delay and channel setter are public. destoryLogClient disconnects and releases the
 * thread pools and timer for good.
 */
package com.lorralio.log.client;

import com.lorralio.log.client.faulttolerance.FaultTolerance;
import com.lorralio.log.client.handle.LogClientHandle;
import com.lorralio.log.common.LogMessage;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictor;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.protobuf.ProtobufEncoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogClient {

	private static final Logger LOG = LoggerFactory.getLogger(LogClient.class);

	/**
	 * Used as reconnectDelay by the two shorter constructors.
	 */
	public static final int RECONNECT_DELAY_DEFAULT = 1;
	private final int reconnectDelay;

	/**
	 * One HashedWheelTimer per client; it is stopped only in destoryLogClient.
	 */
	private final Timer timer = new HashedWheelTimer();

	private final String logServer;
	private final int port;

	private final FaultTolerance faultTolerance;

	private ChannelFactory logClientChannelFactory;
	/**
	 * Null until a connect succeeds, and also settable through setLogClientChannel.
	 */
	private Channel logClientChannel;
	private ClientBootstrap logClientBootstrap;

	public LogClient(String logServer, int port) {
		this(logServer, port, FaultTolerance.IgnorFailFaultTolerance, RECONNECT_DELAY_DEFAULT);
	}

	public LogClient(String logServer, int port, FaultTolerance faultTolerance) {
		this(logServer, port, faultTolerance, RECONNECT_DELAY_DEFAULT);
	}

	public LogClient(String logServer, int port, FaultTolerance faultTolerance, int reconnectDelay) {
		this.logServer = logServer;
		this.port = port;
		this.faultTolerance = faultTolerance;
		this.reconnectDelay = reconnectDelay;
		this.buildLogClient();
	}

	/**
	 * Called by the constructor; calling it again replaces the factory and bootstrap without
	 * releasing the old thread pools.
	 */
	public void buildLogClient() {
		logClientChannelFactory = new NioClientSocketChannelFactory(
				Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool());

		logClientBootstrap = new ClientBootstrap(logClientChannelFactory);
		// This single LogClientHandle instance is put into every pipeline the bootstrap builds.
		final LogClientHandle logClientHandle = new LogClientHandle(this);
		logClientBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				// Downstream events run from last handler to first, so a written LogMsg passes the
				// handle, is serialised by ProtobufEncoder, and then gets its varint32 length
				// prefix.
				return Channels.pipeline(
						new ProtobufVarint32LengthFieldPrepender(),
						new ProtobufEncoder(),
						logClientHandle);
			}
		});
		logClientBootstrap.setOption("tcpNoDelay", true);
		logClientBootstrap.setOption("keepAlive", true);
		logClientBootstrap.setOption("reuseAddress", true);
		// The arguments are minimum, initial and maximum read-buffer sizes: reads start at 16384
		// bytes and adapt between 16384 and 65536.
		logClientBootstrap.setOption("receiveBufferSizePredictor",
				new AdaptiveReceiveBufferSizePredictor(16384, 16384, 65536));
		logClientBootstrap.setOption("bufferFactory",
				new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN));
		// connect() with no arguments in startLogClient uses this remoteAddress.
		logClientBootstrap.setOption("remoteAddress",
				new InetSocketAddress(logServer, port));
	}

	public boolean startLogClient() {
		try {
			// Blocks the caller, ignoring interrupts, until the attempt ends; a failure leaves
			// logClientChannel unchanged and returns false.
			ChannelFuture future = logClientBootstrap.connect();
			future.awaitUninterruptibly();
			if (future.isSuccess()) {
				logClientChannel = future.getChannel();
				print(String.format("LogClient LogClient; connect success; logServer:%s, port:%s\n",
						logServer, port));
			} else {
				print(String.format("LogClient LogClient; connect fail logServer:%s, port:%s\n",
						logServer, port));
				future.getCause().printStackTrace();
			}
			return future.isSuccess();
		} catch (Exception e) {
			errorPrint(String.format("LogClient LogClient; connect fail logServer:%s, port:%s",
					logServer, port), e);
			return false;
		}
	}

	/**
	 * Returns before the frame is sent; a null or closed channel sends the record to sendFail at
	 * once, without writing.
	 */
	public void writeLogMsg(final LogMessage.LogMsg logMsg) {
		if (logClientChannel != null && logClientChannel.isOpen()) {
			// A write that fails or is cancelled is passed to sendFail from this listener.
			logClientChannel.write(logMsg).addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (!future.isSuccess()) {
						faultTolerance.sendFail(logMsg);
					}
				}
			});
		} else {
			faultTolerance.sendFail(logMsg);
		}
	}

	/**
	 * With no channel ever connected, only the thread pools and timer are released.
	 */
	public void destoryLogClient() {
		if (logClientChannel != null) {
			// Writes run in the channel's I/O thread; disconnecting there, after the writes queued
			// before it, lets them go out first.
			final Channel channel = logClientChannel;
			channel.getPipeline().execute(new Runnable() {
				@Override
				public void run() {
					channel.disconnect();
				}
			});
		}
		// releaseExternalResources shuts down both cached thread pools, so this client cannot
		// connect again after this; stopping the timer drops the reconnect that the close
		// scheduled and ends its thread.
		logClientChannelFactory.releaseExternalResources();
		timer.stop();
		print(String.format("LogClient LogClient; destory; logServer:%s, port:%s",
				logServer, port));
	}

	/**
	 * Each message goes to standard output and to the slf4j logger.
	 */
	private static void print(String message) {
		System.out.println(message);
		LOG.info(message);
	}

	/**
	 * Prints to standard error and the stack trace, then logs the same message and exception at
	 * error level.
	 */
	private static void errorPrint(String message, Throwable e) {
		System.err.println(message);
		e.printStackTrace();
		LOG.error(message, e);
	}

	public int getReconnectDelay() {
		return reconnectDelay;
	}

	public Timer getTimer() {
		return timer;
	}

	public String getLogServer() {
		return logServer;
	}

	public int getPort() {
		return port;
	}

	public ChannelFactory getLogClientChannelFactory() {
		return logClientChannelFactory;
	}

	public Channel getLogClientChannel() {
		return logClientChannel;
	}

	public void setLogClientChannel(Channel logClientChannel) {
		this.logClientChannel = logClientChannel;
	}

	public ClientBootstrap getLogClientBootstrap() {
		return logClientBootstrap;
	}
}
