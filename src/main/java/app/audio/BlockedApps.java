/*
 * Screens a package name and the labels of buttons before the assistant reads or taps anything,
 * and returns either a refusal sentence to speak or null for allowed. screenReply refuses whole
 * apps: banking, payment and password apps, found by exact package or by a keyword inside the
 * name, and system UI packages. checkButtonLabels starts from that check, then looks at each
 * label. It refuses send-style buttons in messaging apps in every case, and refuses risky actions
 * unless the caller passes confirmed. Package checks run on the trimmed name, and labels go
 * through normalizeText before any regex is applied.
 */
package app.audio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import logs.Logger;
import strings.LogText;

public abstract class BlockedApps {

    /**
     * Matched exactly against the trimmed package name, with no case folding, so only the spelling
     * given here counts.
     */
    public static final Set BLOCKED_PACKAGES = ArraysKt.toSet(new String[]{"com.phonepe.app", "net.one97.paytm", "com.google.android.apps.nbu.paisa.user", "in.org.npci.upiapp", "com.csam.icici.bank.imobile", "com.sbi.SBIFreedomPlus", "com.sbi.lotusintouch", "com.snapwork.hdfc", "com.axis.mobile", "com.msf.kbank.mobile", "com.kotak.mobile.banking", "au.com.nab.mobile", "com.anz.android.gomoney", "com.anz.android", "com.commbank.netbank", "org.westpac.bank", "au.com.up.money", "com.samsung.android.spay", "com.google.android.apps.walletnfcrel", "com.paypal.android.p2pmobile", "com.venmo", "com.squareup.cash", "com.revolut.revolut", "com.transferwise.android", "com.agilebits.onepassword", "com.x8bit.bitwarden", "com.bitwarden.authenticator", "com.lastpass.lpandroid", "com.dashlane", "proton.android.pass", "com.callpod.android_apps.keeper", "org.keepassdroid", "com.android.keepass", "com.kunzisoft.keepass.free", "com.kunzisoft.keepass.libre", "keepass2android.keepass2android", "com.authy.authy", "com.google.android.apps.authenticator2", "com.azure.authenticator", "io.enpass.app", "com.nordpass.android.app.password.manager", "com.siber.roboform", "com.chase.sig.android", "com.infonow.bofa", "com.wf.wellsfargomobile", "com.konylabs.capitalone", "com.citi.citimobile", "com.usaa.mobile.android.usaa", "com.zellepay.zelle", "com.robinhood.android", "com.coinbase.android", "com.binance.dev"});
    public static final Set SYSTEM_UI_PACKAGES = ArraysKt.toSet(new String[]{"com.android.systemui", "com.android.credentialmanager"});
    /**
     * Each word is tested as a substring of the lowercased package name, so short entries like
     * "pay", "upi" or "money" match anywhere in it; for example "com.example.repayments" is
     * treated as a banking app because it contains "pay".
     */
    public static final List SENSITIVE_WORDS = ArraysKt.asList(new String[]{"bank", "wallet", "upi", "authenticator", "password", "passwd", "keepass", "bitwarden", "lastpass", "1password", "onepassword", "paypal", "pay", "paisa", "money", "finance", "credit", "crypto", "coinbase", "binance", "trading", "invest", "brokerage", "bhim", "mobikwik", "razorpay", "stripe", "enpass", "nordpass", "roboform", "dashlane"});
    /**
     * Exact, case-sensitive matches; an entry such as "com.Slack" only matches that
     * capitalisation.
     */
    public static final Set MESSAGING_PACKAGES = ArraysKt.toSet(new String[]{"com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger", "org.telegram.messenger.web", "org.thoughtcrime.securesms", "com.google.android.apps.messaging", "com.samsung.android.messaging", "com.android.mms", "com.instagram.android", "com.facebook.orca", "com.facebook.mlite", "com.facebook.katana", "com.snapchat.android", "com.discord", "com.Slack", "com.microsoft.teams", "com.viber.voip", "com.tencent.mm", "jp.naver.line.android", "com.twitter.android", "com.linkedin.android", "com.google.android.gm", "com.microsoft.office.outlook", "com.yahoo.mobile.client.android.mail", "ch.protonmail.android", "com.skype.raider", "com.google.android.apps.dynamite"});
    /**
     * Substring stems like the word list above; "messag" matches both "messages" and "messaging".
     */
    public static final List MESSAGING_WORDS = ArraysKt.asList(new String[]{"messag", "whatsapp", "telegram", "signal", "sms", "mms", "mail", "chat"});
    /**
     * Anchored at the start of the normalized label, with a word boundary after the verb; "send
     * now" matches, but "sender" does not, because "e" follows "send" with no boundary.
     */
    public static final Regex SEND_PATTERN = new Regex("^(send|post|pay|buy|confirm|delete|publish|tweet|submit|transfer|place order)\\b");
    /**
     * The first group must start the label, but the second group can match anywhere; so "tap to
     * delete" or "continue and pay now" still need confirmation.
     */
    public static final Regex CONFIRM_PATTERN = new Regex("^(send|post|publish|tweet|reply|forward|share|pay|buy|purchase|order|place order|checkout|check out|book|donate|transfer|withdraw|deposit|subscribe|confirm|submit|delete|remove|erase|clear|wipe|reset|format|uninstall|install|allow|grant|accept|agree|sign out|log out|logout|call|dial)\\b|\\b(delete|pay now|buy now)\\b");
    /**
     * pin, cvv and cvc only count when no letter sits directly beside them; "pin" or "card pin:"
     * match, "spinner" does not.
     */
    public static final Regex SECRET_PATTERN = new Regex("password|passcode|(^|[^a-z])(pin|cvv|cvc)([^a-z]|$)|card number|security code|secret");

    public static String screenReply(String pkg) {
        // The banking check runs first, so an app that is both banking and system UI gets the
        // banking message.
        if (isBankingApp(pkg)) {
            return "I don't read or control banking, payment or password apps, to keep your money and passwords safe. Open something else, or do that one yourself.";
        }
        String trimmed = pkg != null ? StringsKt.trim(pkg).toString() : null;
        // A null name becomes "", which is not in the set, so it falls through to null.
        if (SYSTEM_UI_PACKAGES.contains(trimmed == null ? "" : trimmed)) {
            return "That's the lock screen, a sign-in sheet or Android's notification panel, so I leave it alone. Open an app first, or do that part yourself.";
        }
        return null;
    }

    /**
     * Null or blank names are never messaging apps; otherwise the exact package set is tried
     * first, then each keyword as a substring of the lowercased name.
     */
    public static boolean isMessagingApp(String pkg) {
        String trimmed = pkg != null ? StringsKt.trim(pkg).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return false;
        }
        if (MESSAGING_PACKAGES.contains(trimmed)) {
            return true;
        }
        Locale locale = Locale.ROOT;
        String lowerCase = LogText.toLowerCase(locale, "ROOT", trimmed, locale, "toLowerCase(...)");
        List list = MESSAGING_WORDS;
        if (list != null && list.isEmpty()) {
            return false;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            // The first keyword found decides the result; the list order does not change it.
            if (StringsKt.contains(lowerCase, (String) it.next(), false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same steps as isMessagingApp, using the blocked package set and the sensitive word list.
     */
    public static boolean isBankingApp(String pkg) {
        String trimmed = pkg != null ? StringsKt.trim(pkg).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return false;
        }
        if (BLOCKED_PACKAGES.contains(trimmed)) {
            return true;
        }
        Locale locale = Locale.ROOT;
        String lowerCase = LogText.toLowerCase(locale, "ROOT", trimmed, locale, "toLowerCase(...)");
        List list = SENSITIVE_WORDS;
        if (list != null && list.isEmpty()) {
            return false;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            if (StringsKt.contains(lowerCase, (String) it.next(), false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases, trims, cuts off leading and trailing characters that are not letters or digits,
     * and collapses each whitespace run to one space; null becomes "". Example: "  \"Pay   now!\"
     * " becomes "pay now".
     */
    public static String normalizeText(String s) {
        if (s == null) {
            s = "";
        }
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String lowerCase = s.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String trim = StringsKt.trim(lowerCase).toString();
        int start = 0;
        // If no character is a letter or digit, start moves past end and the result is empty. For
        // "!!", start runs 0 to 2 while end stays 1, and subSequence(2, 2) gives "".
        int end = trim.length() - 1;
        boolean startFound = false;
        // Strip leading and trailing characters that are not letters or digits
        while (start <= end) {
            // Until the first letter or digit is found from the left, the start side is checked;
            // after that, only the end side is checked.
            boolean isLetterOrDigit = Character.isLetterOrDigit(trim.charAt(!startFound ? start : end));
            if (startFound) {
                if (!isLetterOrDigit) {
                    end--;
                } else {
                    break;
                }
            } else if (!isLetterOrDigit) {
                start++;
            } else {
                startFound = true;
            }
        }
        trim = trim.subSequence(start, end + 1).toString();
        // Collapsing runs after the trimming means inner tabs and newlines also become single
        // spaces.
        Pattern compile = Pattern.compile("\\s+");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        Intrinsics.checkNotNullParameter(trim, "input");
        String replaceAll = compile.matcher(trim).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
        return replaceAll;
    }

    // Returns the reason for refusing to tap one of the given labels in this app, or null if tapping is allowed
    public static String checkButtonLabels(String packageName, List buttonLabels, boolean confirmed) {
        // A refusal for the whole app wins before any label is looked at.
        String screenReplyResult = screenReply(packageName);
        if (screenReplyResult != null) {
            return screenReplyResult;
        }
        List<String> filteredLabels = new ArrayList();
        Iterator it = buttonLabels.iterator();
        while (it.hasNext()) {
            String next = (String) it.next();
            // Null and blank labels are dropped, so a list of only blanks counts as empty.
            if (next != null && !StringsKt.isBlank(next)) {
                filteredLabels.add(next);
            }
        }
        // With no readable label, messaging apps refuse; any other app gets null, because the loop
        // below runs zero times.
        if (filteredLabels.isEmpty() && isMessagingApp(packageName)) {
            return "I can't tell what that button is, and this is a messaging or email app, so I won't tap it. Tell me the button's text instead.";
        }
        Iterator it2 = filteredLabels.iterator();
        String labelReply;
        while (true) {
            if (!it2.hasNext()) {
                return null;
            }
            String label = (String) it2.next();
            String reply = screenReply(packageName);
            if (reply != null) {
                labelReply = reply;
            } else {
                if (label == null) {
                    label = "";
                }
                String cleanLabel = StringsKt.trim(label).toString();
                // This check ignores confirmed, so even a confirmed "Send message" (normalized to
                // "send message") is refused in a messaging app.
                if (isMessagingApp(packageName) && SEND_PATTERN.toPattern().matcher(normalizeText(cleanLabel)).find()) {
                    return Logger.join("Willy drafts, you tap Send. I won't tap \"", cleanLabel, "\" in a messaging or email app.");
                }
                // Without confirmation, a label such as "Delete" (normalized to "delete") returns
                // the ask-first reply; with confirmed true, this check is skipped.
                if (!confirmed) {
                    if (CONFIRM_PATTERN.toPattern().matcher(normalizeText(cleanLabel)).find()) {
                        return Logger.join("\"", cleanLabel, "\" could send, pay or delete something, so I need your yes first. Ask me again and say yes to confirm.");
                    }
                }
                labelReply = null;
            }
            // Labels are checked in list order, and the first one refused ends the scan; null is
            // returned only after every label passes.
            if (labelReply != null) {
                return labelReply;
            }
        }
    }
}
