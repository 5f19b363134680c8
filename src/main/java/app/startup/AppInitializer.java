package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Creates the component classes listed in metadata, each at most once and after its dependencies.
 * Results are cached in initializedComponents.
 */
public final class AppInitializer {
    public static volatile AppInitializer instance;
    public static final Object lock = new Object();
    public final Context appContext;
    public final HashSet<Class<?>> discoveredComponents;
    public final HashMap<Class<?>, Object> initializedComponents;

    public AppInitializer(Context context) {
        // Keeps the application context so that a short-lived context passed in is not held by the
        // singleton.
        this.appContext = context.getApplicationContext();
        this.discoveredComponents = new HashSet<>();
        this.initializedComponents = new HashMap<>();
    }

    /**
     * Double-checked locking. The volatile field makes the fully built instance visible to other
     * threads. Only the first caller's context is used.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverComponents(Bundle bundle) {
        // String resource whose value marks a metadata key as a component class.
        String marker = this.appContext.getString(2131492864);
        // A null bundle discovers and initializes nothing.
        if (bundle != null) {
            try {
                // Holds the classes on the current creation path. Finding a class here again means
                // a cycle.
                HashSet<Class<?>> initialized = new HashSet<>();
                Iterator<String> iterator = bundle.keySet().iterator();

                // Discover the Initializer components.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Only keys whose value is a string equal to the marker count. Missing values
                    // never match.
                    if (marker.equals(bundle.getString(key, null))) {
                        // A listed class that cannot be loaded aborts discovery. A class that
                        // loads but is not an Initializer is skipped.
                        Class<?> clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            this.discoveredComponents.add(clazz);
                        }
                    }
                }

                // Initialize the discovered components (recursively).
                for (Class<?> component : this.discoveredComponents) {
                    this.initialize(component, initialized);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    public final void initialize(Class<?> component, HashSet<Class<?>> initialized) {
        boolean traceEnabled = Trace.isEnabled();
        try {

            if (traceEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // A cycle found inside a dependency reaches the caller wrapped in
            // StartupException by the catch below.
            if (initialized.contains(component)) {
                throw new IllegalStateException("Cannot initialize " + component.getName() + ". Cycle detected.");
            } else {
                Object result;
                if (!this.initializedComponents.containsKey(component)) {
                    // The class is marked before its dependencies run and cleared only after
                    // create succeeds, so a path leading back here hits the cycle check.
                    initialized.add(component);

                    try {
                        // Needs an accessible no-argument constructor. Any failure here, in a
                        // dependency or in create is wrapped in StartupException.
                        Initializer instance = (Initializer) component.getDeclaredConstructor().newInstance();
                        List<Class<?>> dependencies = instance.dependencies();

                        if (!dependencies.isEmpty()) {
                            for (Class<?> dependency : dependencies) {
                                if (!this.initializedComponents.containsKey(dependency)) {
                                    this.initialize(dependency, initialized);
                                }
                            }
                        }

                        // Runs only after every dependency has a cached result.
                        result = instance.create(this.appContext);
                        initialized.remove(component);
                        this.initializedComponents.put(component, result);
                    } catch (Throwable e) {
                        throw new StartupException(e);
                    }
                } else {
                    // An already created component reuses its cached result, so create never runs
                    // twice for one class.
                    result = this.initializedComponents.get(component);
                }
            }

        } finally {
            Trace.endSection();
        }
    }
}
