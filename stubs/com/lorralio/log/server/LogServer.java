package com.lorralio.log.server;

import com.lorralio.log.common.LogMessage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the log server, which can't be had here; not the real server.
 * It listens on a loopback port, takes any number of connections, reads each LogMsg behind its
 * varint32 length and prints one line a message: time, level, thread, logger and msg, tab
 * separated.
 */
public class LogServer implements Runnable {

	private final ServerSocket serverSocket;

	private final PrintStream out;

	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

	public LogServer(int port, PrintStream out) throws IOException {
		this.out = out;
		serverSocket = new ServerSocket();
		// So that a new server can listen again on the port of one that was closed.
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				connections.add(socket);
				Thread reader = new Thread(new Runnable() {
					@Override
					public void run() {
						read(socket);
					}
				}, "LogServer " + socket.getRemoteSocketAddress());
				reader.setDaemon(true);
				reader.start();
			}
		} catch (IOException e) {
			// the server socket was closed
		}
	}

	private void read(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			LogMessage.LogMsg logMsg;
			while ((logMsg = LogMessage.LogMsg.parseDelimitedFrom(in)) != null) {
				out.println(line(logMsg));
				out.flush();
			}
		} catch (IOException e) {
			// the connection was closed
		} finally {
			close(socket);
		}
	}

	/** The line printed for logMsg. */
	public static String line(LogMessage.LogMsg logMsg) {
		return logMsg.getTime() + "\t" + logMsg.getLevel() + "\t" + logMsg.getThread() + "\t"
				+ logMsg.getLogger() + "\t" + logMsg.getMsg();
	}

	/** Stops listening and closes every connection. */
	public void close() {
		close(serverSocket);
		for (Socket socket : connections) {
			close(socket);
		}
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws IOException {
		new LogServer(Integer.parseInt(args[0]), System.out).run();
	}
}
