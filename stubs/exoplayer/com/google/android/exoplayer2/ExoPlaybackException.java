package com.google.android.exoplayer2;

/** Stand-in for the ExoPlayer 2.8 class of this name, which is not served here (see README): a playback failure, carrying its cause. */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
