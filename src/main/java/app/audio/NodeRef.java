/*
 * Holds an accessibility node together with a text string, an integer depth and a second node kept
 * as its parent; the class only stores the values given to its constructor.
 */
package app.audio;

import android.view.accessibility.AccessibilityNodeInfo;

public final class NodeRef {
    public final AccessibilityNodeInfo node;
    public final String text;
    public final int depth;
    public final AccessibilityNodeInfo parentNode;

    public NodeRef(AccessibilityNodeInfo node, String text, int depth, AccessibilityNodeInfo parentNode) {
        this.node = node;
        this.text = text;
        this.depth = depth;
        this.parentNode = parentNode;
    }
}
