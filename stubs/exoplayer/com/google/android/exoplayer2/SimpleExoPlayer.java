package com.google.android.exoplayer2;

import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ExoPlayer 2.8 class of this name, which is not served here (see README). It
 * reads the source over HTTP on a thread of its own and reports what a listener of a real player
 * sees: BUFFERING on prepare, READY on the first data, BUFFERING when no data came for the load
 * control's rebuffer time and READY when it comes again, ENDED at the end of the stream, and
 * onPlayerError on an HTTP error status or an IOException. The bytes are dropped, as there is no
 * audio device. Listeners are called on the looper of the thread that built the player.
 */
public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler();
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final int rebufferMs;
    private final Runnable stall = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_READY) report(STATE_BUFFERING);
        }
    };
    private boolean playWhenReady;
    private float volume = 1f;
    private int state = STATE_IDLE;
    private boolean released;
    /** The thread reading the current source; null once stopped. */
    private volatile Thread reader;

    SimpleExoPlayer(DefaultLoadControl loadControl) {
        rebufferMs = loadControl.bufferForPlaybackAfterRebufferMs;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource source) {
        stop();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                read(source);
            }
        }, "player");
        reader = thread;
        post(thread, new Runnable() {
            @Override
            public void run() {
                report(STATE_BUFFERING);
            }
        });
        thread.start();
    }

    private void read(MediaSource source) {
        final Thread self = Thread.currentThread();
        Runnable data = new Runnable() {
            @Override
            public void run() {
                if (state != STATE_READY) report(STATE_READY);
                handler.removeCallbacks(stall);
                handler.postDelayed(stall, rebufferMs);
            }
        };
        HttpURLConnection connection = null;
        try {
            connection = source.createConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            while (reader == self) {
                if (in.read(buffer) == -1) {
                    post(self, new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(stall);
                            report(STATE_ENDED);
                        }
                    });
                    break;
                }
                post(self, data);
            }
        } catch (final IOException e) {
            post(self, new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(stall);
                    state = STATE_IDLE;
                    for (Player.EventListener listener : new ArrayList<>(listeners)) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                }
            });
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Runs r on the player's looper unless the reading thread has been stopped by then. */
    private void post(final Thread from, final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (reader == from && !released) r.run();
            }
        });
    }

    private void report(int newState) {
        state = newState;
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    /**
     * Goes IDLE. The reading thread closes the connection and ends when its read returns, at the
     * next data or the data source's read timeout: closing from here would wait for that read.
     */
    public void stop() {
        reader = null;
        handler.removeCallbacks(stall);
        if (state != STATE_IDLE && !released) report(STATE_IDLE);
        state = STATE_IDLE;
    }

    /** After this no listener is called again. */
    public void release() {
        released = true;
        stop();
        listeners.clear();
    }
}
