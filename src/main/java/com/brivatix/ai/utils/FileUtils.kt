/*
 * Maps a download URL to a local file name and to a path in the app's external Downloads
 * directory, and reports whether that file is still absent. getFileNameFromUrl picks a name from
 * the URL path, and sanitizeFileName then shortens any name over 150 characters. getFilePath and
 * hasDownloadable both build on that name, so they resolve a URL to the same file unless a
 * time-based fallback name is used.
 */
package com.brivatix.ai.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.security.MessageDigest

object FileUtils {
    private const val TAG = "FileUtils"
    
    // Maximum filename length for filesystem compatibility
    private const val MAX_FILENAME_LENGTH = 150

    /**
     * Safely truncate a filename to fit within filesystem limits.
     * If the filename is too long, uses SHA-256 hash of the original URL to ensure uniqueness.
     */
    private fun sanitizeFileName(originalUrl: String, fileName: String): String {
        // A name of exactly 150 characters is kept as it is.
        if (fileName.length <= MAX_FILENAME_LENGTH) {
            return fileName
        }

        // Extract extension from original filename
        val extension = if (fileName.contains('.')) {
            // Only the text after the last dot is kept, so "a.tar.gz" yields "gz". A name ending
            // in a dot yields an empty extension and therefore a bare hash.
            fileName.substringAfterLast('.')
        } else {
            ""
        }

        // Use SHA-256 hash of the URL for unique, short filename
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(originalUrl.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(32) // First 32 chars of hash is sufficient for uniqueness

        // The hash is 32 hex characters, so a 4-character extension such as "html" gives a
        // 37-character name.
        return if (extension.isNotEmpty()) {
            "$hash.$extension"
        } else {
            hash
        }
    }

    /**
     * For URLs containing a "web-app-instance-offline" segment, the segment after it is
     * either "download" (the last path segment is used) or an id (used as "<id>.html").
     * Other URLs use their last path segment as the filename.
     */
    fun getFileNameFromUrl(url: String): String {
        val uri = Uri.parse(url)
        val pathSegments = uri.pathSegments

        if(url.contains("/web-app-instance-offline/")){
            // This is -1 when the text matched only in the query or fragment and not in a path
            // segment, which sends the URL to the fallback below.
            val startSegmentIndex = pathSegments.indexOf("web-app-instance-offline")
            if (startSegmentIndex >= 0 && startSegmentIndex + 1 < pathSegments.size) {
                val nextSegment = pathSegments[startSegmentIndex + 1]
                // For example, ".../web-app-instance-offline/42/x" gives "42.html", and
                // ".../web-app-instance-offline/download/page.zip" gives "page.zip".
                return if(nextSegment == "download") {
                    // A name built from the current time differs on every call.
                    val rawFileName = uri.lastPathSegment ?: "web_app_${System.currentTimeMillis()}.html"
                    sanitizeFileName(url, rawFileName)
                } else {
                    val rawFileName = "${nextSegment}.html"
                    sanitizeFileName(url, rawFileName)
                }
            }

            // fallback in case invalid url
            val rawFileName = uri.lastPathSegment ?: "web_app_${System.currentTimeMillis()}.html"
            return sanitizeFileName(url, rawFileName)
        } else {
            // Unlike the web-app fallback, this time-based name has no extension.
            val rawFileName = uri.lastPathSegment ?: "downloaded_file_${System.currentTimeMillis()}"
            return sanitizeFileName(url, rawFileName)
        }
    }

    /**
     * Returns the absolute path of the URL's file in the app-specific Downloads directory, using
     * the same naming as hasDownloadable.
     */
    fun getFilePath(url: String, context: Context):String {
        val file = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            getFileNameFromUrl(url)
        )
        return file.absolutePath
    }

    /**
     * Returns true only when the target file does not exist yet. Any exception while resolving it
     * yields false, so a failure reads as "nothing to download".
     */
    fun hasDownloadable(context: Context, url: String): Boolean {
        return try {
            val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val file = File(directory, getFileNameFromUrl(url))
            // not existing yet means it can be downloaded
            !file.exists()
        } catch (e: Exception) {
            false
        }
    }
}
