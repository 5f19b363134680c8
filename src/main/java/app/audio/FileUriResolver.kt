package app.audio

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** Copies what a URI points at into the app's cache, reporting the copy's progress to [onProgress]. */
class FileUriResolver(private val context: Context, private val onProgress: (String, Long, Long) -> Unit) {

    /**
     * Copies [uri] to a local file and returns its path, reporting (id, bytes so far, total) after
     * each chunk; total is -1 when the provider does not tell the size.
     */
    fun resolve(uri: String, id: String): String {
        val source = Uri.parse(uri)
        val resolver = context.contentResolver
        val input = resolver.openInputStream(source) ?: throw FileNotFoundException(uri)
        var name = source.lastPathSegment ?: id
        var total = -1L
        resolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                it.getString(0)?.let { shown -> name = shown }
                if (!it.isNull(1)) total = it.getLong(1)
            }
        }
        val target = File(File(context.cacheDir, "$DIR_NAME/$id").apply { mkdirs() }, File(name).name)
        input.use { from ->
            target.outputStream().use { to ->
                val buffer = ByteArray(BUFFER_SIZE)
                var copied = 0L
                while (true) {
                    val read = from.read(buffer)
                    if (read < 0) break
                    to.write(buffer, 0, read)
                    copied += read
                    onProgress(id, copied, total)
                }
            }
        }
        return target.absolutePath
    }

    companion object {
        private const val DIR_NAME = "resolved"
        private const val BUFFER_SIZE = 64 * 1024
    }
}
