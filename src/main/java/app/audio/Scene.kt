package app.audio

/** What the microphone hears around the phone: its category, the top label in it and their summed score. */
class Scene(val category: SoundCategory, val label: String, val score: Float)
