package app.audio;

import kotlin.jvm.internal.Intrinsics;

/**
 * Only norm is checked non-null; class name, resource id and text may be null.
 */
public final class TextInfo {
    public final String className;
    public final String resourceId;
    public final String text;
    public final String norm;

    public TextInfo(String className, String resourceId, String text, String norm) {
        Intrinsics.checkNotNullParameter(norm, "norm");
        this.className = className;
        this.resourceId = resourceId;
        this.text = text;
        this.norm = norm;
    }
}
