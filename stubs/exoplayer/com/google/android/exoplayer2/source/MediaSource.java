package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Stand-in for the ExoPlayer 2.8 class of this name, which is not served here (see README): where the player reads a stream from. */
public interface MediaSource {
    /** A connection to the stream, not yet opened. */
    HttpURLConnection createConnection() throws IOException;
}
