package com.google.android.exoplayer2;

import android.content.Context;

/** Stand-in for the ExoPlayer 2.8 class of this name, which is not served here (see README): there is no audio device to render to. */
public final class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
