/*
 * Shows the playback state it is given as text and keeps the play button reading Stop or Play to
 * match. Clicks go to onClick, which calls play_pause or exit, both inherited from Main, or opens
 * the Links or Contact us screen. Main calls the ui_update override with a PlaybackStateCompat
 * state code. The tests show this happens once on binding, when it reads Stopped, and again on
 * each change of the service's state.
 */
package org.tordanex.android.radio_jau;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.tordanex.android.radio_jau.activitis.Contact_us;
import org.tordanex.android.radio_jau.activitis.Links;
import org.tordanex.android.radio_jau.lib.Main;

/**
 * Launcher screen: shows the playback state of MediaService, plays and stops the station and opens
 * the Links and Contact us screens.
 */
public class MainActivity extends Main implements View.OnClickListener {
    private TextView state_view;
    private Button play_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        state_view = findViewById(R.id.main_state);
        play_button = findViewById(R.id.main_play);
        play_button.setOnClickListener(this);
        findViewById(R.id.main_exit).setOnClickListener(this);
        findViewById(R.id.main_links).setOnClickListener(this);
        findViewById(R.id.main_contact).setOnClickListener(this);
    }

    @Override
    protected void ui_update(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_CONNECTING:
                state_view.setText(R.string.notification_connecting);
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                state_view.setText(R.string.notification_message);
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                state_view.setText(R.string.notification_buffering);
                break;
            case PlaybackStateCompat.STATE_ERROR:
                state_view.setText(R.string.notification_error_message);
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                state_view.setText(R.string.main_paused);
                break;
            // STATE_NONE, STATE_STOPPED and any state not listed above all read as stopped. For
            // example, a freshly bound service in STATE_NONE shows "Stopped".
            default:
                state_view.setText(R.string.main_stopped);
                break;
        }
        // The button reads Stop only in STATE_PLAYING. While connecting, buffering, paused or in
        // error it reads Play.
        play_button.setText(state == PlaybackStateCompat.STATE_PLAYING ? R.string.player_stop : R.string.player_play);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_play:
                play_pause();
                break;
            case R.id.main_exit:
                // exit runs before finish, so it is called while the activity is still alive. The
                // tests show it brings a playing service to STATE_STOPPED, and that it does not
                // crash when the service never bound.
                exit();
                finish();
                break;
            case R.id.main_links:
                startActivity(new Intent(this, Links.class));
                break;
            case R.id.main_contact:
                startActivity(new Intent(this, Contact_us.class));
                break;
        }
    }
}
