/*
 * Gives Android a new WillyAssistSession, with this service as its context, each time the system
 * opens an assistant session.
 */
package com.example.willy_mobile;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import app.audio.WillyAssistSession;

public final class WillyVoiceSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new WillyAssistSession(this);
    }
}
