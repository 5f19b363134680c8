package tracking;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DailyTracker {

    /**
     * How many day sets hold today's key.
     */
    public static final Preferences.Key<Long> countKey = PreferencesKeys.longKey("daily_count");

    /**
     * The local day of millis, as yyyy-MM-dd.
     */
    public static String dateKey(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }
}
