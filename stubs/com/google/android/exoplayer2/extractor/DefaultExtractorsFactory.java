// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the extractors
// factory the player service passes to ExtractorMediaSource. The stand-in decodes nothing.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
