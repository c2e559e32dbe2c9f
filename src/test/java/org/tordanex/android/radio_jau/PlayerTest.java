/*
 * Robolectric tests that run MainActivity against the real MediaService and check the service
 * state, the screen text, the notification and its actions. open writes conf.json and a 64 KiB
 * stream into a temporary folder, passes that folder to Phone.boot, builds the activity and lets
 * the looper run for a second. Each test then acts through taps, notification buttons, audio focus
 * or headphone events. It waits on Phone.run, which polls a condition for up to a given number of
 * milliseconds. After each test the service is destroyed so that the next test starts clean.
 */
package org.tordanex.android.radio_jau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.tordanex.android.radio_jau.activitis.Contact_us;
import org.tordanex.android.radio_jau.activitis.Links;
import org.tordanex.android.radio_jau.host.Phone;
import org.tordanex.android.radio_jau.lib.MediaService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** MainActivity bound to the real MediaService, playing from the config host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * STREAM names the finite file that open writes as "stream". LIVE names the named pipe made by
     * pipe(), which gives the player only what the test writes into it.
     */
    private static final String STREAM = "{\"radio_url\": \"https://config-host.example/stream\"}";
    private static final String LIVE = "{\"radio_url\": \"https://config-host.example/live\"}";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MediaService service;
    private MainActivity screen;

    /** Serves conf.json with this body (none if null) and a stream of 64 KiB, then opens the app. */
    private void open(String conf) throws Exception {
        write(conf);
        // The file is 64 KiB of zero bytes. Its content does not matter, because the player drops
        // whatever it reads.
        Files.write(new File(folder.getRoot(), "stream").toPath(), new byte[65536]);
        service = Phone.boot(folder.getRoot());
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this simply runs the looper for a full second. That lets
        // the activity bind and receive its first state before any assertion is made.
        Phone.run(1000, () -> false);
    }

    /** As the system would, so that no late event of this test's stream reaches the next test. */
    @After
    public void destroyService() {
        service.onDestroy();
    }

    private void write(String conf) throws Exception {
        File file = new File(folder.getRoot(), "radios/jau/conf.json");
        file.getParentFile().mkdirs();
        // With a null body the file is deleted. A play attempt then finds no config, one of the
        // failures that eachFailureGivesErrorWithRetry expects to end in STATE_ERROR.
        if (conf == null) file.delete();
        else Files.write(file.toPath(), conf.getBytes("UTF-8"));
    }

    /** A named pipe as the stream: what the test writes to it is what the player gets. */
    private RandomAccessFile pipe() throws Exception {
        File fifo = new File(folder.getRoot(), "live");
        // This needs a system with mkfifo on the PATH, and a nonzero exit code fails the test.
        // Opening the pipe read-write does not block waiting for a reader. It also keeps a writer
        // end open, so the player never sees the end of the stream.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        return new RandomAccessFile(fifo, "rw");
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private void await(int state) throws InterruptedException {
        // The service state is polled for up to 8 s. The extra 100 ms lets callbacks posted after
        // the change, such as the screen's text update, be delivered before shown() is read.
        assertTrue("state " + state, Phone.run(8000, () -> Phone.state(service) == state));
        Phone.run(100, () -> false);
    }

    private String shown() {
        return ((TextView) screen.findViewById(R.id.main_state)).getText().toString();
    }

    private void openPlaying() throws Exception {
        open(STREAM);
        tap(R.id.main_play);
        await(PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void openBindsShowsStoppedAndLeadsToTheOtherScreens() throws Exception {
        open(STREAM);
        assertNotNull(MediaControllerCompat.getMediaController(screen));
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        assertEquals(PlaybackStateCompat.STATE_NONE, Phone.state(service));
        assertEquals("Stopped", shown());
        assertNull(Phone.notification());
        tap(R.id.main_links);
        assertEquals(Links.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.main_contact);
        assertEquals(Contact_us.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playConnectsThenPlaysInTheForegroundAndStaysPlaying() throws Exception {
        open(STREAM);
        tap(R.id.main_play);
        // The test waits only until the state leaves STATE_NONE. That proves the first state
        // reported after a tap is CONNECTING, with no action offered yet.
        assertTrue(Phone.run(2000, () -> Phone.state(service) != PlaybackStateCompat.STATE_NONE));
        assertEquals(PlaybackStateCompat.STATE_CONNECTING, Phone.state(service));
        assertEquals("Connecting…", shown());
        assertTrue(Phone.actions().isEmpty());
        await(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Live radio stream", shown());
        assertEquals("Stop", ((TextView) screen.findViewById(R.id.main_play)).getText().toString());
        assertEquals(Collections.singletonList("Stop"), Phone.actions());
        assertTrue(Phone.inForeground(service));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel's light color must equal the app's notification color resource.
        assertEquals(ContextCompat.getColor(service, R.color.notification),
                manager.getNotificationChannel(service.getString(R.string.channel_id)).getLightColor());
        // 5.5 s is longer than the five-second limits tested below for connecting and stalling, so
        // neither of them may end playback of this stream.
        Phone.run(5500, () -> false);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, Phone.state(service));
    }

    @Test
    public void secondTapStopsAndRemovesTheNotification() throws Exception {
        openPlaying();
        tap(R.id.main_play);
        await(PlaybackStateCompat.STATE_STOPPED);
        assertEquals("Stopped", shown());
        assertNull(Phone.notification());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void exitStopsAndClosesTheScreen() throws Exception {
        openPlaying();
        tap(R.id.main_exit);
        await(PlaybackStateCompat.STATE_STOPPED);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationRetriesStopsAndOpensTheApp() throws Exception {
        open("not json");
        tap(R.id.main_play);
        await(PlaybackStateCompat.STATE_ERROR);
        // The fixed config is written between the error and the retry. Reaching PLAYING therefore
        // shows that the service reads the config again on each play.
        write(STREAM);
        assertTrue(Phone.press("Play"));
        await(PlaybackStateCompat.STATE_PLAYING);
        assertTrue(Phone.inForeground(service));
        Phone.notification().contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(Phone.press("Stop"));
        await(PlaybackStateCompat.STATE_STOPPED);
        assertNull(Phone.notification());
        // The test calls onStartCommand directly, as the system delivers a media button. A
        // KEYCODE_MEDIA_PLAY key-down must start playback again from STATE_STOPPED.
        service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)), 0, 1);
        await(PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void focusDucksPausesResumesAndUnpluggingStops() throws Exception {
        openPlaying();
        // This reads the service's private field "player" by reflection, so the test depends on
        // that field name and on the player's getVolume.
        Object player = ReflectionHelpers.getField(service, "player");
        Phone.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking must set the volume to exactly 0.4, since the comparison allows no tolerance.
        assertEquals(0.4f, (float) ReflectionHelpers.callInstanceMethod(player, "getVolume"), 0f);
        Phone.focus(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus after ducking must restore full volume on the same player object, not on
        // a rebuilt one.
        assertSame(player, ReflectionHelpers.getField(service, "player"));
        assertEquals(1f, (float) ReflectionHelpers.callInstanceMethod(player, "getVolume"), 0f);
        // A lasting loss of focus pauses playback and offers a Play action. Gaining focus again
        // resumes it.
        Phone.focus(AudioManager.AUDIOFOCUS_LOSS);
        await(PlaybackStateCompat.STATE_PAUSED);
        assertEquals("Paused", shown());
        assertEquals(Collections.singletonList("Play"), Phone.actions());
        Phone.focus(AudioManager.AUDIOFOCUS_GAIN);
        await(PlaybackStateCompat.STATE_PLAYING);
        Phone.unplugHeadphones();
        await(PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void eachFailureGivesErrorWithRetry() throws Exception {
        open(null);
        // Four failures are tried in turn: no file, text that is not JSON, JSON without radio_url,
        // and a radio_url naming a file absent from the folder, which the host answers with 404.
        String[] confs = {null, "not json", "{\"url\": \"x\"}", "{\"radio_url\": \"https://config-host.example/missing\"}"};
        final List<Integer> seen = new ArrayList<>();
        // A controller callback of the test's own records every state in order, not just the last
        // one. That way CONNECTING can be checked as the first state even when ERROR follows
        // quickly.
        new MediaControllerCompat(service, service.getSessionToken()).registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                seen.add(state.getState());
            }
        });
        for (String conf : confs) {
            write(conf);
            // seen is cleared before each tap, so seen.get(0) is the first state of this attempt
            // only.
            seen.clear();
            tap(R.id.main_play);
            assertTrue(conf, Phone.run(8000, () -> seen.contains(PlaybackStateCompat.STATE_ERROR)));
            assertEquals(PlaybackStateCompat.STATE_CONNECTING, (int) seen.get(0));
            Phone.run(100, () -> false);
            assertEquals("The station could not be played", shown());
            assertEquals(Collections.singletonList("Play"), Phone.actions());
        }
    }

    @Test
    public void streamStillConnectingAfterFiveSecondsIsAnError() throws Exception {
        // The pipe is open but nothing is written, so the connection succeeds and no data ever
        // arrives. After 4 s the service must still be connecting, and it then has to reach ERROR
        // within the next 8 s.
        try (RandomAccessFile silent = pipe()) {
            open(LIVE);
            tap(R.id.main_play);
            await(PlaybackStateCompat.STATE_CONNECTING);
            Phone.run(4000, () -> false);
            assertEquals(PlaybackStateCompat.STATE_CONNECTING, Phone.state(service));
            await(PlaybackStateCompat.STATE_ERROR);
        }
    }

    @Test
    public void stallRebuildsThePlayerAfterFiveSecondsUnlessDataCameBack() throws Exception {
        final AtomicBoolean flowing = new AtomicBoolean(true);
        try (final RandomAccessFile live = pipe()) {
            open(LIVE);
            // The writer sends 1 KiB every 100 ms while flowing is true. Clearing flowing starves
            // the player without ending the stream.
            Thread writer = new Thread(() -> {
                try {
                    // The loop ends once the try-with-resources block closes the pipe. A write
                    // after the close throws, and the exception is caught and ignored.
                    while (live.getChannel().isOpen()) {
                        if (flowing.get()) live.write(new byte[1024]);
                        Thread.sleep(100);
                    }
                } catch (Exception closed) {
                }
            });
            writer.start();
            tap(R.id.main_play);
            await(PlaybackStateCompat.STATE_PLAYING);
            flowing.set(false);
            // With no data for the player's rebuffer time, the service shows Buffering and offers
            // no notification action.
            await(PlaybackStateCompat.STATE_BUFFERING);
            assertEquals("Buffering…", shown());
            assertTrue(Phone.actions().isEmpty());
            flowing.set(true);
            await(PlaybackStateCompat.STATE_PLAYING);
            Object player = ReflectionHelpers.getField(service, "player");
            // Data flows for 5.5 s here, and the player object must stay the same, so recovering
            // from buffering in time does not rebuild the player.
            Phone.run(5500, () -> false);
            assertSame(player, ReflectionHelpers.getField(service, "player"));
            flowing.set(false);
            await(PlaybackStateCompat.STATE_BUFFERING);
            // In this second stall no data comes back. The service must swap in a new player
            // object within 6 s.
            assertTrue(Phone.run(6000, () -> ReflectionHelpers.getField(service, "player") != player));
        }
    }
}
