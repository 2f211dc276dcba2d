// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the data source
// factory the player service builds with a user agent. Its sources open the Uri with
// java.net.URL (so HTTP goes through the JVM's proxy settings) and send the User-Agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultDataSourceFactory implements DataSource.Factory {
	private static final int TIMEOUT_MILLIS = 8000;

	private final String strUserAgent;

	public DefaultDataSourceFactory(Context objContext, String strUserAgent) {
		this.strUserAgent = strUserAgent;
	}

	@Override
	public DataSource createDataSource() {
		return new UrlDataSource(strUserAgent);
	}

	private static final class UrlDataSource implements DataSource {
		private final String strUserAgent;
		private URLConnection objConnection;
		private InputStream objInputStream;

		UrlDataSource(String strUserAgent) {
			this.strUserAgent = strUserAgent;
		}

		@Override
		public void open(Uri objUri) throws IOException {
			objConnection = new URL(objUri.toString()).openConnection();
			objConnection.setConnectTimeout(TIMEOUT_MILLIS);
			objConnection.setReadTimeout(TIMEOUT_MILLIS);
			objConnection.setRequestProperty("User-Agent", strUserAgent);
			try {
				if (objConnection instanceof HttpURLConnection) {
					int intResponseCode = ((HttpURLConnection) objConnection).getResponseCode();
					if (intResponseCode < 200 || intResponseCode > 299) {
						throw new IOException("HTTP " + intResponseCode + " for " + objUri);
					}
				}
				objInputStream = objConnection.getInputStream();
			} catch (IOException e) {
				close();
				throw e;
			}
		}

		@Override
		public int read(byte[] arrBuffer, int intOffset, int intLength) throws IOException {
			return objInputStream.read(arrBuffer, intOffset, intLength);
		}

		@Override
		public void close() {
			try {
				if (objInputStream != null) {
					objInputStream.close();
				}
			} catch (IOException e) {
				// Nothing more to do with a stream that is being dropped
			}
			if (objConnection instanceof HttpURLConnection) {
				((HttpURLConnection) objConnection).disconnect();
			}
			objInputStream = null;
			objConnection = null;
		}
	}
}
