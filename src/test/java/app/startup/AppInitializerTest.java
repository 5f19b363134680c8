/*
 * Checks that startup discovery reads a metadata Bundle and builds only the classes marked with
 * the "androidx.startup" value. It expects each component to be built once, after its
 * dependencies, and the created value to be stored per class. It also covers dependency cycles,
 * class names that cannot be loaded, and a null Bundle. The static `created` log is shared by
 * every test, so a test that reads it must clear it first.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * Records the simple class name of each component in the order `create` runs. Being static, it
     * keeps entries across test methods.
     */
    static final List<String> created = new ArrayList<>();

    /**
     * Component with no dependencies; subclasses inherit its `create`, which logs and returns
     * their own simple name.
     */
    public static class Base implements Initializer<String> {
        @Override
        public String create(Context context) {
            created.add(getClass().getSimpleName());
            return getClass().getSimpleName();
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of();
        }
    }

    /**
     * Depends on `Base`, so discovery must build `Base` before it.
     */
    public static class Top extends Base {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(Base.class);
        }
    }

    /**
     * Lists itself as a dependency, which gives the smallest possible cycle.
     */
    public static class Loop extends Base {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(Loop.class);
        }
    }

    /**
     * Builds metadata in which every given class name maps to the marker value that discovery
     * looks for.
     */
    private static Bundle listing(String... classes) {
        Bundle bundle = new Bundle();
        for (String name : classes) {
            bundle.putString(name, "androidx.startup");
        }
        return bundle;
    }

    /**
     * A new instance per test, because JUnit creates a new test object for each method; discovered
     * state never carries over between tests.
     */
    private final AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());

    @Test
    public void createsMarkedComponentsOnceAfterTheirDependencies() {
        created.clear();
        // Top is listed before Base, and a class that is not an Initializer is added. Base must
        // still come first, and that class must be left out.
        Bundle bundle = listing(Top.class.getName(), Base.class.getName(), "java.lang.String");
        // Loop carries a different value, so it is skipped; if it were picked up, its self-cycle
        // would make this test throw.
        bundle.putString(Loop.class.getName(), "something else");
        initializer.discoverComponents(bundle);

        assertEquals(List.of("Base", "Top"), created);
        assertEquals(Set.of(Top.class, Base.class), initializer.discoveredComponents);
        assertEquals("Top", initializer.initializedComponents.get(Top.class));
    }

    @Test
    public void reportsCyclesAndUnloadableClasses() {
        // The cycle error is wrapped, so its message is read from the cause.
        StartupException cycle = assertThrows(StartupException.class, () -> initializer.discoverComponents(listing(Loop.class.getName())));
        assertEquals("Cannot initialize " + Loop.class.getName() + ". Cycle detected.", cycle.getCause().getMessage());

        StartupException missing = assertThrows(StartupException.class, () -> initializer.discoverComponents(listing("no.such.Component")));
        assertTrue(missing.getCause() instanceof ClassNotFoundException);
    }

    @Test
    public void nullBundleDiscoversNothing() {
        initializer.discoverComponents(null);
        // An empty result means the null Bundle neither threw nor registered anything.
        assertTrue(initializer.discoveredComponents.isEmpty());
    }
}
