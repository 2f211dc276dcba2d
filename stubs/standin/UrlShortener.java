// Stand-in for the URL shortener service that lib.Google.shortenURL posts to
// (https://www.googleapis.com/urlshortener/v1/url?key=...), which can't be reached here.
// WebServer, as the JVM's https proxy, hands it each CONNECT to www.googleapis.com:443. It speaks
// TLS with a certificate for that host that the JDK's keytool makes on this machine, and trust()
// makes HttpsURLConnection trust that certificate, so the code's URL and key stay as they are.
// A POST of {"longUrl": URL} is answered with {"kind": "urlshortener#url", "id": SHORT, "longUrl": URL},
// SHORT being https://goo.gl/ and the CRC-32 of URL in base 36, so one long URL always gets the
// same short one. A body without a longUrl (or with an empty one) is answered 400 with an error.
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class UrlShortener {
	static final String HOST = "www.googleapis.com";
	private static final char[] PASSWORD = "standin".toCharArray();
	private static KeyStore objKeyStore;

	private UrlShortener() {
	}

	/** Makes HttpsURLConnection trust the stand-in's certificate from now on. */
	public static void trust() throws Exception {
		TrustManagerFactory objTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		objTrust.init(keyStore());
		SSLContext objContext = SSLContext.getInstance("TLS");
		objContext.init(null, objTrust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(objContext.getSocketFactory());
	}

	/** The key and certificate for HOST, made once with keytool. */
	private static synchronized KeyStore keyStore() throws Exception {
		if (objKeyStore == null) {
			File objFile = new File(Files.createTempDirectory("standin").toFile(), "shortener.p12");
			Process objKeytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "shortener",
					"-keyalg", "EC", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "30", "-storetype", "PKCS12",
					"-keystore", objFile.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
			if (objKeytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore objStore = KeyStore.getInstance("PKCS12");
			try (InputStream objIn = new FileInputStream(objFile)) {
				objStore.load(objIn, PASSWORD);
			}
			objKeyStore = objStore;
		}
		return objKeyStore;
	}

	/** Answers the one request that comes through a tunnel the proxy has opened to HOST. */
	static void serve(Socket objTunnel) throws Exception {
		KeyManagerFactory objKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		objKeys.init(keyStore(), PASSWORD);
		SSLContext objContext = SSLContext.getInstance("TLS");
		objContext.init(objKeys.getKeyManagers(), null, null);
		try (SSLSocket objSocket = (SSLSocket) objContext.getSocketFactory().createSocket(objTunnel, HOST, 443, true)) {
			objSocket.setUseClientMode(false);
			DataInputStream objIn = new DataInputStream(objSocket.getInputStream());
			String strRequestLine = readLine(objIn);
			int intBodyLength = 0;
			String strLine;
			while (!(strLine = readLine(objIn)).isEmpty()) {
				if (strLine.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
					intBodyLength = Integer.parseInt(strLine.substring(15).trim());
				}
			}
			byte[] arrBody = new byte[intBodyLength];
			objIn.readFully(arrBody);
			String strLongUrl = "";
			try {
				strLongUrl = new JSONObject(new String(arrBody, StandardCharsets.UTF_8)).optString("longUrl");
			} catch (Exception e) {
				// Not JSON: no longUrl
			}
			String strStatus;
			JSONObject objAnswer = new JSONObject();
			if (!strRequestLine.startsWith("POST /urlshortener/v1/url")) {
				strStatus = "404 Not Found";
				objAnswer.put("error", "Not found");
			} else if (strLongUrl.isEmpty()) {
				strStatus = "400 Bad Request";
				objAnswer.put("error", "Required: longUrl");
			} else {
				CRC32 objCode = new CRC32();
				objCode.update(strLongUrl.getBytes(StandardCharsets.UTF_8));
				strStatus = "200 OK";
				objAnswer.put("kind", "urlshortener#url").put("id", "https://goo.gl/" + Long.toString(objCode.getValue(), 36)).put("longUrl", strLongUrl);
			}
			byte[] arrAnswer = objAnswer.toString().getBytes(StandardCharsets.UTF_8);
			OutputStream objOut = objSocket.getOutputStream();
			WebServer.writeHead(objOut, strStatus, "application/json", arrAnswer.length);
			objOut.write(arrAnswer);
			objOut.flush();
		}
	}

	/** A header line, without its CR LF; "" at the end of the stream. */
	private static String readLine(InputStream objIn) throws IOException {
		StringBuilder objLine = new StringBuilder();
		for (int intByte; (intByte = objIn.read()) >= 0 && intByte != '\n'; ) {
			if (intByte != '\r') {
				objLine.append((char) intByte);
			}
		}
		return objLine.toString();
	}
}
