// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the type the
// player service declares its track selector as. The stand-in selects nothing.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
