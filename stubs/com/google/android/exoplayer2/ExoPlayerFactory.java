// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the factory the
// player service creates its SimpleExoPlayer with.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
	private ExoPlayerFactory() {}

	/** The context and track selector are not used: the stand-in plays one stream as it comes. */
	public static SimpleExoPlayer newSimpleInstance(Context objContext, TrackSelector objTrackSelector) {
		return new SimpleExoPlayer();
	}
}
