/*
 * Wires MediaSession and MediaController to each other inside one process. Sessions are kept in
 * the map under their token binder when they are constructed. Controller calls look up the session
 * by that binder and call its callback stub directly, as if from this app's own pid and uid.
 */
package org.tordanex.android.radio_jau.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.tordanex.android.radio_jau.lib.MediaService;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the part of Android's system that Robolectric, the host here, lacks: it creates
 * MediaService and hands its binder to bindService, keeps each MediaSession by its token, and
 * delivers MediaController transport controls and media buttons to that session's callback, as
 * system_server does. robolectric.properties names the shadows.
 */
public final class SystemServer {
    private static final Map<Object, MediaSession> sessions = new IdentityHashMap<>();

    /** Creates MediaService and lets bindService reach it. */
    public static MediaService startMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    private static ISessionCallback session(MediaController controller) {
        MediaSession session = sessions.get(ReflectionHelpers.getField(controller, "mSessionBinder"));
        return ReflectionHelpers.getField(session, "mCbStub");
    }

    private static String caller() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    @Implements(MediaSession.class)
    public static class Sessions extends ShadowMediaSession {
        @RealObject
        private MediaSession real;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.put(ReflectionHelpers.getField(real.getSessionToken(), "mBinder"), real);
        }
    }

    @Implements(MediaController.class)
    public static class Controllers extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) throws RemoteException {
            session(real).onMediaButton(caller(), Process.myPid(), Process.myUid(),
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent), 0, null);
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls real;

        @Implementation
        protected void play() throws RemoteException {
            session(ReflectionHelpers.<MediaController>getField(real, "this$0")).onPlay(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void stop() throws RemoteException {
            session(ReflectionHelpers.<MediaController>getField(real, "this$0")).onStop(caller(), Process.myPid(), Process.myUid());
        }
    }
}
