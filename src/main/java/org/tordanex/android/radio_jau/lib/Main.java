/*
 * Base activity that links to MediaService through a MediaBrowserCompat and keeps a subclass's
 * screen in step with playback. The browser is built in onCreate, connected in onStart and
 * disconnected in onStop. On connecting, a controller is built from the session token and attached
 * to the activity. It also gets a callback that passes each playback state to the abstract
 * ui_update. play_pause and exit send transport commands through that controller and do nothing
 * until the first connection.
 */
package org.tordanex.android.radio_jau.lib;

import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public abstract class Main extends AppCompatActivity {
	private MediaControllerCompat mediaController = null;
	private MediaBrowserCompat mMediaBrowser;

	private final MediaBrowserCompat.ConnectionCallback mConnectionCallbacks =
			new MediaBrowserCompat.ConnectionCallback() {
				@Override
				public void onConnected() {
					Log.e("app act","connected");
					try {
						// The session token exists only once the browser is connected, so the
						// controller is built here and not in onCreate.
						mediaController = new MediaControllerCompat(Main.this, mMediaBrowser.getSessionToken());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Attaching the controller to the activity is what lets
					// getMediaController(this) in play_pause and onStop find it.
					MediaControllerCompat.setMediaController(Main.this, mediaController);
					mediaController.registerCallback(controllerCallback);
					// The callback fires only on later changes, so the current state is pushed
					// once here to bring the UI up to date right away.
					controllerCallback.onPlaybackStateChanged(MediaControllerCompat.getMediaController(Main.this).getPlaybackState());
				}

				public void onConnectionSuspended() {
				}

				public void onConnectionFailed() {
					// The Service has refused our connection
				}
			};

	private MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			// Subclasses get only the integer state, such as PlaybackStateCompat.STATE_PLAYING,
			// and not the full state object.
			ui_update(state.getState());
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.e("app act","oncreate");
		mMediaBrowser = new MediaBrowserCompat(this,
				new ComponentName(this, MediaService.class),
				mConnectionCallbacks,
				null); // optional Bundle
    }
	@Override
	public void onStart() {
		super.onStart();
		Log.e("app act","on start");
		// Each connect here pairs with the disconnect in onStop. onConnected runs again after
		// every connect and builds a new controller.
		mMediaBrowser.connect();
	}

	@Override
	public void onResume(){
		Log.e("app act","on resume");
		super.onResume();
		// While this activity is in front, the hardware volume keys change the music stream even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onStop() {
		Log.e("app act","on stop");
		super.onStop();
		// The controller is attached only in onConnected, so a stop before the connection
		// completes finds none.
		if (MediaControllerCompat.getMediaController(this) != null) {
			MediaControllerCompat.getMediaController(this).unregisterCallback(controllerCallback);
		}
		mMediaBrowser.disconnect();
	}
	protected abstract void ui_update(int state);
	protected void play_pause(){
		// Any state other than STATE_PLAYING sends play. Playing sends stop, not pause. Before
		// onConnected there is no controller, and the tap is ignored.
		if (mediaController == null) return;
		if(MediaControllerCompat.getMediaController(this).getPlaybackState().getState()!= PlaybackStateCompat.STATE_PLAYING)
		{
			mediaController.getTransportControls().play();
		}
		else
		{
			mediaController.getTransportControls().stop();
		}

	}
	protected  void exit(){
		// This only stops playback. It neither finishes the activity nor disconnects the browser.
		if (mediaController != null) mediaController.getTransportControls().stop();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
}
