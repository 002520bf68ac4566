/*
 * These tests drive the voice-control activity under Robolectric. Each test sets up a fresh
 * activity and simulates headset-button broadcasts. It answers the recognizer activity that a
 * button release starts, either with canned matches or with a cancellation. It then checks the
 * history list and the last text spoken through the shadowed TextToSpeech. The main looper is
 * idled after each step so that posted work runs before any assertion. Only the agent-query test
 * starts the local XML-RPC server, and it shuts it down afterwards; the failure test sends its
 * query with no server started.
 */
package org.quaravia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.xmlrpc.webserver.WebServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaravia.unilang.UniLangServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AndroidQUARAVIAClientTest
{
	private ActivityController<AndroidQUARAVIAClient> controller;

	private AndroidQUARAVIAClient app;

	@Before
	public void launch()
	{
		// setup() takes the activity through creation, start and resume, so its views and speech
		// engine exist before any test runs.
		controller = Robolectric.buildActivity(AndroidQUARAVIAClient.class).setup();
		app = controller.get();
	}

	private void press(final int action)
	{
		final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
		app.sendOrderedBroadcast(intent, null);
		// Delivery runs on the main looper, so nothing the receiver does is visible until the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String spoken()
	{
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	private ListView history()
	{
		return app.findViewById(R.id.list);
	}

	/**
	 * Presses the button, answers the recognizer with the given matches, or cancels it for none, and waits for the agent's answer.
	 * Returns the history's size as the result left it, before the agent's answer.
	 */
	private int ask(final String... matches) throws InterruptedException
	{
		press(KeyEvent.ACTION_UP);
		// The recognizer started by the release must be fetched so that the result can be routed
		// back to it.
		final Intent recognizer = shadowOf(app).getNextStartedActivityForResult().intent;
		final Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(matches)));
		// An empty matches array means cancellation, though the result intent still carries an
		// empty list.
		shadowOf(app).receiveResult(recognizer, matches.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
		// The size is read after the result is handled, so it includes the query row; for one
		// answered query this returns 1.
		final int asked = app.history.size();
		shadowOf(Looper.getMainLooper()).idle();
		// The answer arrives asynchronously, so this polls up to 1000 times at 10 ms, about ten
		// seconds, until a new row shows. A cancelled ask skips the wait.
		for (int wait = 0; matches.length > 0 && history().getChildCount() == asked && wait < 1000; wait++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return asked;
	}

	@Test
	public void launchShowsEmptyHistory()
	{
		assertTrue(history().isShown());
		assertEquals(0, history().getAdapter().getCount());
	}

	@Test
	public void buttonReleaseStartsRecognizerAndSaysYes()
	{
		press(KeyEvent.ACTION_DOWN);
		// A press alone starts nothing; only the release launches recognition.
		assertNull(shadowOf(app).getNextStartedActivityForResult());

		press(KeyEvent.ACTION_UP);
		final IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
				started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals("Yes?", spoken());
	}

	@Test
	public void queryListsAndSpeaksTheAgentsResponse() throws Exception
	{
		final WebServer server = UniLangServer.start();
		try
		{
			assertEquals(1, ask("what's the \"time\"", "watch the time"));
		}
		finally
		{
			server.shutdown();
		}
		assertEquals(2, history().getChildCount());
		// Newest rows appear first, so the response sits above the query.
		assertEquals("Response: what's the \"time\"", ((TextView) history().getChildAt(0)).getText().toString());
		assertEquals("Query: what's the \"time\"", ((TextView) history().getChildAt(1)).getText().toString());
		assertEquals("what's the \"time\"", spoken());
	}

	@Test
	public void failedQueryIsListedAndSpoken() throws Exception
	{
		ask("hello");
		final String failure = ((TextView) history().getChildAt(1)).getText().toString();
		assertTrue(failure, failure.startsWith("Failure org.xmlrpc.android.XMLRPCException"));
		// The spoken text is the listed row without its prefix.
		assertEquals(failure.substring("Failure ".length()), spoken());
	}

	@Test
	public void cancelledRecognitionSendsNothing() throws Exception
	{
		ask();
		assertEquals(0, history().getCount());
		assertEquals("Yes?", spoken());
	}

	@Test
	public void speechThatFailsToStartIsLogged()
	{
		// Calling onInit directly with ERROR simulates a speech engine that failed to start.
		app.onInit(TextToSpeech.ERROR);
		assertEquals("[Could not initialize TextToSpeech.]",
				ShadowLog.getLogsForTag("Android QUARAVIA Client - Voice Control").stream().map(log -> log.msg).toList().toString());
	}

	@Test
	public void destroyShutsDownSpeech()
	{
		controller.destroy();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
	}
}
