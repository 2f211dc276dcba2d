// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the track selector
// the player service creates. The stand-in plays the one stream it opens, so there is nothing to
// select.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {
}
