/*
 * Tests the phone UI actions that PhoneActions carries out through WillyAccessibilityService. Each
 * test builds a small fake screen: a non-clickable root with the app's package, holding nodes with
 * text, clickability and bounds. The test then runs one action and checks the returned map, the
 * actions performed on nodes (collected in `clicks`), and the gestures or global actions sent
 * through the shadow. Actions that dispatch a gesture wait for its callback, so they run on
 * another thread while the test completes the gesture. The tests cover reading, tapping by text
 * and by point, scrolling, refusals of risky taps and of back over a banking app, and the
 * service-not-running errors.
 */
package com.example.willy_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import app.audio.PhoneActions;
import app.permissions.PermissionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;

@RunWith(RobolectricTestRunner.class)
public class WillyAccessibilityServiceTest {
    private ServiceController<WillyAccessibilityService> controller;
    private ShadowAccessibilityService shadow;
    private PhoneActions actions;
    private final List<Integer> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildService(WillyAccessibilityService.class).create();
        // Connects the service by hand; the "not running" test shows actions fail without that
        // connection.
        controller.get().onServiceConnected();
        shadow = shadowOf(controller.get());
        actions = new PhoneActions(RuntimeEnvironment.getApplication(), new PermissionStore());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Every node records the ID of any action performed on it in the shared `clicks` list, so a
     * test can count clicks and scrolls across the whole tree.
     */
    private AccessibilityNodeInfo node(String text, boolean clickable, Rect bounds, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setText(text);
        n.setClickable(clickable);
        n.setBoundsInScreen(bounds);
        shadowOf(n).setOnPerformActionListener((action, args) -> clicks.add(action));
        for (AccessibilityNodeInfo child : children) {
            shadowOf(n).addChild(child);
        }
        return n;
    }

    private void show(String pkg, AccessibilityNodeInfo... children) {
        // The root has no text and cannot be clicked, and its size is only used as the screen
        // area.
        AccessibilityNodeInfo root = node(null, false, new Rect(0, 0, 320, 470), children);
        root.setPackageName(pkg);
        shadow.setRootInActiveWindow(root);
    }

    private Map<String, Object> run(String action, Map<String, Object> args) {
        return actions.performAction(action, args);
    }

    /** Runs the action off the main thread and lets Android finish the gesture it dispatches. */
    private Map<String, Object> runWithGesture(String action, Map<String, Object> args) throws Exception {
        // Without this, the service would report that it cannot dispatch gestures, and the polling
        // below would never end.
        shadow.setCanDispatchGestures(true);
        FutureTask<Map<String, Object>> task = new FutureTask<>(() -> run(action, args));
        new Thread(task).start();
        // Waits until the action thread has dispatched its gesture; only then can the test
        // complete it.
        while (shadow.getGesturesDispatched().isEmpty()) {
            Thread.sleep(5);
        }
        ShadowAccessibilityService.GestureDispatch gesture = shadow.getGesturesDispatched().get(0);
        // Completing the gesture unblocks the action, which then builds its result on its own
        // thread.
        gesture.callback().onCompleted(gesture.description());
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void serviceNotRunning() {
        // After unbinding, the service no longer counts as running, so actions fail with the
        // "Phone control is off" message.
        controller.get().onUnbind(null);
        assertTrue(run("phone_ui_read", Map.of()).get("error").toString().startsWith("Phone control is off"));
        String own = new ComponentName(RuntimeEnvironment.getApplication(), WillyAccessibilityService.class).flattenToString();
        // Listing the service as enabled, while it is still unbound, changes the error to the "not
        // running yet" case.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, own);
        assertTrue(run("phone_ui_home", Map.of()).get("error").toString().contains("not running yet"));
    }

    @Test
    public void readsTextsAndTappableLabels() {
        // Three texts in tree order; the last sits under a clickable node that has no text of its
        // own.
        show("com.example.notes", node("Notes", false, new Rect()), node("Save", true, new Rect()),
            node(null, true, new Rect(), node("SAVE", false, new Rect())));
        Map<String, Object> result = run("phone_ui_read", Map.of());
        assertEquals("Read 3 items from the screen.", result.get("message"));
        assertEquals(List.of("Notes", "Save", "SAVE"), result.get("texts"));
        // Only "Save" counts as tappable: it is clickable and carries its own text, while "SAVE"
        // sits on a non-clickable child.
        assertEquals(List.of("Save"), result.get("tappable"));
        assertEquals(false, result.get("truncated"));
    }

    @Test
    public void tapsTheClickableExactMatch() {
        // "PLAY" is expected to match "play" only: "Play music" is clickable but not an exact
        // match, and "Play" matches but is not clickable.
        show("com.example.music", node("Play music", true, new Rect()), node("Play", false, new Rect()),
            node(null, false, new Rect(), node("Stop", true, new Rect()), node("play", true, new Rect())));
        Map<String, Object> result = run("phone_ui_tap", Map.of("text", "PLAY"));
        assertEquals("Tapped \"play\".", result.get("message"));
        // Exactly one click: the shared list would show a second entry if any other node had been
        // clicked as well.
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), clicks);
    }

    @Test
    public void refusesRiskyTap() {
        show("com.example.shop", node("Delete account", true, new Rect()));
        // The risky label is matched regardless of case, and the tap is refused before any click.
        Map<String, Object> result = run("phone_ui_tap", Map.of("text", "delete account"));
        assertEquals(true, result.get("refused"));
        assertTrue(result.get("error").toString().contains("I need your yes first"));
        assertTrue(clicks.isEmpty());
    }

    @Test
    public void tapsAtAPoint() throws Exception {
        show("com.example.music", node("Next", true, new Rect(0, 0, 100, 100)));
        // The point 50, 40 is inside the "Next" bounds, but a tap by coordinates goes out as a
        // gesture rather than a node click.
        Map<String, Object> result = runWithGesture("phone_ui_tap", Map.of("x", 50, "y", 40));
        assertEquals("Tapped at 50, 40.", result.get("message"));
    }

    @Test
    public void scrollsTheLargestScrollable() {
        // Two scrollable nodes, 10×10 and 300×400; the test expects a single scroll-down action in
        // total.
        AccessibilityNodeInfo small = node(null, false, new Rect(0, 0, 10, 10));
        AccessibilityNodeInfo list = node(null, false, new Rect(0, 0, 300, 400));
        small.setScrollable(true);
        list.setScrollable(true);
        show("com.example.notes", small, list);
        // The direction "Down" is accepted in mixed case.
        assertEquals("Scrolled down.", run("phone_ui_scroll", Map.of("direction", "Down")).get("message"));
        assertEquals(List.of(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.getId()), clicks);
    }

    @Test
    public void swipesWithoutAScrollable() throws Exception {
        // With nothing scrollable on screen, the action falls back to a swipe gesture.
        show("com.example.notes", node("Hello", false, new Rect()));
        assertEquals("Scrolled up.", runWithGesture("phone_ui_scroll", Map.of("direction", "up")).get("message"));
    }

    @Test
    public void backRefusedOverBankingApp() {
        // A banking app's package; back is refused over it, and no global action may be performed.
        show("com.chase.sig.android");
        assertEquals(true, run("phone_ui_back", Map.of()).get("refused"));
        assertTrue(shadow.getGlobalActionsPerformed().isEmpty());
    }

    @Test
    public void goesHome() {
        show("com.chase.sig.android");
        assertEquals("Went to the home screen.", run("phone_ui_home", Map.of()).get("message"));
        // Home is still allowed over that package; 2 is Android's global home action.
        assertEquals(List.of(2), shadow.getGlobalActionsPerformed());
    }
}
