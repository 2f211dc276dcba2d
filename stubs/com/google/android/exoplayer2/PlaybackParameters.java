// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: PlaybackParameters is only an
// argument type of ExoPlayer.EventListener. This stand-in never reports it, so it has no members.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
	private PlaybackParameters() {}
}
