/*
 * Stand-in for Firebase's FirebaseApp (not served by any registry here): the registry of named apps
 * in this process, and each registered app with its options and its two switches.
 */
package apps;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppRegistry {
    private static final Map<String, AppRegistry> apps = new LinkedHashMap<>();

    private final String name;
    private final AppOptions options;
    private volatile boolean dataCollectionDefaultEnabled = true;
    private volatile boolean automaticResourceManagementEnabled;

    private AppRegistry(String name, AppOptions options) {
        this.name = name;
        this.options = options;
    }

    /** Registers an app under name; the context is where the real one hangs its services. */
    public static AppRegistry register(AppOptions options, Context context, String name) {
        synchronized (apps) {
            if (apps.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            AppRegistry app = new AppRegistry(name, options);
            apps.put(name, app);
            return app;
        }
    }

    public static AppRegistry getInstance(String name) {
        synchronized (apps) {
            AppRegistry app = apps.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            }
            return app;
        }
    }

    public static List<AppRegistry> getApps() {
        synchronized (apps) {
            return new ArrayList<>(apps.values());
        }
    }

    public String getName() {
        return name;
    }

    public AppOptions getOptions() {
        return options;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        dataCollectionDefaultEnabled = enabled;
    }

    public boolean isAutomaticResourceManagementEnabled() {
        return automaticResourceManagementEnabled;
    }

    public void setAutomaticResourceManagementEnabled(boolean enabled) {
        automaticResourceManagementEnabled = enabled;
    }

    public void delete() {
        synchronized (apps) {
            apps.remove(name);
        }
    }
}
