/*
 * Stand-in for the Flutter engine's BasicMessageChannel.MessageHandler (the host, not served by any
 * registry here): takes one decoded message and answers it through the reply.
 */
package messaging;

import channels.AudioBuffer;

public interface MessageHandler {
    void handle(Object message, AudioBuffer reply);
}
