/*
 * Stand-in for the on-device sound classifier model (outside, not to be had here). Like the model,
 * it scores one window of 16 kHz mono samples in [-1, 1] against its labels; unlike it, it knows
 * only three labels and tells them apart by the window's loudness and zero-crossing rate.
 */
package classifier;

import java.util.Arrays;
import java.util.List;

public final class SoundClassifier {
    /** One second of 16 kHz audio. */
    public static final int WINDOW_SAMPLES = 16000;

    public final List<String> labels = Arrays.asList("Silence", "Speech", "Noise");

    /** One score per label, summing to 1. */
    public float[] classify(float[] window) {
        double energy = 0;
        int crossings = 0;
        for (int i = 0; i < window.length; i++) {
            energy += window[i] * window[i];
            if (i > 0 && (window[i] >= 0) != (window[i - 1] >= 0)) {
                crossings++;
            }
        }
        double decibels = 10 * Math.log10(energy / window.length + 1e-10);
        // Silent at -50 dBFS and below, fully loud at -20 dBFS and above.
        float loud = clamp((decibels + 50) / 30);
        // Voiced sound crosses zero far less often than hiss does.
        float noisy = clamp(((double) crossings / window.length - 0.1) / 0.3);
        return new float[] {1 - loud, loud * (1 - noisy), loud * noisy};
    }

    private static float clamp(double value) {
        return (float) Math.max(0, Math.min(1, value));
    }
}
