package app.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import app.anim.FrameLoop;
import kotlin.jvm.internal.Intrinsics;

public final class WaveView extends View {
    public float pulse;
    public float level;
    public float phase;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public VoiceState mode;
    public final FrameLoop frameLoop;

    public WaveView(Context context) {
        super(context);
        this.mode = VoiceState.IDLE;
        this.frameLoop = new FrameLoop(8, this);
    }

    public final VoiceState getMode() {
        return this.mode;
    }

    public final void setMode(VoiceState value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.mode = value;
        invalidate();
    }

    public final void setLevel(float value) {
        // Clamped into [0, 1], so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.level = Math.max(0.0f, Math.min(1.0f, value));
    }

    @Override // android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The frame loop starts only once the view is attached.
        postOnAnimation(this.frameLoop);
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // Callbacks are removed before detaching, so no frame runs against a detached view.
        removeCallbacks(this.frameLoop);
        super.onDetachedFromWindow();
    }

    public static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float base;
        float energy;
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        float maxR = Math.min(getWidth(), getHeight()) / 2.0f;
        // Cases follow VoiceState ordinals: IDLE, LISTENING, THINKING, SPEAKING.
        switch (this.mode.ordinal()) {
            case 0:
                base = 0.03f;
                energy = base;
                break;
            case 1:
                base = 0.06f + (0.3f * this.pulse);
                energy = base;
                break;
            case 2:
                // The sine is mapped into [0, 1], so THINKING energy spans 0.05 to 0.15 and
                // SPEAKING spans 0.08 to 0.24.
                base = 0.05f + ((((float) Math.sin(this.phase * 5.0f)) * 0.5f) + 0.5f) * 0.1f;
                energy = base;
                break;
            case 3:
                base = 0.08f + ((((float) Math.sin(this.phase * 3.0f)) * 0.5f) + 0.5f) * 0.16f;
                energy = base;
                break;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
        int coreColor = Color.parseColor("#00F2FE");
        int bodyColor = Color.parseColor("#7C3AED");
        // Layers are drawn 2, 1, 0, outermost first, so smaller rings paint over larger ones.
        for (int i = 2; -1 < i; i += -1) {
            float layer = i;
            // For layer 2 with IDLE energy 0.03: 0.78 + 2.2*0.03 = 0.846 of maxR.
            float rawRadius = (0.5f + (0.14f * layer)) + ((1.0f + (0.6f * layer)) * energy);
            float currentRadius = maxR * rawRadius;
            // Core alpha runs 210, 155, 100 and body alpha 150, 105, 60 from inner to outer, and
            // the edge fades to 0.
            this.paint.setShader(new RadialGradient(cx, cy, currentRadius, new int[]{withAlpha(coreColor, 210 - (i * 55)), withAlpha(bodyColor, 150 - (i * 45)), withAlpha(bodyColor, 0)}, new float[]{0.0f, 0.55f, 1.0f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, currentRadius, this.paint);
        }
        // The shader is cleared so the center dot is a solid fill, and -1 is opaque white
        // (0xFFFFFFFF).
        this.paint.setShader(null);
        this.paint.setColor(-1);
        canvas.drawCircle(cx, cy, maxR * 0.17f, this.paint);
    }
}
