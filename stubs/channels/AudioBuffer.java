/*
 * Stand-in for the Flutter engine's BasicMessageChannel.Reply (the host, not served by any registry
 * here): how a message-channel handler answers the one message it was given.
 */
package channels;

public interface AudioBuffer {
    void reply(Object reply);
}
