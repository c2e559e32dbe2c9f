package com.google.android.exoplayer2.upstream;

/** Stand-in for the ExoPlayer 2.8 class of this name, which is not served here (see README): it only sizes buffers, which this stand-in has none of. */
public final class DefaultBandwidthMeter {
}
