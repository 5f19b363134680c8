package app.audio;

import android.view.accessibility.AccessibilityNodeInfo;

import com.example.willy_mobile.WillyAccessibilityService;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Kind 0 taps and other kinds scroll, both on the active window, using the arguments map.
 */
public final class ToolAction implements Function1 {
    public final int kind;
    public final PhoneSkills tools;
    public final Map arguments;

    public ToolAction(PhoneSkills phoneSkills, Map map, int kind) {
        this.kind = kind;
        this.tools = phoneSkills;
        this.arguments = map;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                WillyAccessibilityService it = (WillyAccessibilityService) obj;
                Intrinsics.checkNotNullParameter(it, "it");
                Map map = this.arguments;
                String stringArg = PhoneSkills.stringArg("text", map);
                Integer x = PhoneSkills.numberArg("x", map);
                Integer y = PhoneSkills.numberArg("y", map);
                // Only a Boolean TRUE enables risky taps; a missing value or any other value
                // leaves them off.
                boolean allowRisky = Intrinsics.areEqual(map.get("allow_risky"), Boolean.TRUE);
                AccessibilityNodeInfo root = it.getRootInActiveWindow();
                if (root == null) {
                    return PhoneResults.errorResult("I can't see the screen right now. Unlock the phone and try again.");
                }
                try {
                    CharSequence packageName = root.getPackageName();
                    String pkg = packageName != null ? packageName.toString() : null;
                    if (pkg == null) {
                        pkg = "";
                    }
                    // Screened apps are refused before the own-app check and before any tap.
                    String screenReply = BlockedApps.screenReply(pkg);
                    if (screenReply != null) {
                        return PhoneResults.errorResult(screenReply, new Pair("package", pkg), new Pair("refused", Boolean.TRUE));
                    }
                    String ownApp = it.getPackageName();
                    Intrinsics.checkNotNullExpressionValue(ownApp, "getPackageName(...)");
                    String trim = StringsKt.trim(pkg).toString();
                    if (trim == null) {
                        trim = "";
                    }
                    // Tapping inside the app itself is refused so its safety settings can't be changed remotely.
                    String screenReply2 = trim.equals(ownApp) && ownApp.length() > 0 ? "That's Willy's own screen. I don't tap in it, so nothing can switch Willy's safety settings from outside." : null;
                    if (screenReply2 != null) {
                        return PhoneResults.errorResult(screenReply2, new Pair("package", pkg), new Pair("refused", Boolean.TRUE));
                    }
                    // Text wins: when it is non-empty, x and y are ignored. Tapping by position
                    // needs both x and y.
                    return stringArg.length() > 0 ? it.tapByText(root, pkg, stringArg, allowRisky) : (x == null || y == null) ? PhoneResults.errorResult("What should I tap? Give me the button's text, or x and y.") : it.tapAt(root, pkg, x.intValue(), y.intValue(), allowRisky);
                } finally {
                    // The root is released after the tap or refusal, so tapByText and tapAt must
                    // not keep it.
                    WillyAccessibilityService.recycleNode(root);
                }
            default:
                WillyAccessibilityService it2 = (WillyAccessibilityService) obj;
                Intrinsics.checkNotNullParameter(it2, "it");
                Map args = this.arguments;
                String direction = PhoneSkills.stringArg("direction", args);
                AccessibilityNodeInfo root2 = it2.getRootInActiveWindow();
                if (root2 == null) {
                    return PhoneResults.errorResult("I can't see the screen right now. Unlock the phone and try again.");
                }
                try {
                    CharSequence packageName2 = root2.getPackageName();
                    String rawPackage = packageName2 != null ? packageName2.toString() : null;
                    String pkg2 = rawPackage == null ? "" : rawPackage;
                    String screenReply3 = BlockedApps.screenReply(pkg2);
                    if (screenReply3 != null) {
                        return PhoneResults.errorResult(screenReply3, new Pair("package", pkg2), new Pair("refused", Boolean.TRUE));
                    }
                    // Locale.ROOT lets "UP" match whatever the device language is.
                    String lowerCase = direction.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    // Anything else is rejected here, so the default branch below only ever sees
                    // "right".
                    if (!ArraysKt.toSet(new String[]{"up", "down", "left", "right"}).contains(lowerCase)) {
                        return PhoneResults.errorResult("Scroll up, down, left or right?");
                    }
                    // Scroll actions to try in order.
                    List list = switch (lowerCase) {
                        // Up and down each try the directional action first, then a generic one;
                        // left and right have no fallback.
                        case "up" -> ArraysKt.asList(new Integer[]{Integer.valueOf(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.getId()), AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD});
                        case "down" -> ArraysKt.asList(new Integer[]{Integer.valueOf(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.getId()), AccessibilityNodeInfo.ACTION_SCROLL_FORWARD});
                        case "left" -> CollectionsKt.listOf(Integer.valueOf(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.getId()));
                        default -> CollectionsKt.listOf(Integer.valueOf(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.getId()));
                    };
                    // Only the largest scrollable node is tried, stopping at the first action it
                    // accepts.
                    AccessibilityNodeInfo largestScrollable = WillyAccessibilityService.findLargestScrollable(root2);
                    boolean acted = false;
                    if (largestScrollable != null && !list.isEmpty()) {
                        Iterator it3 = list.iterator();
                        while (true) {
                            if (!it3.hasNext()) {
                                break;
                            }
                            if (largestScrollable.performAction(((Number) it3.next()).intValue())) {
                                acted = true;
                                break;
                            }
                        }
                    }
                    // With no scrollable node, or none of its actions accepted, a swipe gesture is
                    // tried instead.
                    if (!acted) {
                        acted = it2.swipe(lowerCase);
                    }
                    // The direction is echoed back, for example "Scrolled down."
                    return acted ? PhoneResults.successResult("Scrolled " + lowerCase + ".") : PhoneResults.errorResult("Nothing on this screen would scroll " + lowerCase + ".");
                } finally {
                    WillyAccessibilityService.recycleNode(root2);
                }
        }
    }
}
