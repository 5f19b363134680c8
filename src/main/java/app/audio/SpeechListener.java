/*
 * A single RecognitionListener class serves two owners, chosen by kind. Kind 0 drives the
 * on-screen WillyAssistSession: it shows partial text in the status view, feeds the mic level to
 * the orb, and sends the trimmed final text as a query. When nothing is heard it restarts
 * listening until the session's counter reaches 2, then goes idle. Any other kind serves
 * WillyWakeWordService: it logs lifecycle events, passes results to deliverResults, and schedules
 * a recognizer restart after results or errors.
 */
package app.audio;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.TextView;

import com.example.willy_mobile.WillyWakeWordService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;

public final class SpeechListener implements RecognitionListener {
    public final int kind;
    /**
     * The field is typed as ComponentCallbacks2 so it can hold either owner. Each callback casts
     * it, and a target that does not match kind throws ClassCastException.
     */
    public final ComponentCallbacks2 target;

    public SpeechListener(ComponentCallbacks2 componentCallbacks2, int i) {
        this.kind = i;
        this.target = componentCallbacks2;
    }

    @Override // android.speech.RecognitionListener
    public final void onBeginningOfSpeech() {
        switch (kind) {
            case 0:
                return;
            default:
                Log.d(((WillyWakeWordService) this.target).tag, "Service: onBeginningOfSpeech");
                return;
        }
    }

    @Override // android.speech.RecognitionListener
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override // android.speech.RecognitionListener
    public final void onEndOfSpeech() {
        switch (kind) {
            case 0:
                return;
            default:
                Log.d(((WillyWakeWordService) this.target).tag, "Service: onEndOfSpeech");
                return;
        }
    }

    @Override // android.speech.RecognitionListener
    public final void onError(int error) {
        switch (kind) {
            case 0:
                WillyAssistSession willyAssistSession = (WillyAssistSession) this.target;
                // The flag is cleared on every error, so AssistantAction's next toggle starts
                // listening again.
                willyAssistSession.listening = false;
                // No-match and speech-timeout are treated like an empty result and share its retry
                // counter. Other errors end listening.
                if (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    // A client error ends listening silently, without a status change.
                    if (error != SpeechRecognizer.ERROR_CLIENT) {
                        willyAssistSession.setStatus("I couldn't hear that. Tap the mic to try again.", VoiceState.IDLE);
                        return;
                    }
                    return;
                } else if (++willyAssistSession.counter >= 2) {
                    willyAssistSession.setStatus("Tap the mic when you're ready.", VoiceState.IDLE);
                    return;
                } else {
                    willyAssistSession.startListening();
                    return;
                }
            default:
                ComponentCallbacks2 componentCallbacks2 = this.target;
                WillyWakeWordService willyWakeWordService = (WillyWakeWordService) componentCallbacks2;
                Log.d(willyWakeWordService.tag, "Service: recognizer ended (code " + error + ")");
                ((WillyWakeWordService) componentCallbacks2).scheduleRestart((error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || error == SpeechRecognizer.ERROR_CLIENT) ? 800L : 250L);
                return;
        }
    }

    @Override // android.speech.RecognitionListener
    public final void onEvent(int eventType, Bundle params) {
    }

    @Override // android.speech.RecognitionListener
    public final void onPartialResults(Bundle bundle) {
        switch (kind) {
            case 0:
                ArrayList<String> stringArrayList;
                String str;
                // "results_recognition" is the value of SpeechRecognizer.RESULTS_RECOGNITION. The
                // first entry is the recognizer's top hypothesis. A null bundle, a missing list or
                // an empty list all give null here.
                if (bundle != null && (stringArrayList = bundle.getStringArrayList("results_recognition")) != null) {
                    str = (String) kotlin.collections.CollectionsKt.firstOrNull(stringArrayList);
                } else {
                    str = null;
                }
                if (str == null) {
                    str = "";
                }
                // Blank partials are skipped, so the status keeps its previous text instead of
                // going empty.
                if (!StringsKt.isBlank(str)) {
                    TextView textView = ((WillyAssistSession) this.target).statusView;
                    if (textView != null) {
                        textView.setText(str);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                }
                return;
            default:
                // The flag is false here and true in onResults, which separates partial delivery
                // from final delivery to deliverResults.
                WillyWakeWordService.deliverResults((WillyWakeWordService) this.target, bundle, false);
                return;
        }
    }

    @Override // android.speech.RecognitionListener
    public final void onReadyForSpeech(Bundle params) {
        switch (kind) {
            case 0:
                return;
            default:
                Log.d(((WillyWakeWordService) this.target).tag, "Service: onReadyForSpeech");
                return;
        }
    }

    @Override // android.speech.RecognitionListener
    public final void onResults(Bundle bundle) {
        switch (kind) {
            case 0:
                WillyAssistSession willyAssistSession = (WillyAssistSession) this.target;
                willyAssistSession.listening = false;
                ArrayList<String> stringArrayList;
                String str;
                if (bundle != null && (stringArrayList = bundle.getStringArrayList("results_recognition")) != null) {
                    str = (String) kotlin.collections.CollectionsKt.firstOrNull(stringArrayList);
                } else {
                    str = null;
                }
                // Null and all-whitespace results both become an empty string after trimming, so "
                // " counts as silence.
                String text = StringsKt.trim(str == null ? "" : str).toString();
                if (text.length() == 0) {
                    if (++willyAssistSession.counter >= 2) {
                        willyAssistSession.setStatus("Tap the mic when you're ready.", VoiceState.IDLE);
                        return;
                    } else {
                        willyAssistSession.startListening();
                        return;
                    }
                }
                // A real result resets the silence counter before the query is sent.
                willyAssistSession.counter = 0;
                willyAssistSession.sendQuery(text);
                return;
            default:
                ComponentCallbacks2 componentCallbacks2 = this.target;
                WillyWakeWordService.deliverResults((WillyWakeWordService) componentCallbacks2, bundle, true);
                ((WillyWakeWordService) componentCallbacks2).scheduleRestart(250L);
                return;
        }
    }

    @Override // android.speech.RecognitionListener
    public final void onRmsChanged(float rmsdB) {
        switch (kind) {
            case 0:
                WaveView orbView = ((WillyAssistSession) this.target).orbView;
                if (orbView != null) {
                    // Maps decibels to a level: -2 dB gives 0, 10 dB gives 1, and 4 dB gives 0.5.
                    // Values outside -2 to 10 dB produce levels below 0 or above 1, which are
                    // passed to setLevel unchanged.
                    orbView.setLevel((rmsdB + 2.0f) / 12.0f);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("orb");
                    throw null;
                }
            default:
                return;
        }
    }
}
