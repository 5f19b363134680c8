/*
 * Click listener whose which code tells how the stored target is used: 0 invokes it as a
 * Function0, 1 as an AssistantAction, and any other value hides it as a WillyAssistSession.
 */
package app.audio;

import android.view.View;

public final class ClickRouter implements View.OnClickListener {
    public final int which;
    public final Object target;

    public ClickRouter(int which, Object target) {
        this.which = which;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // The target must have the type its code expects, or the cast throws ClassCastException on
        // click.
        int i = this.which;
        if (i == 0) {
            ((kotlin.jvm.functions.Function0) this.target).invoke();
        } else if (i == 1) {
            ((AssistantAction) this.target).invoke();
        } else {
            ((WillyAssistSession) this.target).hide();
        }
    }
}
