package org.tordanex.android.radio_jau.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;

import org.robolectric.RuntimeEnvironment;
import org.tordanex.android.radio_jau.lib.MediaService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone around the app, which Robolectric, the host here, lacks: a clock that
 * runs, the notification shade, other apps taking audio focus, headphones being unplugged. Start
 * and the tests use it.
 */
public final class Phone {
    /** Serves station from the config host stand-in and starts MediaService. */
    public static MediaService boot(File station) throws Exception {
        ConfigHost.serve(station);
        return SystemServer.startMediaService();
    }

    /** Lets the main looper and the clock run with real time for at most ms, until done is true. */
    public static boolean run(long ms, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return done.getAsBoolean();
    }

    /** The playback state that MediaService publishes. */
    public static int state(MediaService service) {
        try {
            return new MediaControllerCompat(app(), service.getSessionToken()).getPlaybackState().getState();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the service has put itself in the foreground and not left it since. */
    public static boolean inForeground(MediaService service) {
        return !shadowOf(service).isForegroundStopped() && shadowOf(service).getLastForegroundNotification() != null;
    }

    /** The notification shown, or null. */
    public static Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static Notification.Action[] actions(Notification notification) {
        return notification == null || notification.actions == null ? new Notification.Action[0] : notification.actions;
    }

    /** The titles of the notification's actions. */
    public static List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : actions(notification())) titles.add(action.title.toString());
        return titles;
    }

    /** Taps the notification's action of this title, if there is one. */
    public static boolean press(String title) throws PendingIntent.CanceledException {
        for (Notification.Action action : actions(notification())) {
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                return true;
            }
        }
        return false;
    }

    /** Another app takes or gives back audio focus. */
    public static void focus(int change) {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    public static void unplugHeadphones() {
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
