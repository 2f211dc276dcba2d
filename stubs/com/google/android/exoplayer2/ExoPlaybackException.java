// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the error passed
// to EventListener.onPlayerError(), here always a failure to open or read the media.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
	ExoPlaybackException(Throwable objCause) {
		super(objCause);
	}
}
