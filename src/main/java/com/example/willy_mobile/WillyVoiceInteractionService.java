package com.example.willy_mobile;

import android.service.voice.VoiceInteractionService;

/**
 * The app's assistant entry: Android binds it once Willy is the chosen assistant, and opens
 * sessions through WillyVoiceSessionService.
 */
public final class WillyVoiceInteractionService extends VoiceInteractionService {
}
