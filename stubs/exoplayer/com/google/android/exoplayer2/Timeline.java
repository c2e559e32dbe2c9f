package com.google.android.exoplayer2;

/** Stand-in for the ExoPlayer 2.8 class of this name, which is not served here (see README): a type the player's listener names. */
public final class Timeline {
}
