package app.audio;

import runtime.Intrinsics;

public final class NamedValue {
    public final String name;
    public final String number;

    /**
     * Only values of i other than 1 pass number to the Intrinsics.e check; name is never checked.
     */
    public NamedValue(int i, String name, String number) {
        switch (i) {
            case 1:
                this.name = name;
                this.number = number;
                return;
            default:
                Intrinsics.e(number, "number");
                this.name = name;
                this.number = number;
                return;
        }
    }
}
