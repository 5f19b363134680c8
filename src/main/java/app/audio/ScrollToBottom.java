/*
 * A Runnable bound to a WillyAssistSession and chosen by kind. Kinds 0 and 1 both scroll the chat
 * ScrollView to its bottom. Every other kind calls the session's update. Because the kinds behave
 * identically in pairs, any value other than 0 or 1 lands on update.
 */
package app.audio;

import android.view.View;
import android.widget.ScrollView;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollToBottom implements Runnable {
    public final int kind;
    public final WillyAssistSession session;

    public ScrollToBottom(WillyAssistSession willyAssistSession, int i) {
        this.kind = i;
        this.session = willyAssistSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                WillyAssistSession willyAssistSession = session;
                ScrollView scrollView = willyAssistSession.chatScroll;
                // A null chatScroll means the view has not been assigned yet. This throws Kotlin's
                // UninitializedPropertyAccessException naming chatScroll, rather than a plain
                // NullPointerException.
                if (scrollView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("chatScroll");
                    throw null;
                }
                // FOCUS_DOWN scrolls to the bottom edge of the content, so the newest chat line is
                // shown.
                scrollView.fullScroll(View.FOCUS_DOWN);
                return;
            case 1:
                WillyAssistSession willyAssistSession2 = session;
                ScrollView scrollView2 = willyAssistSession2.chatScroll;
                if (scrollView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("chatScroll");
                    throw null;
                }
                scrollView2.fullScroll(View.FOCUS_DOWN);
                return;
            case 2:
                session.update();
                return;
            default:
                session.update();
                return;
        }
    }
}
