/*
 * Runs the app through Robolectric as a scripted session. It boots MediaService from the -Dstation
 * file, opens MainActivity and lets the main looper run six seconds. It then prints the screen
 * texts, notification, playback state and player volume, after launch and after each
 * comma-separated -Dtaps item. A tap is a focus change, a noisy broadcast, a notification tap, a
 * click on a view id, or a notification action title. The activities a tap starts in the app's own
 * package are stacked in screens as a back stack.
 */
package org.tordanex.android.radio_jau.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.tordanex.android.radio_jau.MainActivity;
import org.tordanex.android.radio_jau.lib.MediaService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app in Robolectric, its host here, as on a phone, and prints what a person
 * would see after the launch and after each item of -Dtaps (see README). Not a test: the plain
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String[] STATES = {"NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING",
            "REWINDING", "BUFFERING", "ERROR", "CONNECTING"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private MediaService service;

    @Test
    public void start() throws Exception {
        service = Phone.boot(new File(System.getProperty("station")));
        open(Robolectric.buildActivity(MainActivity.class));
        Phone.run(6000, () -> false);
        show("launch");
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            tap(tap.trim());
            Phone.run(6000, () -> false);
            show(tap.trim());
        }
    }

    private void tap(String tap) throws Exception {
        switch (tap) {
            case "focus_loss":
                Phone.focus(AudioManager.AUDIOFOCUS_LOSS);
                break;
            case "focus_duck":
                Phone.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
                break;
            case "focus_gain":
                Phone.focus(AudioManager.AUDIOFOCUS_GAIN);
                break;
            case "noisy":
                Phone.unplugHeadphones();
                break;
            case "notification":
                Notification notification = Phone.notification();
                if (notification == null) System.out.println("no notification to tap");
                else notification.contentIntent.send();
                break;
            default:
                int id = app.getResources().getIdentifier(tap, "id", app.getPackageName());
                View view = id == 0 || screens.isEmpty() ? null : front().findViewById(id);
                if (view != null) view.performClick();
                else if (!Phone.press(tap)) System.out.println("nothing to tap: " + tap);
        }
        // Unlike a phone, an intent for another package starts nothing here: it is only printed,
        // and the app's own screens stay where they are.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                open(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
            } else {
                System.out.println("started: " + describe(intent));
            }
        }
        if (!screens.isEmpty() && front().isFinishing()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            if (!screens.isEmpty()) screens.get(screens.size() - 1).restart().resume();
        }
    }

    private void open(ActivityController<? extends Activity> screen) {
        if (!screens.isEmpty()) screens.get(screens.size() - 1).pause().stop();
        screens.add(screen.setup());
        System.out.println("opened: " + front().getLocalClassName());
    }

    private Activity front() {
        return screens.get(screens.size() - 1).get();
    }

    private void show(String after) {
        System.out.println("== after " + after);
        if (screens.isEmpty()) {
            System.out.println("screen: none, the app is closed");
        } else {
            StringBuilder texts = new StringBuilder();
            collect(front().findViewById(android.R.id.content), texts);
            System.out.println("screen: " + front().getTitle() + texts);
        }
        Notification notification = Phone.notification();
        if (notification == null) {
            System.out.println("notification: none");
        } else {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", actions " + Phone.actions());
        }
        System.out.println("playback: " + STATES[Phone.state(service)]
                + (Phone.inForeground(service) ? ", service in the foreground" : ""));
        Object player = ReflectionHelpers.getField(service, "player");
        if (player != null) System.out.println("player volume: " + ReflectionHelpers.callInstanceMethod(player, "getVolume"));
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            texts.append(view instanceof Button ? " [" + text + "]" : " | " + text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
            Object value = extras.get(key);
            s.append(", ").append(key).append('=').append(value instanceof Intent ? "(" + describe((Intent) value) + ")" : value);
        }
        return s.toString();
    }
}
