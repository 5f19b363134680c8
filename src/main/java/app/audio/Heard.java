/*
 * Immutable value for one heard result, holding an index, a non-null label and a score, with
 * equality, hashing and text form built from all three fields.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class Heard {

    public final int index;
    public final String label;
    public final float score;

    public Heard(int index, String label, float score) {
        Intrinsics.checkNotNullParameter(label, "label");
        this.index = index;
        this.label = label;
        this.score = score;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Heard)) {
            return false;
        }
        Heard heard = (Heard) obj;
        // Scores compare with Float.compare, so NaN equals NaN and 0.0f differs from -0.0f.
        return this.index == heard.index && Intrinsics.areEqual(this.label, heard.label) && Float.compare(this.score, heard.score) == 0;
    }

    @Override
    public final int hashCode() {
        // Combines index, label and score with the usual 31 multiplier.
        return Float.hashCode(this.score) + ((this.label.hashCode() + (Integer.hashCode(this.index) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Heard(index=" + this.index + ", label=" + this.label + ", score=" + this.score + ")";
    }
}
