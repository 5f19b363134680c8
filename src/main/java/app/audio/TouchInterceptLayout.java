/*
 * A FrameLayout whose onInterceptTouchEvent always returns false, so it never takes touch events
 * away from its children.
 */
package app.audio;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class TouchInterceptLayout extends FrameLayout {
    @Override // android.view.ViewGroup
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        return false;
    }

    public TouchInterceptLayout(Context context) {
        super(context);
    }
}
