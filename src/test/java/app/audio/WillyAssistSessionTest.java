/*
 * Tests the assistant overlay session against a real local hub. setUp starts HubServer with a
 * token and stores its URL, the token and a session id in the session's preferences. It then
 * builds a session through the voice session service, shows it, and takes the latest speech
 * recognizer created. Choreographer frames stay paused while the main looper is advanced in 20 ms
 * steps. The tests drive the session with typed text, button and chip taps, or recognizer
 * callbacks. They then check the newest chat bubble, the status line, the orb mode and the
 * listening flag.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.willy_mobile.MainActivity;
import com.example.willy_mobile.WillyVoiceSessionService;
import com.sun.net.httpserver.HttpServer;

import hub.HubServer;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowVoiceInteractionSession;

@RunWith(RobolectricTestRunner.class)
public class WillyAssistSessionTest {
    private HttpServer hub;
    private WillyAssistSession session;
    private ShadowSpeechRecognizer recognizer;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        // Port 0 lets the OS choose a free port, which useHub reads back from the server address.
        hub = HubServer.start(0, "secret");
        useHub("secret");
        WillyVoiceSessionService service = Robolectric.setupService(WillyVoiceSessionService.class);
        session = (WillyAssistSession) service.onNewSession(new Bundle());
        // The shadow's create() runs the session's creation step before show, so the views exist.
        shadowOf(session).create();
        session.show(new Bundle(), 0);
        // Lets the show work run. Afterwards the session is already listening, as micButtonToggles
        // expects at its start.
        idle();
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @After
    public void tearDown() {
        // Stops with no grace delay. hubDownCannotBeReached stops it earlier as well.
        hub.stop(0);
    }

    private void useHub(String token) {
        // commit() writes the values synchronously, so the next query reads the new URL and token.
        RuntimeEnvironment.getApplication().getSharedPreferences(WillyAssistSession.PREFS, Context.MODE_PRIVATE).edit()
                .putString(WillyAssistSession.BASE_URL_KEY, "http://127.0.0.1:" + hub.getAddress().getPort())
                .putString(WillyAssistSession.TOKEN_KEY, token)
                .putString(WillyAssistSession.SESSION_ID_KEY, "s1").commit();
    }

    /** A frame's worth of time: with the orb animating, the main looper runs between frames. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private String reply() throws InterruptedException {
        idle();
        // The reply arrives from work off the test thread, so the loop sleeps and idles the looper
        // up to 500 times (about 5 seconds) while the orb stays THINKING.
        for (int i = 0; i < 500 && session.orbView.getMode() == VoiceState.THINKING; i++) {
            Thread.sleep(10);
            idle();
        }
        // The chat bubbles are children of the scroll view's single LinearLayout, and the last
        // child is the newest.
        LinearLayout chat = (LinearLayout) session.chatScroll.getChildAt(0);
        return ((TextView) chat.getChildAt(chat.getChildCount() - 1)).getText().toString();
    }

    private String status() {
        return session.statusView.getText().toString();
    }

    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        list.add(text);
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, list);
        return bundle;
    }

    private void click(String label) {
        // The search starts at the root view, so buttons outside the chat scroll are found too.
        find(session.chatScroll.getRootView(), label).performClick();
        idle();
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly. Returns null
     * when none matches.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void typedQueryReachesTheHubAndItsReplyIsShown() throws Exception {
        click("Type");
        assertEquals(View.VISIBLE, session.typeBox.getVisibility());
        // Surrounding spaces are trimmed before sending. After sending, the box is cleared and the
        // orb shows THINKING until the reply, then goes back to IDLE.
        session.typeBox.setText("  dim the lights ");
        session.typeBox.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", session.typeBox.getText().toString());
        assertEquals(VoiceState.THINKING, session.orbView.getMode());
        assertEquals("You asked: dim the lights", reply());
        assertEquals(VoiceState.IDLE, session.orbView.getMode());
    }

    @Test
    public void missingTokenAsksToSignInAgainAndWrongTokenShowsTheDetail() throws Exception {
        // An empty token gets the sign-in prompt. A stale token shows the hub's error detail as it
        // is.
        useHub("");
        session.sendQuery("hello");
        assertEquals("Willy needs you to sign in again.", reply());
        useHub("stale");
        session.sendQuery("hello");
        assertEquals("Invalid or expired token", reply());
    }

    @Test
    public void hubDownCannotBeReached() throws Exception {
        // Stopping the hub first turns the query into the connection-failure reply.
        hub.stop(0);
        session.sendQuery("hello");
        assertEquals("I couldn't reach Willy. Check the connection.", reply());
    }

    @Test
    public void emptyReplyAsksToTryAgain() throws Exception {
        // A whitespace-only query ends with the try-again reply.
        session.sendQuery("   ");
        assertEquals("I didn't get an answer. Try again.", reply());
    }

    @Test
    public void partialSpeechShowsAndFinalSpeechIsSent() throws Exception {
        // Partial results are shown in the status line. A blank partial leaves the earlier text in
        // place.
        recognizer.triggerOnPartialResults(heard("play"));
        idle();
        assertEquals("play", status());
        recognizer.triggerOnPartialResults(heard(" "));
        idle();
        assertEquals("play", status());
        // Final results stop listening, and the trimmed text is sent as a query.
        recognizer.triggerOnResults(heard(" play jazz "));
        assertFalse(session.listening);
        assertEquals("You asked: play jazz", reply());
    }

    @Test
    public void emptySpeechTwiceAsksToTapTheMic() {
        // The first empty result keeps listening. The second gives up and asks for a mic tap.
        recognizer.triggerOnResults(heard(""));
        idle();
        assertTrue(session.listening);
        recognizer.triggerOnResults(heard(""));
        idle();
        assertFalse(session.listening);
        assertEquals("Tap the mic when you're ready.", status());
    }

    @Test
    public void recognizerErrors() {
        // NO_MATCH keeps listening, and the SPEECH_TIMEOUT that follows gives up with the
        // tap-the-mic status.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertTrue(session.listening);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        idle();
        assertEquals("Tap the mic when you're ready.", status());
        session.startListening();
        // ERROR_CLIENT stops listening without changing the status. A following ERROR_NETWORK
        // shows the couldn't-hear message.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        idle();
        assertFalse(session.listening);
        assertEquals("Listening…", status());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle();
        assertEquals("I couldn't hear that. Tap the mic to try again.", status());
    }

    @Test
    public void micButtonToggles() {
        assertTrue(session.listening);
        // Each tap toggles listening, and the orb mode follows: IDLE when stopped, LISTENING when
        // started.
        click("Mic");
        assertFalse(session.listening);
        assertEquals(VoiceState.IDLE, session.orbView.getMode());
        click("Mic");
        assertTrue(session.listening);
        assertEquals(VoiceState.LISTENING, session.orbView.getMode());
    }

    @Test
    public void openAppStartsMainActivityAndHides() {
        // Opening the app goes through the assistant-activity start with the ASSIST action aimed
        // at MainActivity, and the session window is hidden.
        click("Open Willy");
        ShadowVoiceInteractionSession shadow = shadowOf(session);
        Intent intent = shadow.getLastAssistantActivityIntent();
        assertEquals("com.example.willy_mobile.ASSIST", intent.getAction());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(shadow.isWindowShowing());
    }

    @Test
    public void chipSendsItsQuery() throws Exception {
        // A chip stops listening and sends its own label as the query.
        click("Read my latest messages");
        assertFalse(session.listening);
        assertEquals("You asked: Read my latest messages", reply());
    }
}
