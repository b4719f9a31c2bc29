/*
 * Keeps a single downloaded copy of off-hours media in the app's private "offhours" directory.
 * fileFor derives one stable path per content. cachedFile only checks that path, while localFile
 * fills it over HTTP when downloading is allowed, which by default is decided by
 * PlayerConfig.downloadsAllowed. Every download runs on the IO dispatcher under one mutex, so
 * checking, pruning the directory and writing the file never interleave between callers.
 */
package com.brivatix.ai.data.settings

import android.content.Context
import android.util.Log
import com.brivatix.ai.domain.OffHoursContent
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

object OffHoursMedia {

    private const val TAG = "OffHoursMedia"
    private const val DIR = "offhours"

    private val lock = Mutex()

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    private fun fileFor(context: Context, content: OffHoursContent): File {
        val ext = content.url
            ?.substringBefore('?')
            ?.substringAfterLast('.', "")
            ?.takeIf { it.length in 2..5 }
            ?: if (isVideo(content)) "mp4" else "img"
        // Without an id, the URL's hash is used. Any character other than a letter, digit,
        // underscore or hyphen becomes an underscore, so an id of "a.b/c" names the file "a_b_c".
        val id = (content.id ?: content.url.orEmpty().hashCode().toString())
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
        return File(File(context.filesDir, DIR), "$id.$ext")
    }

    fun isVideo(content: OffHoursContent?): Boolean =
        content?.kind?.startsWith("video", ignoreCase = true) == true

    /**
     * Returns a locally *cached* copy of [content] when one exists, but never starts a download.
     */
    fun cachedFile(context: Context, content: OffHoursContent?): File? {
        // Only http(s) URLs are cached, and an empty file counts as absent.
        val url = content?.url?.takeIf { it.startsWith("http", ignoreCase = true) } ?: return null
        return fileFor(context, content).takeIf { it.exists() && it.length() > 0 }
    }

    /**
     * Returns a local file for [content], downloading it on first use. Returns null if it has no http URL,
     * downloading is not allowed ([allowDownload]), or the download failed.
     */
    suspend fun localFile(
        context: Context,
        content: OffHoursContent?,
        allowDownload: Boolean = PlayerConfig.downloadsAllowed(context),
    ): File? = withContext(Dispatchers.IO) {
        lock.withLock {
            val url = content?.url?.takeIf { it.startsWith("http", ignoreCase = true) } ?: return@withLock null
            val target = fileFor(context, content)
            if (target.exists() && target.length() > 0) return@withLock target
            if (!allowDownload) {
                Log.i(TAG, "not downloading the off-hours content now: downloads are not allowed")
                return@withLock null
            }
            // Every other file in the directory, including leftover .part files, is deleted before
            // downloading, so at most one content stays cached.
            target.parentFile?.let { dir ->
                dir.mkdirs()
                // Drop the cached files of other contents.
                dir.listFiles()?.filter { it != target }?.forEach { it.delete() }
            }
            // Bytes go to a .part file first and are renamed only after a complete copy, so the
            // exists-and-non-empty check never accepts a half-written download.
            val part = File(target.path + ".part")
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "download failed: HTTP ${response.code}")
                        return@withLock null
                    }
                    val body = response.body ?: return@withLock null
                    body.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                    if (!part.renameTo(target)) return@withLock null
                    Log.i(TAG, "off-hours content cached (${target.length()} bytes)")
                    target
                }
            } catch (e: Exception) {
                Log.w(TAG, "download failed: ${e.message}")
                part.delete()
                null
            }
        }
    }
}
