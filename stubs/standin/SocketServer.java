// Stand-in for the now-playing socket server that the transmitters of type "socketserver" name in
// the station XML (<host>, <port>), an outside server that can't be had here. It listens on
// 127.0.0.1 only. As the real one, a client sends the feed name and a newline, and the server then
// sends one JSON object a line: now-playing items, subscription and confirmation messages and
// keep-alives.
//
// What it sends comes from the data it is given: feed(name, lines...) queues lines for a feed; each
// connection for that feed is sent the next queued line every intDelayMs, and a
// {"type":"keep-alive"} line whenever there is none. Lines sent are gone from the queue, so a client
// that reconnects carries on with the next one, as with a live feed. dropConnections() closes the
// open connections, as a server or network fault would. Lines the client sends after the feed name
// (subscription commands) are read and kept (getReceivedLines()). One thread a connection.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public final class SocketServer {
	private static final String KEEP_ALIVE = "{\"type\":\"keep-alive\"}";

	private final int intPort;
	private final long intDelayMs;
	private final Map<String, LinkedBlockingDeque<String>> objFeeds = new ConcurrentHashMap<>();
	private final List<Socket> arrConnections = new CopyOnWriteArrayList<>();
	private final List<String> arrReceivedLines = new CopyOnWriteArrayList<>();
	private volatile ServerSocket objServerSocket;

	/** intPort 0 takes any free port; intDelayMs is the time between two lines sent. */
	public SocketServer(int intPort, long intDelayMs) {
		this.intPort = intPort;
		this.intDelayMs = intDelayMs;
	}

	/** Queues lines (JSON objects, or anything else to send as it is) for the named feed. */
	public void feed(String strFeedName, String... arrLines) {
		getQueue(strFeedName).addAll(Arrays.asList(arrLines));
	}

	public void start() throws IOException {
		final ServerSocket objSocket = new ServerSocket();
		objSocket.setReuseAddress(true);
		objSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), intPort));
		objServerSocket = objSocket;
		WebServer.startThread("SocketServer", new Runnable() {
			@Override
			public void run() {
				while (!objSocket.isClosed()) {
					try {
						final Socket objConnection = objSocket.accept();
						arrConnections.add(objConnection);
						WebServer.startThread("SocketServer connection", new Runnable() {
							@Override
							public void run() {
								serve(objConnection);
							}
						});
					} catch (IOException e) {
						// Closed by stop(), or a failed accept: the loop checks which
					}
				}
			}
		});
	}

	/** Stops listening and closes every open connection. */
	public void stop() throws IOException {
		objServerSocket.close();
		dropConnections();
	}

	/** Closes the open connections; the server goes on listening. */
	public void dropConnections() {
		for (Socket objConnection : arrConnections) {
			close(objConnection);
		}
	}

	public int getPort() {
		return objServerSocket.getLocalPort();
	}

	/** The lines clients sent, feed names first, in the order they came. */
	public List<String> getReceivedLines() {
		return new ArrayList<>(arrReceivedLines);
	}

	private LinkedBlockingDeque<String> getQueue(String strFeedName) {
		LinkedBlockingDeque<String> objQueue = objFeeds.get(strFeedName);
		if (objQueue == null) {
			objFeeds.putIfAbsent(strFeedName, new LinkedBlockingDeque<String>());
			objQueue = objFeeds.get(strFeedName);
		}
		return objQueue;
	}

	private void serve(final Socket objConnection) {
		try {
			final BufferedReader objReader = new BufferedReader(new InputStreamReader(objConnection.getInputStream(), StandardCharsets.UTF_8));
			String strFeedName = objReader.readLine();
			if (strFeedName == null) {
				return;
			}
			arrReceivedLines.add(strFeedName);
			WebServer.startThread("SocketServer reader", new Runnable() {
				@Override
				public void run() {
					try {
						String strLine;
						while ((strLine = objReader.readLine()) != null) {
							arrReceivedLines.add(strLine);
						}
					} catch (IOException e) {
						// The connection closed
					}
				}
			});
			LinkedBlockingDeque<String> objQueue = getQueue(strFeedName.trim());
			OutputStream objOut = objConnection.getOutputStream();
			while (true) {
				Thread.sleep(intDelayMs);
				if (objConnection.isClosed()) {
					break;
				}
				String strLine = objQueue.poll();
				try {
					objOut.write(((strLine != null ? strLine : KEEP_ALIVE) + "\n").getBytes(StandardCharsets.UTF_8));
					objOut.flush();
				} catch (IOException e) {
					// Not sent: it goes to the next connection for the feed
					if (strLine != null) {
						objQueue.addFirst(strLine);
					}
					throw e;
				}
			}
		} catch (IOException | InterruptedException e) {
			// The client went away or the connection was dropped
		} finally {
			arrConnections.remove(objConnection);
			close(objConnection);
		}
	}

	private static void close(Socket objConnection) {
		try {
			objConnection.close();
		} catch (IOException e) {
			// Already closed
		}
	}
}
