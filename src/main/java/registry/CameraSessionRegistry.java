package registry;

import java.util.LinkedHashSet;
import java.util.Set;

import compat.SessionCallback;

/** The callbacks that hear of camera sessions. */
public final class CameraSessionRegistry {
    public final Set<SessionCallback> callbacks = new LinkedHashSet<>();

    public void unregister(SessionCallback callback) {
        callbacks.remove(callback);
    }
}
