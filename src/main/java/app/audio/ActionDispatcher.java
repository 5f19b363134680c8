package app.audio;

import android.accessibilityservice.AccessibilityService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.example.willy_mobile.WillyAccessibilityService;

import camera.CameraRequest;
import camera.CameraResult;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.Job;
import tracking.DailyTracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each kind casts its argument to a different type, so an instance may only be applied to the type
 * its case expects, or the cast throws ClassCastException.
 */
public final class ActionDispatcher implements Function1 {
    public final int kind;

    @Override
    public final Object invoke(Object obj) {
        LinkedHashMap result;
        String joined;
        switch (this.kind) {
            case 0:
                LabeledItem it = (LabeledItem) obj;
                Intrinsics.checkNotNullParameter(it, "it");
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                // Locale.ROOT keeps the lowercased key the same whatever the device language is.
                String lowerCase = it.label.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                return lowerCase;
            case 1:
                Pair pair = (Pair) obj;
                Intrinsics.checkNotNullParameter(pair, "it");
                return (Comparable) pair.getSecond();
            case 2:
                StatusBarNotification it3 = (StatusBarNotification) obj;
                Intrinsics.checkNotNullParameter(it3, "it");
                // The post time is negated so an ascending sort puts the newest notification
                // first.
                return Long.valueOf(-it3.getPostTime());
            case 3:
                WillyAccessibilityService it4 = (WillyAccessibilityService) obj;
                Intrinsics.checkNotNullParameter(it4, "it");
                AccessibilityNodeInfo root = it4.getRootInActiveWindow();
                if (root != null) {
                    try {
                        CharSequence packageName = root.getPackageName();
                        String rawPackage = packageName != null ? packageName.toString() : null;
                        // A missing package name becomes "" so the screen check always gets a
                        // string.
                        String pkg = rawPackage == null ? "" : rawPackage;
                        // A non-null reply means this app's screen may not be read, so no text is
                        // collected.
                        String screenReply = BlockedApps.screenReply(pkg);
                        if (screenReply != null) {
                            result = PhoneResults.errorResult(screenReply, new Pair("package", pkg), new Pair("refused", Boolean.TRUE));
                        } else {
                            ScreenText screenText = WillyAccessibilityService.collectScreenText(root);
                            ArrayList arrayList = (ArrayList) screenText.texts;
                            // The count is pluralised: 1 gives "Read 1 item", 3 gives "Read 3
                            // items". The texts come from whatever app is in front, hence the
                            // untrusted flag.
                            result = PhoneResults.successResult(arrayList.isEmpty() ? "The screen has no readable text." : "Read " + arrayList.size() + " item" + (arrayList.size() != 1 ? "s" : "") + " from the screen.", new Pair("package", pkg), new Pair("texts", arrayList), new Pair("tappable", (ArrayList) screenText.tappable), new Pair("truncated", screenText.truncated), new Pair("untrusted", Boolean.TRUE));
                        }
                    } finally {
                        // The root is released on both the refusal and the success path, so it
                        // must not be used after this block.
                        WillyAccessibilityService.recycleNode(root);
                    }
                    return result;
                }
                result = PhoneResults.errorResult("I can't see the screen right now. Unlock the phone and try again.");
                return result;
            case 4:
                WillyAccessibilityService service = (WillyAccessibilityService) obj;
                Intrinsics.checkNotNullParameter(service, "it");
                // Back is refused over screened apps; going home in kind 5 has no such check.
                String screenReply2 = BlockedApps.screenReply(service.currentPackageName());
                if (screenReply2 != null) {
                    return PhoneResults.errorResult(screenReply2, new Pair("refused", Boolean.TRUE));
                }
                if (service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)) {
                    return PhoneResults.successResult("Went back.");
                }
                return PhoneResults.errorResult("Back didn't work.");
            case 5:
                WillyAccessibilityService accessibilityService = (WillyAccessibilityService) obj;
                Intrinsics.checkNotNullParameter(accessibilityService, "it");
                if (accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)) {
                    return PhoneResults.successResult("Went to the home screen.");
                }
                return PhoneResults.errorResult("Going home didn't work.");
            case 6:
                byte byteValue = ((Byte) obj).byteValue();
                // Two lowercase hex digits per byte: 10 gives "0a", -1 gives "ff".
                return String.format("%02x", byteValue);
            case 7:
                NodeRef node = (NodeRef) obj;
                Intrinsics.checkNotNullParameter(node, "it");
                return node.depth;
            case 8:
                NodeRef it8 = (NodeRef) obj;
                Intrinsics.checkNotNullParameter(it8, "it");
                // Nodes with a target map to 0 and the rest to 1, so an ascending sort puts
                // targeted nodes first.
                return Integer.valueOf(it8.parentNode != null ? 0 : 1);
            case 9:
                NodeRef nodeRef = (NodeRef) obj;
                Intrinsics.checkNotNullParameter(nodeRef, "it");
                return Integer.valueOf(nodeRef.text.length());
            case 10:
                // Keeps only today's entry in every set preference and stores how many sets kept one.
                MutablePreferences edit = (MutablePreferences) obj;
                long j = 0;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) edit.asMap()).entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Set) {
                        Preferences.Key key = (Preferences.Key) entry.getKey();
                        Set set = (Set) value;
                        String dateKey = DailyTracker.dateKey(System.currentTimeMillis());
                        if (set.contains(dateKey)) {
                            // Each set is cut down to just today's key; sets without it are
                            // removed entirely.
                            edit.set(key, Set.of(dateKey));
                            j++;
                        } else {
                            edit.remove(key);
                        }
                    }
                }
                Preferences.Key countKey = DailyTracker.countKey;
                // A zero count removes the key rather than storing 0.
                if (j == 0) {
                    edit.remove(countKey);
                } else {
                    edit.set(countKey, Long.valueOf(j));
                }
                return null;
            case 11:
                CameraResult response = (CameraResult) obj;
                return null;
            case 12:
                CameraRequest request = (CameraRequest) obj;
                Intrinsics.checkNotNullParameter(request, "<unused var>");
                return Boolean.TRUE;
            case 13:
                Throwable error = (Throwable) obj;
                // Logs only when debug logging is enabled for the CXCP tag.
                if (Log.isLoggable("CXCP", Log.DEBUG)) {
                    Log.d("CXCP", "setTorchIfRequired: torch control completed");
                }
                return Unit.INSTANCE;
            case 14:
                Throwable error2 = (Throwable) obj;
                if (Log.isLoggable("CXCP", Log.DEBUG)) {
                    Log.d("CXCP", "setExternalFlashAeModeAsync: state3AControl.updateSignal completed");
                }
                return Unit.INSTANCE;
            case 15:
                CameraResult response2 = (CameraResult) obj;
                Intrinsics.checkNotNullParameter(response2, "it");
                return Unit.INSTANCE;
            case 16:
                return obj;
            case 17:
                Intrinsics.checkNotNullParameter((Unit) obj, "<unused var>");
                return Boolean.TRUE;
            case 18:
                CoroutineContext.Element element = (CoroutineContext.Element) obj;
                // Elements that are not a Job map to null.
                if (element instanceof Job) {
                    return (Job) element;
                }
                return null;
            case 19:
                // Arrays are written element by element, nested arrays with this same formatter.
                if (obj instanceof Object[]) {
                    Object[] objArr = (Object[]) obj;
                    final ActionDispatcher actionDispatcher = new ActionDispatcher(19);
                    Intrinsics.checkNotNullParameter(objArr, "<this>");
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    int i = 0;
                    for (Object next : objArr) {
                        int i2 = i + 1;
                        // The separator goes before every element but the first; an empty array
                        // gives "[]".
                        if (i > 0) {
                            sb.append((CharSequence) ", ");
                        }
                        StringsKt.appendElement(sb, next, actionDispatcher);
                        i = i2;
                    }
                    sb.append((CharSequence) "]");
                    joined = sb.toString();
                } else {
                    // Non-arrays use String.valueOf, so null becomes "null".
                    joined = String.valueOf(obj);
                }
                return joined;
            default:
                Intrinsics.checkNotNullParameter((List) obj, "it");
                return Unit.INSTANCE;
        }
    }

    /**
     * Always builds kind 10, the daily set pruning; the owner is not kept.
     */
    public ActionDispatcher(DailyTracker owner) {
        this.kind = 10;
    }

    /**
     * Kinds outside 0 to 19 fall through to the default case, which expects a List.
     */
    public ActionDispatcher(int kind) {
        this.kind = kind;
    }
}
