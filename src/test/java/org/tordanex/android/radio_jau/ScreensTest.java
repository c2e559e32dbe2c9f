/*
 * Robolectric tests for the intents started by the Links and Contact us screens and for a main
 * screen whose service never binds. A last test connects a MediaBrowserCompat to MediaService to
 * read its root and children. The tap helper clicks a view and returns the activity intent that
 * the click started, which is how each screen's effect is checked.
 */
package org.tordanex.android.radio_jau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tordanex.android.radio_jau.activitis.Contact_us;
import org.tordanex.android.radio_jau.activitis.Links;
import org.tordanex.android.radio_jau.host.Phone;
import org.tordanex.android.radio_jau.host.SystemServer;
import org.tordanex.android.radio_jau.lib.MediaService;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only what its
        // own click started. It returns null when the click started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachLinkOpensItsPage() {
        Links links = Robolectric.buildActivity(Links.class).setup().get();
        assertEquals("Links", links.getTitle().toString());
        // The ids and pages arrays pair up by index, so they must keep the same length and order.
        int[] ids = {R.id.links_jau_in, R.id.links_jau_janvani, R.id.links_jau_rti, R.id.links_jau_about};
        String[] pages = {"http://www.university.example/", "http://radio.university.example/",
                "http://www.university.example/index.php/right-to-information-act-rti",
                "http://www.university.example/index.php/about-us"};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = tap(links, ids[i]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }
    }

    @Test
    public void contactLabelsAndValuesMailAndDial() {
        Contact_us contact = Robolectric.buildActivity(Contact_us.class).setup().get();
        assertEquals("Contact us", contact.getTitle().toString());
        // The label and its value must each open the same mail chooser.
        for (int id : new int[]{R.id.contact_us_email, R.id.contact_us_email_value}) {
            Intent chooser = tap(contact, id);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the actual SENDTO mail intent in its EXTRA_INTENT.
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:contact@station.example", mail.getDataString());
            assertEquals("Contact us : Android app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        for (int id : new int[]{R.id.contact_us_phone, R.id.contact_us_phone_value}) {
            Intent dial = tap(contact, id);
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+15550100000", dial.getDataString());
        }
        // With checkActivities set, Robolectric starts only activities that resolve, and no dialer
        // is installed. The click therefore must start nothing and still must not crash the
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull("no dialer", tap(contact, R.id.contact_us_phone));
    }

    @Test
    public void playAndExitBeforeTheServiceAnswersDoNotCrash() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to MediaService fails from now on, so the service never answers. Play and exit
        // must not crash, and exit must still finish the screen.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaService.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.main_play);
        tap(main, R.id.main_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void mediaClientGetsRootAndNoItems() throws Exception {
        SystemServer.startMediaService();
        final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // A one-element array lets the callback set the flag. It separates "loaded, with no items"
        // from "not loaded yet".
        final boolean[] loaded = {false};
        final MediaBrowserCompat browser = new MediaBrowserCompat(RuntimeEnvironment.getApplication(),
                new ComponentName(RuntimeEnvironment.getApplication(), MediaService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting is asynchronous, so the test polls for up to 3 s.
        assertTrue(Phone.run(3000, browser::isConnected));
        assertEquals("ID", browser.getRoot());
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
                loaded[0] = true;
            }
        });
        assertTrue(Phone.run(3000, () -> loaded[0]));
        // The root must have been loaded and must have no children.
        assertTrue(items.isEmpty());
    }
}
