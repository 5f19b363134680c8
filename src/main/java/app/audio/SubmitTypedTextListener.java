/*
 * Handles the editor action on the session's type box. It trims the typed text and, if anything
 * remains, clears the box and passes the text to sendQuery. It returns true for every action,
 * including empty input, so the event is always consumed.
 */
package app.audio;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SubmitTypedTextListener implements TextView.OnEditorActionListener {
    public final WillyAssistSession session;

    public SubmitTypedTextListener(WillyAssistSession willyAssistSession) {
        this.session = willyAssistSession;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        WillyAssistSession willyAssistSession = this.session;
        EditText editText = willyAssistSession.typeBox;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("typeBox");
            throw null;
        }
        // Input made only of spaces trims to empty and is not sent, and the box keeps those
        // spaces.
        String query = StringsKt.trim(editText.getText().toString()).toString();
        if (query.length() != 0) {
            TextView textView = willyAssistSession.typeBox;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("typeBox");
                throw null;
            }
            // The box is cleared before sending; the trimmed copy in query is what gets sent.
            textView.setText("");
            willyAssistSession.sendQuery(query);
        }
        return true;
    }
}
