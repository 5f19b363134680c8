package app.audio

import android.content.Context
import classifier.SoundClassifier
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** How many of the best-scored labels count towards a scene. */
private const val TOP_RANKS = 5

private val categoryWords = mapOf(
    "crowd" to SoundCategory.CROWD, "chatter" to SoundCategory.CROWD,
    "speech" to SoundCategory.VOICE, "voice" to SoundCategory.VOICE, "conversation" to SoundCategory.VOICE,
    "music" to SoundCategory.MUSIC, "singing" to SoundCategory.MUSIC,
    "vehicle" to SoundCategory.VEHICLE, "traffic" to SoundCategory.VEHICLE, "engine" to SoundCategory.VEHICLE,
    "wind" to SoundCategory.WIND,
    "rain" to SoundCategory.NATURE, "water" to SoundCategory.NATURE,
    "silence" to SoundCategory.QUIET,
)

/** The category of a classifier label: the first of its words that names one, else OTHER. */
private fun categoryOf(label: String): SoundCategory =
    label.lowercase().split(Regex("[^a-z]+")).firstNotNullOfOrNull { categoryWords[it] } ?: SoundCategory.OTHER

/**
 * Listens to the microphone from [start] until [stop], classifies each window of sound and hands
 * [onScene] a [Scene] whenever the category of what is heard changes.
 */
class SoundSceneState(context: Context, private val onScene: (Scene) -> Unit) {
    private val classifier = SoundClassifier()
    private val topRanks = ThresholdFilter(TOP_RANKS - 1)
    private val window = FloatArray(SoundClassifier.WINDOW_SAMPLES)
    private var filled = 0
    private var current: Scene? = null
    private val router = AudioRouter(context, ::listen)

    fun start() = router.start()

    fun stop() {
        router.stop()
        filled = 0
        current = null
    }

    private fun listen(frame: ByteArray) {
        val samples = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        while (samples.hasRemaining()) {
            window[filled++] = samples.get() / 32768f
            if (filled == window.size) {
                filled = 0
                val scene = sceneOf(classifier.classify(window).mapIndexed { i, score ->
                    Heard(i, classifier.labels[i], score)
                })
                if (scene.category != current?.category) {
                    current = scene
                    onScene(scene)
                }
            }
        }
    }

    /** The category whose labels among the best-ranked ones score highest together. */
    private fun sceneOf(heard: List<Heard>): Scene {
        val ranked = heard.sortedByDescending { it.score }.mapIndexed { rank, it -> it to rank }
        val byCategory = ranked.filter { topRanks(it) == true }.map { it.first }.groupBy { categoryOf(it.label) }
        val (category, best) = byCategory.maxBy { (_, inCategory) -> inCategory.sumOf { it.score.toDouble() } }
        return Scene(category, best.first().label, best.sumOf { it.score.toDouble() }.toFloat())
    }
}
