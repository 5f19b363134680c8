package replies

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Answers one Firebase core message: [value] on success, [error name, message, null] on failure.
 * Codes 9 to 11 (delete and the two app switches) answer no value.
 */
class MediaBridge(private val reply: BasicMessageChannel.Reply<Any?>, private val code: Int) {
    fun success(result: Any?) {
        reply.reply(listOf(if (code in 9..11) null else result))
    }

    fun error(error: Throwable) {
        reply.reply(listOf(error.javaClass.simpleName, error.message, null))
    }
}
