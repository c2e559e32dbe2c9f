/*
 * Runs one internet radio stream in the background behind a media session, so playback is driven
 * by transport controls, media buttons and notification actions. A play request first loads
 * metadata and the notification channel, then asks for audio focus. Once focus is granted, the
 * stream address is fetched as JSON if none is known, and an ExoPlayer instance is built for it.
 * Player events, focus changes and a headphone-unplug broadcast all feed into
 * media_set_playback_state, which publishes the session state and then rebuilds or removes the
 * notification, moving the service in and out of the foreground. Two delayed checks of 5000 ms
 * give up on a stream that stays connecting, or restart one that stays buffering.
 */
package org.tordanex.android.radio_jau.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.tordanex.android.radio_jau.MainActivity;
import org.tordanex.android.radio_jau.R;
import org.json.JSONObject;

/**
 * Media browser service that is also its own audio focus listener; onCreate has to run first,
 * because the session and managers used by the other methods are only set there.
 */
public class MediaService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {
    private MediaSessionCompat mediaSessionCompat;
    /**
     * Static, so it is shared with any other instance of the class, but each onCreate reassigns
     * it.
     */
    private static NotificationManager notificationManager;
    /**
     * Null until the first onPlay runs initialize_variables; every notification except those for
     * STOPPED and NONE reads its icon bitmap.
     */
    private MediaMetadataCompat metadataCompat;
    private AudioManager audioManager;
    /**
     * Registered each time player_play builds a player and unregistered on pause, stop and error;
     * keeping one final object lets unregisterReceiver match the registration.
     */
    final Audio_Noise_receiver audio_noise_receiver = new Audio_Noise_receiver();
    /**
     * One id for startForeground, notify and the request code of the content PendingIntent, so
     * each state replaces the same notification.
     */
    private static int NOTIFICATION_ID = 14378;
    /**
     * Milliseconds used by both delayed checks: the Task_killer posted by get_link and the
     * rebuffer check in the player listener.
     */
    private static int BUFFERING_TIME = 5000;
    /**
     * True once startForeground has been called; cleared when STOPPED or ERROR leaves the
     * foreground.
     */
    private boolean service_in_foreground = false;
    /**
     * Set on a CAN_DUCK loss and cleared on the next gain or pause. While set, a gain only
     * restores the volume and buffering starts no watchdog.
     */
    private boolean ducking = false;
    /**
     * Set by the first onPlay after initialize_variables and never cleared, so later plays skip
     * reloading metadata.
     */
    private boolean initialized = false;
    /**
     * Stream address read from the JSON config; null means the next player_play must fetch it
     * first. Pause, stop and error all clear it, so every resume fetches the config again, while
     * the rebuffer restart keeps it and reconnects to the same address.
     */
    private String radio_link;
    /**
     * The only player; each path that ends playback stops, releases and nulls it, and player_play
     * replaces any existing one.
     */
    private SimpleExoPlayer player;
    /**
     * Filled from string resources in initialize_variables; create_channel and every notification
     * built depend on CHANNEL_ID being set by then.
     */
    private static String CHANNEL_DESCRIPTION;
    private static String CHANNEL_ID;
    private static String CHANNEL_NAME;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session tag is the class's simple name; the session lives until onDestroy releases
        // it.
        mediaSessionCompat = new MediaSessionCompat(this, MediaService.class.getSimpleName());
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // These flags let the session receive media-button and transport-control calls, which
        // reach MySessionCallback.
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSessionCompat.setCallback(new MySessionCallback());
        // Publishing the token lets media browser clients connect and send controls to this
        // session.
        setSessionToken(mediaSessionCompat.getSessionToken());
        // STATE_NONE is the only state whose notification branch does not read metadataCompat,
        // which is still null here; it offers PLAY and clears any leftover notification.
        media_set_playback_state(PlaybackStateCompat.STATE_NONE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A media-button intent is handed to the session; any other start intent carries nothing
        // this service reads. The system does not recreate the service after a kill.
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        return START_NOT_STICKY;
    }

    /**
     * Creates the channel that every notification from media_set_notification posts to; it must
     * run after initialize_variables has set CHANNEL_ID and CHANNEL_DESCRIPTION.
     */
    private void create_channel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels only exist from Android O on, and the channel is created only when
            // CHANNEL_ID is not registered yet, so repeated calls leave the existing channel as it
            // is.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Mediasession", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(CHANNEL_DESCRIPTION);
                channel.enableLights(true);
                channel.setLightColor(ContextCompat.getColor(this, R.color.notification));
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);

            }
        }

    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root id, whatever its package or uid.
        return new BrowserRoot("ID", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Returns an empty list for every parent id: clients can connect and control playback but
        // find no media items.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    /**
     * Maps each playback state to the actions a controller may send and to whether the session is
     * active, then redraws the notification for the same state. PLAYING offers only STOP. PAUSED,
     * STOPPED, NONE and ERROR offer only PLAY. CONNECTING and BUFFERING offer no actions.
     */
    public void media_set_playback_state(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                // PLAYING and BUFFERING are the two states that activate the session; the others
                // deactivate it, except NONE, which leaves the flag as it was.
                mediaSessionCompat.setActive(true);
                mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_STOP)
                        .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build());

                break;
            case PlaybackStateCompat.STATE_PAUSED:
                mediaSessionCompat.setActive(false);
                mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY)
                        .setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build());
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                mediaSessionCompat.setActive(false);
                mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY)
                        .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build());
                break;
            case PlaybackStateCompat.STATE_NONE:
                mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY)
                        .setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build());
                break;
            // Connecting keeps the session inactive until the player reports READY and PLAYING is
            // published.
            case PlaybackStateCompat.STATE_CONNECTING:
                mediaSessionCompat.setActive(false);
                mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_CONNECTING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build());
                break;
            case PlaybackStateCompat.STATE_ERROR:
                mediaSessionCompat.setActive(false);
                mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY)
                        .setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build());
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                mediaSessionCompat.setActive(true);
                mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build());
                break;

        }
        // Every state change, including a repeat of the current state, rebuilds or removes the
        // notification, so session state and notification stay in step.
        media_set_notification(state);
    }

    /**
     * Builds one notification per visible state from the same template, differing in text,
     * compact-view actions and the action button: PLAYING has a stop button, PAUSED a play button,
     * ERROR a retry button that sends PLAY, and BUFFERING and CONNECTING none. STOPPED and NONE
     * remove all notifications instead. The first visible state promotes the service to the
     * foreground; later states replace the notification by id.
     */
    void media_set_notification(int state) {
        NotificationCompat.Builder builder;
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                // Compact view index 0 points at the first added action, the stop button. The
                // cancel button and the delete intent both send ACTION_STOP as a media-button
                // intent, which onStartCommand hands to the session and MySessionCallback.onStop
                // turns into player_stop. The content intent reopens MainActivity with SINGLE_TOP,
                // and FLAG_CANCEL_CURRENT replaces the previous PendingIntent.
                builder.setStyle(new MediaStyle()
                        .setMediaSession(mediaSessionCompat.getSessionToken())
                        .setShowActionsInCompactView(0)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)))
                        .setColor(ContextCompat.getColor(this, R.color.notification))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(getString(R.string.notification_title))
                        .setContentText(getString(R.string.notification_message))
                        .setLargeIcon(metadataCompat.getDescription().getIconBitmap())
                        .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                        .addAction(new NotificationCompat.Action(R.drawable.player_stop, getString(R.string.player_stop),
                                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)))
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
                if (!service_in_foreground) {
                    // Starting the service as well as binding it lets it outlive its bound clients
                    // until stopSelf; on Android O and later startForeground has to follow soon
                    // after this call.
                    ContextCompat.startForegroundService(this, new Intent(this, MediaService.class));
                    service_in_foreground = true;
                    startForeground(NOTIFICATION_ID, builder.build());
                    Log.e("service", "for ground");
                } else {
                    // Already in the foreground, so only the content of the same notification id
                    // changes.
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                    Log.e("service", "stop");
                }
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                // No compact-view actions; the play button sends ACTION_PLAY, which reaches onPlay
                // and requests audio focus again.
                builder.setStyle(new MediaStyle()
                        .setMediaSession(mediaSessionCompat.getSessionToken())
                        .setShowActionsInCompactView()
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)))
                        .setColor(ContextCompat.getColor(this, R.color.notification))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(getString(R.string.notification_title))
                        .setContentText(getString(R.string.notification_message))

                        .setLargeIcon(metadataCompat.getDescription().getIconBitmap())

                        .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                        .addAction(new NotificationCompat.Action(R.drawable.player_play, getString(R.string.player_play),
                                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)))
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
                if (!service_in_foreground) {
                    ContextCompat.startForegroundService(this, new Intent(this, MediaService.class));
                    service_in_foreground = true;
                    startForeground(NOTIFICATION_ID, builder.build());
                    Log.e("service", "for ground");
                } else {

                    notificationManager.notify(NOTIFICATION_ID, builder.build());

                    Log.e("service", "stop");
                }
                break;
            // Removes every notification of the app, leaves the foreground and stops the service;
            // service_in_foreground is cleared so a later play promotes the service again.
            case PlaybackStateCompat.STATE_STOPPED:
                try {
                    notificationManager.cancelAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopForeground(true);
                stopSelf();
                service_in_foreground = false;
                Log.e("service", "stop");
                break;
            // NONE only clears notifications; it is published from onCreate before metadataCompat
            // exists, so it must not build one.
            case PlaybackStateCompat.STATE_NONE:
                try {
                    notificationManager.cancelAll();

                    Log.e("service", "stop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Buffering has its own text and no action button; the shared cancel button still
            // sends STOP.
            case PlaybackStateCompat.STATE_BUFFERING:
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setStyle(new MediaStyle()
                        .setMediaSession(mediaSessionCompat.getSessionToken())
                        .setShowActionsInCompactView()
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)))
                        .setColor(ContextCompat.getColor(this, R.color.notification))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(getString(R.string.notification_title))
                        .setContentText(getString(R.string.notification_buffering))
                        .setLargeIcon(metadataCompat.getDescription().getIconBitmap())
                        .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
                if (!service_in_foreground) {
                    ContextCompat.startForegroundService(this, new Intent(this, MediaService.class));
                    service_in_foreground = true;
                    startForeground(NOTIFICATION_ID, builder.build());
                    Log.e("service", "for ground");
                } else {
                    notificationManager.notify(NOTIFICATION_ID, builder.build());

                    Log.e("service", "stop");
                }
                break;
            // Shown while get_link fetches the address and until the player reaches READY.
            case PlaybackStateCompat.STATE_CONNECTING:
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setStyle(new MediaStyle()
                        .setMediaSession(mediaSessionCompat.getSessionToken())
                        .setShowActionsInCompactView()
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)))
                        .setColor(ContextCompat.getColor(this, R.color.notification))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(getString(R.string.notification_title))
                        .setContentText(getString(R.string.notification_connecting))
                        .setLargeIcon(metadataCompat.getDescription().getIconBitmap())
                        .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))

                        .setVisibility(Notification.VISIBILITY_PUBLIC);
                if (!service_in_foreground) {
                    ContextCompat.startForegroundService(this, new Intent(this, MediaService.class));
                    service_in_foreground = true;
                    startForeground(NOTIFICATION_ID, builder.build());
                    Log.e("service", "for ground");
                } else {
                    notificationManager.notify(NOTIFICATION_ID, builder.build());

                    Log.e("service", "stop");
                }
                break;
            // The retry button reuses the play label with a retry icon and sends ACTION_PLAY;
            // since player_error cleared radio_link, a retry fetches the config again.
            case PlaybackStateCompat.STATE_ERROR:
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setStyle(new MediaStyle()
                        .setMediaSession(mediaSessionCompat.getSessionToken())
                        .setShowActionsInCompactView(0)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)))
                        .setColor(ContextCompat.getColor(this, R.color.notification))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(getString(R.string.notification_title))
                        .setContentText(getString(R.string.notification_error_message))

                        .setLargeIcon(metadataCompat.getDescription().getIconBitmap())
                        .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))

                        .addAction(new NotificationCompat.Action(R.drawable.player_retry, getString(R.string.player_play),
                                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)))
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
                if (!service_in_foreground) {
                    ContextCompat.startForegroundService(this, new Intent(this, MediaService.class));
                    service_in_foreground = true;
                    startForeground(NOTIFICATION_ID, builder.build());
                    Log.e("service", "for ground");
                } else {
                    // This leaves the foreground but keeps the error notification, so it can be
                    // swiped away. service_in_foreground is cleared, so a retry promotes the
                    // service to the foreground again.
                    stopForeground(false);
                    service_in_foreground = false;
                    notificationManager.notify(NOTIFICATION_ID, builder.build());

                    Log.e("service", "stop");
                }
                break;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // A duckable loss lowers the volume to 40 percent and keeps playing; ducking stays set
            // so the next GAIN only restores full volume. The catch absorbs the exception raised
            // when player is null because playback has already ended.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                ducking = true;
                try {
                    player.setVolume(0.4f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // A transient or permanent loss both pause, which releases the player; focus is
                // not abandoned, so after a transient loss a later GAIN reaches this listener
                // again and resumes.
                player_pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Without ducking, a gain follows a pause, so player_play restarts playback;
                // because the pause cleared radio_link, this goes through get_link and a fresh
                // config fetch.
                if (!ducking) {
                    player_play();
                } else {
                    ducking = false;
                    try {
                        player.setVolume(1.0f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Pause tears the player down completely and clears radio_link, so resuming reconnects from a
     * freshly fetched address. It keeps audio focus, and the service stays in the foreground with
     * a PAUSED notification offering PLAY.
     */
    private void player_pause() {
        ducking = false;
        try {
            mediaSessionCompat.setActive(false);
            player.stop();
            player.release();
            player = null;
            radio_link = null;
            media_set_playback_state(PlaybackStateCompat.STATE_PAUSED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // unregisterReceiver throws when the receiver is not registered and the catch absorbs
            // it, so a second pause only logs a stack trace.
            unregisterReceiver(audio_noise_receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives ACTION_AUDIO_BECOMING_NOISY, which is sent when audio is about to move to the
     * speaker, for example when headphones are unplugged, and stops playback fully rather than
     * pausing.
     */
    private class Audio_Noise_receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            player_stop();
        }
    }

    // Gives up on a stream that is still connecting or buffering when the timeout runs out.
    class Task_killer implements Runnable {
        /**
         * The get_link task, already running when this object is created.
         */
        AsyncTask fetch_task;

        Task_killer(AsyncTask fetch_task) {
            this.fetch_task = fetch_task;
        }

        @Override
        public void run() {
            // Runs 5000 ms after get_link started, on the thread of the Handler that posted it,
            // and reads the state the session last published.
            int state = mediaSessionCompat.getController().getPlaybackState().getState();

            // A state still CONNECTING or BUFFERING means the fetch and the player have not
            // reached READY in time. Example: if the fetch takes 2 s and the stream is ready 1 s
            // later, PLAYING is published by 3 s and nothing happens here; if READY has not
            // arrived by 5 s, player_error releases everything and publishes ERROR.
            if (state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_CONNECTING) {
                player_error();
            }
            // Cancelled whether or not an error was raised; cancel has no effect once the task has
            // completed, and a task cancelled in time skips onPostExecute.
            fetch_task.cancel(true);
        }

    }

    /**
     * Playback starts only once focus is granted; a denied request leaves the published state as
     * it was with nothing playing.
     */
    private void request_audio_focus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            builder.setUsage(AudioAttributes.USAGE_MEDIA);
            AudioAttributes audioAttributes = builder.build();
            AudioFocusRequest.Builder focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
            focusRequest.setAudioAttributes(audioAttributes);
            // Delayed gain is refused, so the request is either granted or failed at once.
            // setWillPauseWhenDucked makes the system pass duck requests to onAudioFocusChange
            // instead of lowering the volume itself, which is where the volume is set to 0.4.
            focusRequest.setAcceptsDelayedFocusGain(false);
            focusRequest.setWillPauseWhenDucked(true);
            // new Handler() binds to the calling thread's Looper, which then delivers the focus
            // callbacks.
            focusRequest.setOnAudioFocusChangeListener(this, new Handler());
            int audioFocus = audioManager.requestAudioFocus(focusRequest.build());
            if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                player_play();
            }
        } else {
            // Before Android O the same listener asks for a full gain on the music stream, and the
            // result is checked the same way.
            final int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                player_play();
            }
        }
    }

    /**
     * Full teardown, called from onStop, the noisy receiver and onDestroy. It abandons focus,
     * releases the player, publishes STOPPED (which clears notifications, leaves the foreground
     * and calls stopSelf), and unregisters the noisy receiver. Each step has its own try, so a
     * failure in one does not skip the rest.
     */
    private void player_stop() {
        try {
            audioManager.abandonAudioFocus(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mediaSessionCompat != null) {
                mediaSessionCompat.setActive(false);
            }
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            radio_link = null;
            // The STOPPED branch of media_set_notification never reads metadataCompat, so this
            // also works when play was never pressed.
            media_set_playback_state(PlaybackStateCompat.STATE_STOPPED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(audio_noise_receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The STOPPED branch has already left the foreground and called stopSelf; these calls
        // repeat that after cancelAll, so no notification remains to keep.
        stopSelf();
        stopForeground(false);
    }

    /**
     * Builds a new player for radio_link, or, when no link is known, hands off to get_link, whose
     * result calls back into this method. Any previous player is discarded first, which is how the
     * rebuffer check restarts a stalled stream.
     */
    private void player_play() {
        if (radio_link != null) {
            try {
                if (player != null) {
                    player.release();
                    player.stop();
                    player = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Buffer sizes in ms, in ExoPlayer's order minBuffer, maxBuffer,
                // bufferForPlayback, bufferForPlaybackAfterRebuffer: playback starts once 500 ms
                // of audio is loaded, both at first and after a stall, and loading runs up to 30 s
                // ahead.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(500, 30000, 500, 500)
                        .createDefaultLoadControl();

                player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(MediaService.this),
                        new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter())), loadControl);

                // A progressive extractor source reads the address in radio_link over HTTP,
                // sending the given string as user agent.
                MediaSource mediaSource = new ExtractorMediaSource.Factory(new DefaultHttpDataSourceFactory("radioplayer"))
                        .createMediaSource(Uri.parse(radio_link));
                // playWhenReady is set before prepare, so audio starts as soon as enough is
                // buffered, and the listener's READY event publishes PLAYING.
                player.setPlayWhenReady(true);
                player.setVolume(1.0f);
                player.prepare(mediaSource);
                player.addListener(new exo_player_event_listener());
                try {
                    // The noisy receiver is only wanted while a player exists; a failed
                    // registration is only logged.
                    registerReceiver(audio_noise_receiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the player ends in ERROR, which shows the retry
                // notification.
                player_error();
            }
        } else {
            // get_link publishes CONNECTING and starts the Task_killer timer.
            get_link();
        }
    }

    /**
     * Releases the player, forgets the link and unregisters the receiver, then publishes ERROR.
     * Audio focus is kept, and a retry through PLAY goes back through onPlay, request_audio_focus
     * and get_link.
     */
    private void player_error() {
        try {
            mediaSessionCompat.setActive(false);
            player.stop();
            player.release();
            player = null;
            radio_link = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(audio_noise_receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Published outside the first try, so ERROR is shown even when player was already null.
        media_set_playback_state(PlaybackStateCompat.STATE_ERROR);
    }

    /**
     * Only state changes and errors are handled; the other callbacks do nothing.
     */
    private class exo_player_event_listener implements Player.EventListener {

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    Log.e("player", "buffering");
                    // While ducked, buffering is not reported and no rebuffer check is scheduled.
                    if (!ducking) {
                        // Only a stall after playback has started counts here; buffering during
                        // the first load, while CONNECTING is published, is left to Task_killer.
                        if (mediaSessionCompat.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                            media_set_playback_state(PlaybackStateCompat.STATE_BUFFERING);
                            // Rebuffer check: if the state is still BUFFERING after 5000 ms,
                            // player_play rebuilds the player for the same radio_link. Example:
                            // the stream stalls at 0 s and data returns at 3 s, so READY publishes
                            // PLAYING and the check does nothing; with no data by 5 s, the player
                            // is rebuilt and the state stays BUFFERING until READY.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int state_check = mediaSessionCompat.getController().getPlaybackState().getState();
                                    if (state_check == PlaybackStateCompat.STATE_BUFFERING) {
                                        player_play();
                                    }
                                }
                            }, BUFFERING_TIME);
                        }
                    }
                    break;
                case Player.STATE_ENDED:

                    break;
                case Player.STATE_IDLE:
                    break;
                // READY is the only event that publishes PLAYING, both after connecting and after
                // a rebuffer.
                case Player.STATE_READY:
                    Log.e("player", "ready");
                    media_set_playback_state(PlaybackStateCompat.STATE_PLAYING);
                    break;

            }

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        /**
         * Any playback error releases the player and shows the retry notification.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            player_error();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    }

    /**
     * Receives transport controls and media-button presses routed through the session; only play
     * and stop are handled.
     */
    private class MySessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            super.onPlay();
            // The first play after creation loads metadata and the channel before audio focus and
            // playback. media_set_notification reads metadataCompat, so no visible state may be
            // published before this has run.
            if (initialized) {
                request_audio_focus();
            } else {
                initialize_variables();
                request_audio_focus();
            }

        }

        @Override
        public void onStop() {
            super.onStop();
            // Stop from the notification, from dismissing it or from a controller tears everything
            // down and ends the service.
            player_stop();
        }


    }

    /**
     * Loads the channel strings and builds fixed metadata: album art decoded from the navigation
     * drawable, and the channel name in every text field. Notifications take their large icon from
     * this metadata, so it has to run before any visible state is published.
     */
    private void initialize_variables() {
        CHANNEL_ID = getString(R.string.channel_id);
        CHANNEL_DESCRIPTION = getString(R.string.channel_description);
        CHANNEL_NAME = getString(R.string.channel_name);

        metadataCompat = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "android.resource://org.tordanex.android.radio_jau/drawable/navigation")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, "android.resource://org.tordanex.android.radio_jau/drawable/navigation")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.navigation))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, CHANNEL_NAME)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, CHANNEL_NAME)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, CHANNEL_NAME)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, CHANNEL_NAME)
                .build();
        // Controllers connected to the session read this metadata.
        mediaSessionCompat.setMetadata(metadataCompat);
        // create_channel checks the SDK level again itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) create_channel();
        initialized = true;
    }

    /**
     * Fetches the stream address: publishes CONNECTING, starts the fetch at once on the
     * thread-pool executor, and posts a Task_killer that checks 5000 ms later. The
     * executeOnExecutor call runs before postDelayed, so the task is already running when the
     * timer starts.
     */
    protected void get_link() {
        media_set_playback_state(PlaybackStateCompat.STATE_CONNECTING);
        new Handler().postDelayed(new Task_killer(new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... stringsUrl) {
                String result;
                try {
                    // The single parameter is the config address passed to executeOnExecutor.
                    URL url = new URL(stringsUrl[0]);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    urlConnection.disconnect();
                    result = sb.toString();
                    // The body must be one JSON object whose "radio_url" string is the stream
                    // address; a network failure, a parse failure or a missing key returns null.
                    JSONObject json = new JSONObject(result);
                    return json.getString("radio_url");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the main thread. Null leads to ERROR; otherwise player_play finds
                // radio_link set and builds the player.
                if (result != null) {
                    radio_link = result;
                    player_play();
                } else {
                    player_error();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://config-host.example/radios/jau/conf.json")), BUFFERING_TIME);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // player_stop has to run before the session is released, because it publishes STOPPED
        // through the session.
        player_stop();
        try {
            if (mediaSessionCompat != null) {
                mediaSessionCompat.setActive(false);
                mediaSessionCompat.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Final removal of any notification still shown, such as an error notification kept after
        // stopForeground(false).
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
