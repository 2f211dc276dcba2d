// Stand-in web server for the app's own http:// URLs (station XML, carousels, EPG, RSS,
// notifications XML, images, audio streams, MusicBrainz look-ups), whose hosts don't exist here.
// It listens on 127.0.0.1 only and serves the files of a root folder laid out by host and path,
// reached as the JVM's HTTP proxy (startAsProxy), so the code's URLs stay as they are.
//
// Mapping rule: a request for http://HOST[:PORT]/PATH[?QUERY] (absolute form, as sent to a proxy;
// or origin form /PATH[?QUERY] with the host from the Host header) is answered with the file
// ROOT/HOST/PATH, where HOST is lower-cased without its port and PATH is percent-decoded. With a
// QUERY, the file ROOT/HOST/PATH?QUERY is tried first: the query as sent, with every character other
// than letters, digits and . _ ~ = & % + , - replaced by _ (e.g. live.mp3?aa=1.2&an=Radio+One).
// Only real files inside ROOT are served, with Content-Type from the extension of PATH; anything
// else is 404. GET and HEAD are served; POST too, its body (by Content-Length) read and discarded;
// CONNECT (https through the proxy) is refused with 403, but for the URL shortener's host, whose
// tunnel UrlShortener answers; other methods get 405. One request per connection, each on its own
// thread. Postcode look-ups are answered by PostcodeApi.
package standin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class WebServer {
	private final File objRoot;
	private final int intPort;
	private volatile ServerSocket objServerSocket;

	/** intPort 0 takes any free port. */
	public WebServer(File objRoot, int intPort) {
		this.objRoot = objRoot;
		this.intPort = intPort;
	}

	/** Starts a server for objRoot on a free port and makes it the JVM's http and https proxy. */
	public static WebServer startAsProxy(File objRoot) throws IOException {
		WebServer objServer = new WebServer(objRoot, 0);
		objServer.start();
		String strPort = String.valueOf(objServer.getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", strPort);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", strPort);
		return objServer;
	}

	public void start() throws IOException {
		final ServerSocket objSocket = new ServerSocket(intPort, 50, InetAddress.getByName("127.0.0.1"));
		objServerSocket = objSocket;
		startThread("WebServer", new Runnable() {
			@Override
			public void run() {
				while (!objSocket.isClosed()) {
					try {
						final Socket objConnection = objSocket.accept();
						startThread("WebServer connection", new Runnable() {
							@Override
							public void run() {
								handle(objConnection);
							}
						});
					} catch (IOException e) {
						// Closed by stop(), or a failed accept: the loop checks which
					}
				}
			}
		});
	}

	public void stop() throws IOException {
		objServerSocket.close();
	}

	public int getPort() {
		return objServerSocket.getLocalPort();
	}

	/** Starts a daemon thread, so that a server never keeps the JVM alive. */
	static void startThread(String strName, Runnable objRunnable) {
		Thread objThread = new Thread(objRunnable, strName);
		objThread.setDaemon(true);
		objThread.start();
	}

	private void handle(Socket objConnection) {
		try {
			objConnection.setSoTimeout(30000);
			BufferedReader objReader = new BufferedReader(new InputStreamReader(objConnection.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream objOut = new BufferedOutputStream(objConnection.getOutputStream());
			String[] arrRequestLine = String.valueOf(objReader.readLine()).split(" ");
			String strMethod = arrRequestLine[0].toUpperCase(Locale.ROOT);
			String strHostHeader = null;
			long intBodyLength = 0;
			String strLine;
			while ((strLine = objReader.readLine()) != null && !strLine.isEmpty()) {
				int intColon = strLine.indexOf(':');
				String strName = intColon < 0 ? "" : strLine.substring(0, intColon).trim().toLowerCase(Locale.ROOT);
				if (strName.equals("host")) {
					strHostHeader = strLine.substring(intColon + 1).trim();
				} else if (strName.equals("content-length")) {
					intBodyLength = Long.parseLong(strLine.substring(intColon + 1).trim());
				}
			}
			File objFile = null;
			if (strMethod.equals("CONNECT") && arrRequestLine.length > 1 && arrRequestLine[1].equalsIgnoreCase(UrlShortener.HOST + ":443")) {
				objOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				objOut.flush();
				UrlShortener.serve(objConnection);
			} else if (strMethod.equals("CONNECT")) {
				writeHead(objOut, "403 Forbidden", "text/plain", 0);
			} else if (!strMethod.equals("GET") && !strMethod.equals("HEAD") && !strMethod.equals("POST")) {
				writeHead(objOut, "405 Method Not Allowed", "text/plain", 0);
			} else {
				// A POST body is read (ISO-8859-1: one char a byte) and discarded
				for (long i = 0; i < intBodyLength && objReader.read() >= 0; i++) {}
				objFile = arrRequestLine.length < 2 ? null : findFile(arrRequestLine[1], strHostHeader);
				String strAnswer = (objFile != null || arrRequestLine.length < 2) ? null : PostcodeApi.answer(objRoot, arrRequestLine[1]);
				if (strAnswer != null) {
					byte[] arrAnswer = strAnswer.getBytes(StandardCharsets.UTF_8);
					writeHead(objOut, "200 OK", "application/json", arrAnswer.length);
					objOut.write(arrAnswer);
				} else if (objFile == null) {
					writeHead(objOut, "404 Not Found", "text/plain", 0);
				} else {
					writeHead(objOut, "200 OK", getContentType(objFile.getName()), objFile.length());
				}
			}
			if (objFile != null && !strMethod.equals("HEAD")) {
				try (InputStream objIn = new FileInputStream(objFile)) {
					byte[] arrBuffer = new byte[8192];
					int intRead;
					while ((intRead = objIn.read(arrBuffer)) >= 0) {
						objOut.write(arrBuffer, 0, intRead);
					}
				}
			}
			objOut.flush();
		} catch (Exception e) {
			// A malformed request or a client that went away: the connection is just closed
		} finally {
			try {
				objConnection.close();
			} catch (IOException e) {
				// Already closed
			}
		}
	}

	/** Returns the file for the request target by the mapping rule at the top, or null. */
	private File findFile(String strTarget, String strHostHeader) throws IOException {
		String strHost = strHostHeader;
		String strPathAndQuery = strTarget;
		if (strTarget.regionMatches(true, 0, "http://", 0, 7)) {
			int intPathStart = strTarget.length();
			for (char chrEnd : new char[] {'/', '?'}) {
				int intIndex = strTarget.indexOf(chrEnd, 7);
				if (intIndex >= 0 && intIndex < intPathStart) {
					intPathStart = intIndex;
				}
			}
			strHost = strTarget.substring(7, intPathStart);
			strPathAndQuery = strTarget.substring(intPathStart);
		}
		if (strHost == null || strHost.isEmpty()) {
			return null;
		}
		strHost = strHost.replaceFirst(":[0-9]*$", "").toLowerCase(Locale.ROOT);
		int intQueryStart = strPathAndQuery.indexOf('?');
		String strPath = URLDecoder.decode((intQueryStart < 0 ? strPathAndQuery : strPathAndQuery.substring(0, intQueryStart)).replace("+", "%2B"), "UTF-8");
		File objHostFolder = new File(objRoot, strHost);
		if (intQueryStart >= 0) {
			String strQuery = strPathAndQuery.substring(intQueryStart + 1).replaceAll("[^A-Za-z0-9._~=&%+,-]", "_");
			File objFile = new File(objHostFolder, strPath + "?" + strQuery);
			if (isServable(objFile)) {
				return objFile;
			}
		}
		File objFile = new File(objHostFolder, strPath);
		return isServable(objFile) ? objFile : null;
	}

	private boolean isServable(File objFile) throws IOException {
		return objFile.isFile() && objFile.getCanonicalPath().startsWith(objRoot.getCanonicalPath() + File.separator);
	}

	/** The type from the extension of the file's name, leaving out any query part. */
	private static String getContentType(String strFileName) {
		String strName = strFileName.replaceFirst("\\?.*$", "").toLowerCase(Locale.ROOT);
		String strExtension = strName.substring(strName.lastIndexOf('.') + 1);
		switch (strExtension) {
			case "xml": return "application/xml";
			case "json": return "application/json";
			case "mp3": return "audio/mpeg";
			case "aac": return "audio/aac";
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			case "html": case "htm": return "text/html";
			default: return "application/octet-stream";
		}
	}

	static void writeHead(OutputStream objOut, String strStatus, String strContentType, long intLength) throws IOException {
		String strHead = "HTTP/1.1 " + strStatus + "\r\nContent-Type: " + strContentType + "\r\nContent-Length: " + intLength + "\r\nConnection: close\r\n\r\n";
		objOut.write(strHead.getBytes(StandardCharsets.ISO_8859_1));
	}
}
