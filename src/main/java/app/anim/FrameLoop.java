package app.anim;

import app.audio.WaveView;

/**
 * WaveView's frame (kind 8): advances the orb's phase and eases its pulse toward the level, redraws,
 * and runs again on the next frame while the view is attached.
 */
public final class FrameLoop implements Runnable {
    public final WaveView view;

    public FrameLoop(int kind, WaveView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        WaveView view = this.view;
        view.phase += 0.016f;
        view.pulse += (view.level - view.pulse) * 0.25f;
        view.invalidate();
        if (view.isAttachedToWindow()) {
            view.postOnAnimation(this);
        }
    }
}
