// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: a source of media
// bytes and its Factory (the type the player service declares its factory as). The stand-in's own
// shape: open a Uri, read until -1, close.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
	/** Opens the Uri; throws an IOException when it cannot be opened (for HTTP: a non-2xx answer). */
	void open(Uri objUri) throws IOException;

	/** Reads up to intLength bytes; returns -1 at the end of the media. */
	int read(byte[] arrBuffer, int intOffset, int intLength) throws IOException;

	void close();

	interface Factory {
		DataSource createDataSource();
	}
}
