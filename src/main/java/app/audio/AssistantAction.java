/*
 * Zero-argument actions bound to a WillyAssistSession, chosen by kind. Kind 0 calls showTypeBox
 * with null. Kind 1 hands off to MainActivity with the ASSIST action and then hides the session.
 * Any other kind toggles speech listening based on the session's listening flag.
 */
package app.audio;

import android.content.Intent;

import com.example.willy_mobile.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class AssistantAction implements Function0 {
    public final int kind;
    public final WillyAssistSession session;

    public AssistantAction(WillyAssistSession willyAssistSession, int kind) {
        this.kind = kind;
        this.session = willyAssistSession;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (kind) {
            case 0:
                this.session.showTypeBox(null);
                return Unit.INSTANCE;
            case 1:
                WillyAssistSession willyAssistSession = this.session;
                // NEW_TASK is required when the start comes from a non-activity context such as
                // the service. SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity
                // forward instead of stacking a new one.
                Intent addFlags = new Intent(willyAssistSession.service, (Class<?>) MainActivity.class).setAction("com.example.willy_mobile.ASSIST").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Intrinsics.checkNotNullExpressionValue(addFlags, "addFlags(...)");
                // If the assistant-activity start throws, the activity is started directly from
                // the service. A second failure is swallowed, and the session is hidden either
                // way.
                try {
                    willyAssistSession.startAssistantActivity(addFlags);
                } catch (Exception unused) {
                    try {
                        willyAssistSession.service.startActivity(addFlags);
                    } catch (Exception unused2) {
                    }
                }
                willyAssistSession.hide();
                return Unit.INSTANCE;
            default:
                WillyAssistSession willyAssistSession2 = this.session;
                // The toggle relies on listening being accurate; SpeechListener clears it when
                // recognition ends with a result or an error.
                if (willyAssistSession2.listening) {
                    willyAssistSession2.stopListening();
                } else {
                    willyAssistSession2.startListening();
                }
                return Unit.INSTANCE;
        }
    }
}
