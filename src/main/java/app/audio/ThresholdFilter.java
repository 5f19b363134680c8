package app.audio;

import i3.l_2;

// Keeps pairs whose second value is at most the threshold.
public final class ThresholdFilter implements l_2 {
        public final int threshold;

        public ThresholdFilter(int threshold) {
            this.threshold = threshold;
        }

        @Override // i3.l_2
        public final Object h(Object obj) {
            V2.g_2 pair = (V2.g_2) obj;
            j3.g_2.e(pair, "it");
            // The check is inclusive, so a value equal to the threshold is kept, e.g. 5 with
            // threshold 5.
            return ((Number) pair.i).intValue() <= this.threshold;
        }
    }
