// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the media source
// the player service builds from the stream's Uri. It holds the Uri and opens it with the data
// source factory; the extractors factory is unused (nothing is decoded) and no load events are
// reported, so the event handler and listener may be null.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
	/** The type of the constructor's last argument. This stand-in reports no load events. */
	public interface EventListener {
	}

	private final Uri objUri;
	private final DataSource.Factory objDataSourceFactory;

	public ExtractorMediaSource(Uri objUri, DataSource.Factory objDataSourceFactory, ExtractorsFactory objExtractorsFactory, Handler objEventHandler, EventListener objEventListener) {
		this.objUri = objUri;
		this.objDataSourceFactory = objDataSourceFactory;
	}

	@Override
	public DataSource open() throws IOException {
		DataSource objDataSource = objDataSourceFactory.createDataSource();
		objDataSource.open(objUri);
		return objDataSource;
	}
}
