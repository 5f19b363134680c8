/*
 * Click listener that stops the session's listening and then sends its fixed query, in that order,
 * on every tap.
 */
package app.audio;

import android.view.View;

public final class ClickAction implements View.OnClickListener {
    public final WillyAssistSession session;
    public final String query;

    public ClickAction(WillyAssistSession session, String query) {
        this.session = session;
        this.query = query;
    }

    @Override
    public final void onClick(View view) {
        WillyAssistSession session = this.session;
        session.stopListening();
        session.sendQuery(this.query);
    }
}
