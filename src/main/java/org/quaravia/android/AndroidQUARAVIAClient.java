/*
 * Listens for a spoken query through the system speech recognizer, wraps the best match in a
 * Message and serializes it to XML with XStream. It sends that XML over XML-RPC on a background
 * thread, then parses the reply and shows query and response newest-first in a list. It also
 * speaks the reply through TextToSpeech. onCreate must run first, since it sets the static client
 * and appRef and creates mTts. The media-button receiver it registers reaches this activity
 * through getApp to start each query.
 */
package org.quaravia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.quaravia.android.bluetooth.MediaButtonIntentReceiver;
import org.quaravia.unilang.util.Message;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class AndroidQUARAVIAClient extends Activity implements TextToSpeech.OnInitListener
{
	private static final String TAG =
		"Android QUARAVIA Client - Voice Control";

	/**
	 * Tags the recognizer request so onActivityResult can tell its result apart from other
	 * activity results.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	/**
	 * Holds the most recently created instance for getApp; it stays null until onCreate runs.
	 */
	private static AndroidQUARAVIAClient appRef = null;

	private TextToSpeech mTts;

	/**
	 * Backs the list adapter, so entries added here show after notifyDataSetChanged; it is changed
	 * only on the UI thread.
	 */
	public ArrayList<String> history;

	public ListView mList;

	private MediaButtonIntentReceiver mReceiver;

	private static XMLRPCClient client;

	private static XStream xstream = new XStream();

	/**
	 * Denies every type by default, then allows null, primitives, collections, maps, Message and
	 * String. A reply parsed by fromXML can only build those types; the alias maps the message
	 * element to Message both ways.
	 */
	static
	{
		xstream.alias("message", Message.class);
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { Message.class, String.class });
	}

	/** Called when the activity is first created. */
	@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);

			mReceiver = new MediaButtonIntentReceiver();
			mReceiver.setActivity(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_BUTTON);
			// High priority lets this receiver see media-button broadcasts ahead of lower-priority
			// receivers, which the receiver then cuts off with abortBroadcast.
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			registerReceiver(mReceiver, filter);

			history = new ArrayList<String>();
			mList = findViewById(R.id.list);
			mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, history));

			// Look up the activities that can handle speech recognition
			final PackageManager pm = getPackageManager();
			final List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			final int numActivities = activities.size();

			appRef = this;

			client = new XMLRPCClient(URI.create("http://unilang-server.example:10000"));

			// Initialize text-to-speech. This is an asynchronous operation.
			// The OnInitListener (second argument) is called after initialization
			// completes.
			mTts = new TextToSpeech(this, this);
		}

	public void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				"Speech recognition demo");
		// The recognizer's result comes back through onActivityResult with this request code.
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		say("Yes?");
	}

	@Override
		protected void onActivityResult(final int requestCode, final int resultCode,
				final Intent data)
		{
			// Send the best recognition result to the UniLang agent and speak the reply
			if (requestCode == VOICE_RECOGNITION_REQUEST_CODE)
			{
				if (resultCode == RESULT_OK)
				{
					final ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					final Message msg = new Message();
					msg.sender = "Android-QUARAVIA-Client";
					msg.receiver = "Android-QUARAVIA-Server";
					// Index 0 is the recognizer's best-ranked match.
					msg.contents = matches.get(0);
					// Inserting at 0 keeps the list newest-first.
					history.add(0, "Query: " + msg.contents);
					mList.setAdapter(new ArrayAdapter<String>(this,
								android.R.layout.simple_list_item_1, history));

					// XStream writes apostrophes and quotes as entities; they are turned back into
					// plain characters and a newline is appended. For example, contents it's is
					// sent as it's rather than it&apos;s.
					final String msgXml =
						(xstream.toXML(msg) + "\n").replaceAll("&apos;", "'")
						.replaceAll("&quot;", "\"");
					final Object[] params = { msgXml };
					// The XML-RPC call blocks, so it runs off the main thread, where Android
					// forbids network access. Every view and history update is posted back through
					// runOnUiThread.
					new Thread(() ->
					{
						try
						{
							// The first element of the returned array is read as Message XML and
							// parsed under the same XStream permissions.
							final Object[] result =
								(Object[]) client.call(
										"Org.QUARAVIA.UniLang.Plugins.WebService.QueryAgent", params);
							Log.d("XMLRPC Test", "Success");
							final Message reply = (Message) xstream.fromXML(result[0].toString());
							final String response = reply.contents;
							runOnUiThread(() ->
							{
								history.add(0, "Response: " + response);
								((ArrayAdapter<?>) mList.getAdapter()).notifyDataSetChanged();
								say(response);
							});
						}
						catch (final XMLRPCException e)
						{
							Log.d("XMLRPC Test", "Failure", e);
							runOnUiThread(() ->
							{
								// Unlike queries and responses, failure entries are appended at
								// the end of history.
								history.add("Failure " + e.toString());
								((ArrayAdapter<?>) mList.getAdapter()).notifyDataSetChanged();
								say(e.toString());
							});
						}
					}).start();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * Returns the instance stored by the latest onCreate, or null if none has run.
	 */
	public static AndroidQUARAVIAClient getApp()
	{
		return AndroidQUARAVIAClient.appRef;
	}

	// Implements TextToSpeech.OnInitListener.
	@Override
	public void onInit(int status)
	{
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		if (status == TextToSpeech.SUCCESS)
		{
			// Set preferred language to US english.
			// Note that a language may not be available, and the result will indicate
			// this.
			final int result = mTts.setLanguage(Locale.US);
			// Either code means US English cannot be used; the failure is only logged.
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED)
			{
				Log.e(TAG, "Language is not available.");
				// Language data is missing or the language is not supported.
			}
		}
		else
		{
			// Initialization failed.
			Log.e(TAG, "Could not initialize TextToSpeech.");
		}
	}

	@Override
		public void onDestroy()
		{
			// Don't forget to shutdown!
			if (mTts != null)
			{
				mTts.stop();
				mTts.shutdown();
			}
			// Matches the registerReceiver call in onCreate.
			unregisterReceiver(mReceiver);
			super.onDestroy();
		}

	/**
	 * QUEUE_FLUSH drops any utterance still playing or queued, so the newest text is spoken at
	 * once.
	 */
	void say(String string)
	{
		mTts.speak(string, TextToSpeech.QUEUE_FLUSH, null);
	}

}
