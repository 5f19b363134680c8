/*
 * Checks BlockedApps. isBankingApp flags a package either by a known id or by a banking word in
 * the name. checkButtonLabels returns a refusal or warning message, or null, for tapping a button
 * with the given labels in an app, and its boolean acts as the user's confirmation.
 */
package app.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockedAppsTest {
    @Test
    public void bankingByPackageAndByWord() {
        // The package id is trimmed before it is matched against known payment apps.
        assertTrue(BlockedApps.isBankingApp(" com.venmo "));
        // A banking word inside an otherwise unknown package is enough.
        assertTrue(BlockedApps.isBankingApp("com.example.MyBank"));
        assertFalse(BlockedApps.isBankingApp("com.example.notes"));
        // Banking apps are refused whatever the label, even with confirmation.
        assertTrue(BlockedApps.checkButtonLabels("com.example.wallet", List.of("Open"), true).startsWith("I don't read or control banking"));
    }

    @Test
    public void neverTapsSendInMessagingApps() {
        // Send is refused in a messaging app even when confirmed; the label is trimmed but quoted
        // with its punctuation.
        assertTrue(BlockedApps.checkButtonLabels("com.whatsapp", List.of(" Send! "), true).startsWith("Willy drafts, you tap Send. I won't tap \"Send!\""));
        // The same label is fine outside messaging apps.
        assertNull(BlockedApps.checkButtonLabels("com.example.notes", List.of("Send"), true));
    }

    @Test
    public void confirmWordsNeedAYes() {
        // Without confirmation, the risky label is picked out from among the others and quoted.
        assertTrue(BlockedApps.checkButtonLabels("com.example.shop", List.of("Back", "Buy now"), false).startsWith("\"Buy now\" could send, pay or delete"));
        assertNull(BlockedApps.checkButtonLabels("com.example.shop", List.of("Buy now"), true));
        // Callback settings is not flagged, even without confirmation.
        assertNull(BlockedApps.checkButtonLabels("com.example.shop", List.of("Callback settings"), false));
    }

    @Test
    public void unlabeledButtonInMessagingApp() {
        // In a messaging app, null or blank labels mean the button can't be identified, even when
        // confirmed.
        assertTrue(BlockedApps.checkButtonLabels("com.example.chat", Arrays.asList(null, " "), true).startsWith("I can't tell what that button is"));
        assertNull(BlockedApps.checkButtonLabels("com.example.notes", Arrays.asList(null, " "), false));
    }
}
