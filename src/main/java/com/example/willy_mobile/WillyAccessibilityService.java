package com.example.willy_mobile;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.audio.ActionDispatcher;
import app.audio.BlockedApps;
import app.audio.GestureCallback;
import app.audio.LabeledItem;
import app.audio.NodeRef;
import app.audio.PhoneResults;
import app.audio.ScreenText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

/**
 * Phone control: reads the screen and taps, scrolls and swipes in the app in front for the
 * phone_ui_* skills.
 */
public final class WillyAccessibilityService extends AccessibilityService {
    /** The service while Android has it connected, null otherwise. */
    public static volatile WillyAccessibilityService currentService;

    private static final int MAX_TEXTS = 200;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        currentService = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        currentService = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        currentService = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    public String currentPackageName() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return "";
        }
        CharSequence pkg = root.getPackageName();
        recycleNode(root);
        return pkg == null ? "" : pkg.toString();
    }

    /**
     * Taps the node whose label matches text: an exact label before one that only contains it, then
     * the fewest levels below its clickable node, one with a clickable node, the shortest label. The
     * tap goes through that clickable node or, without one, to the node's middle.
     */
    public Map<String, Object> tapByText(AccessibilityNodeInfo root, String pkg, String text, boolean allowRisky) {
        String wanted = BlockedApps.normalizeText(text);
        List<NodeRef> exact = new ArrayList<>();
        List<NodeRef> partial = new ArrayList<>();
        for (NodeRef ref : allNodes(root)) {
            String label = BlockedApps.normalizeText(ref.text);
            if (label.isEmpty() || wanted.isEmpty()) {
                continue;
            }
            if (label.equals(wanted)) {
                exact.add(ref);
            } else if (label.contains(wanted)) {
                partial.add(ref);
            }
        }
        List<NodeRef> found = exact.isEmpty() ? partial : exact;
        if (found.isEmpty()) {
            return PhoneResults.errorResult("I couldn't find \"" + text + "\" on the screen.", new Pair("package", pkg));
        }
        NodeRef best = (NodeRef) CollectionsKt.sortedWith(found, ComparisonsKt.compareBy(new ActionDispatcher(7), new ActionDispatcher(8), new ActionDispatcher(9))).get(0);
        String refusal = BlockedApps.checkButtonLabels(pkg, labelsOf(best), allowRisky);
        if (refusal != null) {
            return PhoneResults.errorResult(refusal, new Pair("package", pkg), new Pair("refused", Boolean.TRUE));
        }
        boolean tapped;
        if (best.parentNode != null) {
            tapped = best.parentNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } else {
            Rect bounds = new Rect();
            best.node.getBoundsInScreen(bounds);
            tapped = tapPoint(bounds.exactCenterX(), bounds.exactCenterY());
        }
        return tapped ? PhoneResults.successResult("Tapped \"" + best.text + "\".", new Pair("package", pkg)) : PhoneResults.errorResult("Tapping \"" + best.text + "\" didn't work.", new Pair("package", pkg));
    }

    /** Taps the point, judged by the labels of the node on top there (the last one in reading order). */
    public Map<String, Object> tapAt(AccessibilityNodeInfo root, String pkg, int x, int y, boolean allowRisky) {
        NodeRef hit = null;
        Rect bounds = new Rect();
        for (NodeRef ref : allNodes(root)) {
            ref.node.getBoundsInScreen(bounds);
            if (bounds.contains(x, y)) {
                hit = ref;
            }
        }
        List<String> labels = hit == null ? new ArrayList<>() : labelsOf(hit);
        String refusal = BlockedApps.checkButtonLabels(pkg, labels, allowRisky);
        if (refusal != null) {
            return PhoneResults.errorResult(refusal, new Pair("package", pkg), new Pair("refused", Boolean.TRUE));
        }
        if (tapPoint(x, y)) {
            return PhoneResults.successResult("Tapped at " + x + ", " + y + ".", new Pair("package", pkg));
        }
        return PhoneResults.errorResult("The tap at " + x + ", " + y + " didn't go through.", new Pair("package", pkg));
    }

    /** Swipes across the middle of the screen so the content scrolls the given way. */
    public boolean swipe(String direction) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float cx = metrics.widthPixels / 2f;
        float cy = metrics.heightPixels / 2f;
        float dx = metrics.widthPixels * 0.3f;
        float dy = metrics.heightPixels * 0.3f;
        Path path = new Path();
        // The finger moves against the scroll: scrolling down drags the content up.
        switch (direction) {
            case "up":
                path.moveTo(cx, cy - dy);
                path.lineTo(cx, cy + dy);
                break;
            case "down":
                path.moveTo(cx, cy + dy);
                path.lineTo(cx, cy - dy);
                break;
            case "left":
                path.moveTo(cx - dx, cy);
                path.lineTo(cx + dx, cy);
                break;
            default:
                path.moveTo(cx + dx, cy);
                path.lineTo(cx - dx, cy);
                break;
        }
        return perform(new GestureDescription.StrokeDescription(path, 0, 300));
    }

    private boolean tapPoint(float x, float y) {
        Path path = new Path();
        path.moveTo(x, y);
        return perform(new GestureDescription.StrokeDescription(path, 0, 50));
    }

    /** Dispatches the stroke and waits until Android has finished or cancelled it. */
    private boolean perform(GestureDescription.StrokeDescription stroke) {
        AtomicBoolean completed = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        GestureDescription gesture = new GestureDescription.Builder().addStroke(stroke).build();
        if (!dispatchGesture(gesture, new GestureCallback(completed, latch), null)) {
            return false;
        }
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return completed.get();
    }

    public static AccessibilityNodeInfo findLargestScrollable(AccessibilityNodeInfo root) {
        AccessibilityNodeInfo largest = null;
        long largestArea = -1;
        Rect bounds = new Rect();
        for (NodeRef ref : allNodes(root)) {
            if (ref.node.isScrollable()) {
                ref.node.getBoundsInScreen(bounds);
                long area = (long) bounds.width() * bounds.height();
                if (area > largestArea) {
                    largest = ref.node;
                    largestArea = area;
                }
            }
        }
        return largest;
    }

    /** Hands a node back to Android's pool (nothing to do since Android 13). */
    public static void recycleNode(AccessibilityNodeInfo node) {
        if (node != null) {
            node.recycle();
        }
    }

    /** The labels in reading order, and those that can be tapped, each once whatever its case. */
    public static ScreenText collectScreenText(AccessibilityNodeInfo root) {
        List<String> texts = new ArrayList<>();
        List<LabeledItem> tappable = new ArrayList<>();
        boolean truncated = false;
        for (NodeRef ref : allNodes(root)) {
            if (ref.text.isEmpty()) {
                continue;
            }
            if (texts.size() == MAX_TEXTS) {
                truncated = true;
                break;
            }
            texts.add(ref.text);
            if (ref.parentNode != null) {
                tappable.add(new LabeledItem(ref.text));
            }
        }
        List<String> labels = new ArrayList<>();
        for (Object item : CollectionsKt.distinctBy(tappable, new ActionDispatcher(0))) {
            labels.add(((LabeledItem) item).label);
        }
        return new ScreenText(texts, labels, truncated);
    }

    /**
     * Every node under root in reading order, each with the nearest clickable node at or above it
     * and how many levels up that one sits (one past the root when there is none).
     */
    private static List<NodeRef> allNodes(AccessibilityNodeInfo root) {
        List<NodeRef> nodes = new ArrayList<>();
        addNodes(root, 0, null, 0, nodes);
        return nodes;
    }

    private static void addNodes(AccessibilityNodeInfo node, int level, AccessibilityNodeInfo clickable, int clickableLevel, List<NodeRef> nodes) {
        if (node.isClickable()) {
            clickable = node;
            clickableLevel = level;
        }
        nodes.add(new NodeRef(node, labelOf(node), clickable != null ? level - clickableLevel : level + 1, clickable));
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                addNodes(child, level + 1, clickable, clickableLevel, nodes);
            }
        }
    }

    private static String labelOf(AccessibilityNodeInfo node) {
        CharSequence label = node.getText();
        if (label == null || label.toString().trim().isEmpty()) {
            label = node.getContentDescription();
        }
        return label == null ? "" : label.toString().trim();
    }

    /** The node's own label and, when another node takes the tap, that node's label too. */
    private static List<String> labelsOf(NodeRef ref) {
        List<String> labels = new ArrayList<>();
        labels.add(ref.text);
        if (ref.parentNode != null && ref.parentNode != ref.node) {
            labels.add(labelOf(ref.parentNode));
        }
        return labels;
    }
}
