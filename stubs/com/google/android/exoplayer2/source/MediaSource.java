// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: what
// SimpleExoPlayer.prepare() takes. The stand-in's own shape: it opens the media's bytes.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public interface MediaSource {
	/** Returns a DataSource already opened on the media; throws when it cannot be opened. */
	DataSource open() throws IOException;
}
