package app.dispatch;

import audio.AudioInfo;
import app.audio.ScrollResult;
import app.audio.TextInfo;

import app.di.Container;

import java.util.Locale;
import java.util.Objects;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import reporting.ErrorReporter;
import reporting.Result;

import strings.LogText;

import support.Snapshot;

/**
 * A single Function whose behaviour is picked by kind. Each case casts p0 to the type it expects,
 * so a value of the wrong type for a kind fails with ClassCastException.
 */
public final class FunctionDispatcher implements Function1 {
    public final int kind;

    public FunctionDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p0) {
        // Any kind without its own case, including a negative one, falls to default and treats p0
        // as an AudioInfo.
        return switch (this.kind) {
            case 0 -> {
                var snapshot = (Snapshot) p0;
                Intrinsics.checkNotNullParameter(snapshot, "it");
                yield snapshot.value;
            }
            case 1 -> {
                var result = (Result) p0;
                // Only failed results are reported, under a fixed label. A failed result with a
                // null cause throws NullPointerException instead. Kinds 1 to 5 always return null.
                if (result.failed) {
                    ErrorReporter.report("Analyzer.analyze", (Throwable) Objects.requireNonNull(result.cause));
                }
                yield null;
            }
            case 2 -> {
                var result = (Result) p0;
                if (result.failed) {
                    ErrorReporter.report("DeviceOrientationManager.onDeviceOrientationChanged", (Throwable) Objects.requireNonNull(result.cause));
                }
                yield null;
            }
            case 3 -> {
                var result = (Result) p0;
                if (result.failed) {
                    ErrorReporter.report("Observer.onChanged", (Throwable) Objects.requireNonNull(result.cause));
                }
                yield null;
            }
            case 4 -> {
                var result = (Result) p0;
                if (result.failed) {
                    ErrorReporter.report("SystemServicesManager.onCameraError", (Throwable) Objects.requireNonNull(result.cause));
                }
                yield null;
            }
            case 5 -> {
                var result = (Result) p0;
                if (result.failed) {
                    ErrorReporter.report("VideoRecordEventListener.onEvent", (Throwable) Objects.requireNonNull(result.cause));
                }
                yield null;
            }
            case 6 -> {
                // The argument is ignored but must be null, since no non-null object passes a cast
                // to Void.
                var unused = (Void) p0;
                yield Container.instance;
            }
            case 7 -> {
                // p0 must be a Byte. %02x gives two lowercase hex digits and adds 256 to a
                // negative Byte, so 10 gives "0a" and -1 gives "ff".
                var value = (byte) p0;
                yield String.format("%02x", value);
            }
            case 8 -> {
                var value = (byte) p0;
                yield String.format("%02x", value);
            }
            case 9 -> {
                var ste = (StackTraceElement) p0;
                // Builds the same two-space "at" prefix used for frame lines in a printed stack
                // trace.
                yield "  at " + ste;
            }
            case 10 -> {
                var pair = (Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                // Maps true to 0 and false to 1, so active entries order first when the result is
                // compared ascending. Kinds 21, 25, 26 and 28 follow the same rule.
                yield ((AudioInfo) pair.getFirst()).active ? 0 : 1;
            }
            case 11 -> {
                var pair = (Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                yield ((AudioInfo) pair.getFirst()).text.length();
            }
            case 12 -> {
                var pair = (Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                String text = ((AudioInfo) pair.getFirst()).text;
                Locale locale = Locale.ROOT;
                yield LogText.toLowerCase(locale, "ROOT", text, locale, "toLowerCase(...)");
            }
            case 13 -> {
                var pair = (Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                // Uses the second element as a sort key, so it must be Comparable or null.
                yield (Comparable) pair.getSecond();
            }
            case 14 -> {
                var pair = (Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                yield ((TextInfo) pair.getFirst()).text.length();
            }
            case 15 -> {
                var pair = (Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                String text = ((TextInfo) pair.getFirst()).text;
                Locale locale = Locale.ROOT;
                yield LogText.toLowerCase(locale, "ROOT", text, locale, "toLowerCase(...)");
            }
            case 16 -> {
                var info = (TextInfo) p0;
                Intrinsics.checkNotNullParameter(info, "it");
                // True only when the normalized string is non-empty.
                yield info.norm.length() > 0;
            }
            case 17 -> {
                var pair = (Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                yield (Comparable) pair.getSecond();
            }
            case 18 -> {
                var pair = (Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                yield ((TextInfo) pair.getFirst()).text.length();
            }
            case 19 -> {
                var pair = (Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                yield ((TextInfo) pair.getFirst()).text;
            }
            case 20 -> {
                var result = (ScrollResult) p0;
                Intrinsics.checkNotNullParameter(result, "it");
                yield result.status;
            }
            case 21 -> {
                var result = (ScrollResult) p0;
                Intrinsics.checkNotNullParameter(result, "it");
                yield result.ok ? 0 : 1;
            }
            case 22 -> {
                var result = (ScrollResult) p0;
                Intrinsics.checkNotNullParameter(result, "it");
                yield result.message.length();
            }
            case 23 -> {
                var result = (ScrollResult) p0;
                Intrinsics.checkNotNullParameter(result, "it");
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                String message = result.message;
                // Locale.ROOT keeps the result the same on every device. A Turkish default locale,
                // for instance, would lower "I" to a dotless i.
                String lowered = message.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowered, "toLowerCase(...)");
                yield lowered;
            }
            case 24 -> {
                var info = (AudioInfo) p0;
                Intrinsics.checkNotNullParameter(info, "it");
                // Only mode 2 maps to 0, so those entries order first when compared ascending.
                yield info.mode == 2 ? 0 : 1;
            }
            case 25 -> {
                var info = (AudioInfo) p0;
                Intrinsics.checkNotNullParameter(info, "it");
                yield info.enabled ? 0 : 1;
            }
            case 26 -> {
                var info = (AudioInfo) p0;
                Intrinsics.checkNotNullParameter(info, "it");
                yield info.muted ? 0 : 1;
            }
            case 27 -> {
                var info = (AudioInfo) p0;
                Intrinsics.checkNotNullParameter(info, "it");
                yield info.mode == 2 ? 0 : 1;
            }
            case 28 -> {
                var info = (AudioInfo) p0;
                Intrinsics.checkNotNullParameter(info, "it");
                yield info.active ? 0 : 1;
            }
            default -> {
                var info = (AudioInfo) p0;
                Intrinsics.checkNotNullParameter(info, "it");
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                String text = info.text;
                String lowered = text.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowered, "toLowerCase(...)");
                yield lowered;
            }
        };
    }

    public FunctionDispatcher(ErrorReporter reporter, int kind) {
        this.kind = kind;
    }
}
