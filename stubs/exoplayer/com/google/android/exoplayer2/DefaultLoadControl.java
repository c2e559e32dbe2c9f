package com.google.android.exoplayer2;

/** Stand-in for the ExoPlayer 2.8 class of this name, which is not served here (see README): only the rebuffer time is used, as the time without data after which a player buffers. */
public final class DefaultLoadControl {
    final int bufferForPlaybackAfterRebufferMs;

    private DefaultLoadControl(int bufferForPlaybackAfterRebufferMs) {
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }

    public static final class Builder {
        private int bufferForPlaybackAfterRebufferMs = 5000;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl createDefaultLoadControl() {
            return new DefaultLoadControl(bufferForPlaybackAfterRebufferMs);
        }
    }
}
