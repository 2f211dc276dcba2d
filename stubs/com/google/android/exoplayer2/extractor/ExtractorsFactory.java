// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the type the
// player service declares its extractors factory as. The stand-in decodes nothing.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
