/*
 * Handles media-button broadcasts: it ignores any other action and reads the key event. It labels
 * the event's action and key code, then starts a voice query on the activity from getApp when the
 * button is released. Finally it aborts the broadcast so lower-priority receivers do not get it.
 */
package org.quaravia.android.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.quaravia.android.AndroidQUARAVIAClient;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

	public void setActivity(final AndroidQUARAVIAClient androidQUARAVIAClient)
	{
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidQUARAVIAClient app = AndroidQUARAVIAClient.getApp();

        String intentAction = intent.getAction();
        // Returns early for anything but a media-button intent.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

	KeyEvent event =
	    intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	int action = event.getAction();
	String actionstring = "";
	if ( action == KeyEvent.ACTION_DOWN ) {
	    actionstring = "ACTION DOWN";
	} else if ( action == KeyEvent.ACTION_UP ) {
	    actionstring = "ACTION UP";
	} else if ( action == KeyEvent.ACTION_MULTIPLE ) {
	    actionstring = "ACTION MULTIPLE";
	}
	actionstring.concat(" ");
	actionstring.concat(Integer.toString(action));
	int keycode = event.getKeyCode();
	String codestring = "";
	if ( keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) {
	    codestring = "MEDIA PLAY PAUSE";
	} else if ( keycode == KeyEvent.KEYCODE_MEDIA_STOP ) {
	    codestring = "MEDIA STOP";
	}
	codestring.concat(" ");
	codestring.concat(Integer.toString(keycode));

	// Releasing the media button starts a voice query
	if ( action == KeyEvent.ACTION_UP ) {
	    app.startVoiceRecognitionActivity();
	}

        // Runs for down and up events alike, so both are withheld from lower-priority receivers.
        this.abortBroadcast();
    }
}
