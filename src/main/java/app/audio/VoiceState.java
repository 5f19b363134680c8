package app.audio;

/**
 * WaveView switches on ordinal, so reordering these constants changes its drawing.
 */
public enum VoiceState {
    IDLE,
    LISTENING,
    THINKING,
    SPEAKING
}
