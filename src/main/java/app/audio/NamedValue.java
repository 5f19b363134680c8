package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class NamedValue {
    public final String name;
    public final String number;

    /**
     * Only values of i other than 1 pass number to checkNotNullParameter; name is never checked.
     */
    public NamedValue(int i, String name, String number) {
        switch (i) {
            case 1:
                this.name = name;
                this.number = number;
                return;
            default:
                Intrinsics.checkNotNullParameter(number, "number");
                this.name = name;
                this.number = number;
                return;
        }
    }
}
