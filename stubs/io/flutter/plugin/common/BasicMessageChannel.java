/*
 * Stand-in for the Flutter engine's BasicMessageChannel (the host, not served by any registry here):
 * the handler that takes one decoded message and the reply it answers that message through.
 */
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private BasicMessageChannel() {
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
