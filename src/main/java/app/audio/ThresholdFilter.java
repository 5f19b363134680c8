package app.audio;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Keeps pairs whose second value is at most the threshold.
public final class ThresholdFilter implements Function1 {
        public final int threshold;

        public ThresholdFilter(int threshold) {
            this.threshold = threshold;
        }

        @Override // kotlin.jvm.functions.Function1
        public final Object invoke(Object obj) {
            Pair pair = (Pair) obj;
            Intrinsics.checkNotNullParameter(pair, "it");
            // The check is inclusive, so a value equal to the threshold is kept, e.g. 5 with
            // threshold 5.
            return ((Number) pair.getSecond()).intValue() <= this.threshold;
        }
    }
