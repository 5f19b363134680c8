/*
 * Builds the assistant overlay in code and drives one spoken or typed turn at a time.
 * startListening opens a SpeechRecognizer whose listener feeds back into the session. sendQuery
 * shows the query and runs a BackgroundTask on a shared thread pool, and onReply adds the answer
 * to the chat. The status text and the orb mode change together, through setStatus only. The
 * recognizer is created lazily and destroyed on hide. The view fields are set in
 * onCreateContentView, so the methods that touch them need it to have run first.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.voice.VoiceInteractionSession;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.firebase.bridge.BackgroundTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The assistant overlay: the orb, a status line, the chat, suggestion chips, the type box and the
 * buttons. Queries go to the hub with BackgroundTask, whose reply comes back through handler. The hub
 * address, token and session id are the ones the Flutter side keeps in its shared preferences.
 */
public final class WillyAssistSession extends VoiceInteractionSession {
    /**
     * Flutter's shared_preferences plugin keeps its values in this file with keys prefixed
     * "flutter.", hence the prefix on the keys below.
     */
    static final String PREFS = "FlutterSharedPreferences";
    static final String BASE_URL_KEY = "flutter.willy_base_url";
    static final String TOKEN_KEY = "flutter.willy_token";
    static final String SESSION_ID_KEY = "flutter.willy_session_id";
    private static final String[] SUGGESTIONS = {"What's on my schedule today?", "Read my latest messages", "Pause the music on my PC"};
    /**
     * Static, so one cached pool serves every session; it starts a new thread per query only when
     * no idle thread is left.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public final Context service;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public EditText typeBox;
    public ScrollView chatScroll;
    public TextView statusView;
    public WaveView orbView;
    public boolean listening;
    public int counter;
    private LinearLayout chat;
    private SpeechRecognizer recognizer;

    public WillyAssistSession(Context service) {
        super(service);
        this.service = service;
    }

    @Override
    public View onCreateContentView() {
        Context context = getContext();
        TouchInterceptLayout root = new TouchInterceptLayout(context);
        // Taps that reach the root go to ClickRouter with kind 2. The panel is made clickable
        // below, so taps inside it are consumed there and never reach the root.
        root.setOnClickListener(new ClickRouter(2, this));
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(Color.parseColor("#F2101322"));
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        panel.setClickable(true);
        // Anchored to the bottom at content height, so the rest of the root shows above it.
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        orbView = new WaveView(context);
        panel.addView(orbView, new LinearLayout.LayoutParams(dp(120), dp(120)));
        statusView = new TextView(context);
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        panel.addView(statusView);

        chat = new LinearLayout(context);
        chat.setOrientation(LinearLayout.VERTICAL);
        chatScroll = new ScrollView(context);
        chatScroll.addView(chat);
        // The chat is held to 200 dp and scrolls within that height.
        panel.addView(chatScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)));

        LinearLayout chips = new LinearLayout(context);
        for (String suggestion : SUGGESTIONS) {
            addButton(chips, suggestion, new ClickAction(this, suggestion));
        }
        HorizontalScrollView chipScroll = new HorizontalScrollView(context);
        chipScroll.addView(chips);
        panel.addView(chipScroll);

        typeBox = new EditText(context);
        typeBox.setSingleLine(true);
        typeBox.setHint("Type to Willy");
        typeBox.setTextColor(Color.WHITE);
        typeBox.setImeOptions(EditorInfo.IME_ACTION_SEND);
        typeBox.setOnEditorActionListener(new SubmitTypedTextListener(this));
        // Starts hidden; showTypeBox makes it visible.
        typeBox.setVisibility(View.GONE);
        panel.addView(typeBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        addButton(buttons, "Type", new ClickRouter(0, new AssistantAction(this, 0)));
        addButton(buttons, "Mic", new ClickRouter(1, new AssistantAction(this, 2)));
        addButton(buttons, "Open Willy", new ClickRouter(1, new AssistantAction(this, 1)));
        panel.addView(buttons);
        return root;
    }

    @Override
    public void onShow(Bundle args, int showFlags) {
        super.onShow(args, showFlags);
        // Posted so that the window is up before the mic opens.
        handler.post(new ScrollToBottom(this, 2));
    }

    @Override
    public void onHide() {
        super.onHide();
        // Destroying the recognizer frees the microphone while hidden; the next startListening
        // builds a new one.
        listening = false;
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    /** Starts a fresh turn: the miss count is cleared and the mic opens. */
    public void update() {
        counter = 0;
        startListening();
    }

    public void showTypeBox(String text) {
        // Cancelling recognition first keeps voice and typing from running at once. stopListening
        // also resets the status to idle.
        if (listening) {
            stopListening();
        }
        typeBox.setVisibility(View.VISIBLE);
        // A null text keeps whatever was typed before.
        if (text != null) {
            typeBox.setText(text);
        }
        typeBox.requestFocus();
    }

    public void startListening() {
        // Created once and reused for later turns until onHide destroys it.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(service);
            recognizer.setRecognitionListener(new SpeechListener(this, 0));
        }
        listening = true;
        setStatus("Listening…", VoiceState.LISTENING);
        // Partial results are requested, so the listener may get interim text before the final
        // result.
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
    }

    public void stopListening() {
        listening = false;
        if (recognizer != null) {
            // cancel stops recognition without delivering a result and keeps the recognizer for
            // reuse.
            recognizer.cancel();
        }
        setStatus("Tap the mic when you're ready.", VoiceState.IDLE);
    }

    public void setStatus(String text, VoiceState state) {
        statusView.setText(text);
        orbView.setMode(state);
    }

    public void sendQuery(String query) {
        addMessage(query, true);
        setStatus("Thinking…", VoiceState.THINKING);
        // Each preference that is missing is read as an empty string and passed on as it is.
        SharedPreferences prefs = service.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The request runs off the main thread. View changes such as onReply's must come back on
        // the main looper, which handler is bound to.
        executor.execute(new BackgroundTask(prefs.getString(BASE_URL_KEY, ""), prefs.getString(TOKEN_KEY, ""),
                query, prefs.getString(SESSION_ID_KEY, ""), this));
    }

    public void onReply(String reply) {
        addMessage(reply, false);
        setStatus("Tap the mic to ask something else.", VoiceState.IDLE);
    }

    private void addMessage(String text, boolean mine) {
        TextView line = new TextView(getContext());
        line.setText(text);
        line.setTextColor(mine ? Color.parseColor("#00F2FE") : Color.WHITE);
        line.setGravity(mine ? Gravity.END : Gravity.START);
        line.setPadding(0, dp(4), 0, dp(4));
        chat.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Posted, so the scroll runs after the new line has been measured and laid out.
        handler.post(new ScrollToBottom(this, mine ? 0 : 1));
    }

    private void addButton(LinearLayout row, String label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        row.addView(button);
    }

    private int dp(int value) {
        // Converts dp to pixels: at density 2.75, dp(16) = round(44.0) = 44 px, and dp(120) = 330
        // px.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
