package strings;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Lower-cases text in a locale, checking the locale and the result the way Kotlin's inlined
 * String.lowercase(locale) does; the names are those the checks report.
 */
public final class LogText {
    private LogText() {
    }

    public static String toLowerCase(Locale checked, String checkedName, String text, Locale locale, String resultName) {
        Intrinsics.checkNotNullExpressionValue(checked, checkedName);
        String lowered = text.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowered, resultName);
        return lowered;
    }
}
