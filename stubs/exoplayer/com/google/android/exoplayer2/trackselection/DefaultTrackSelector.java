package com.google.android.exoplayer2.trackselection;

/** Stand-in for the ExoPlayer 2.8 class of this name, which is not served here (see README): a stream has one track, so there is nothing to select. */
public final class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
