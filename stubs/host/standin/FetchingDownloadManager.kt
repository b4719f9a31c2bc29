/*
 * Stand-in for the device's download service. Robolectric's own DownloadManager shadow records
 * requests and downloads nothing; this one also fetches each request's URL to its destination on a
 * background thread, keeps the row's status and byte counts up to date as a device would, and sends
 * ACTION_DOWNLOAD_COMPLETE when the transfer ends. Registered by the launcher and the tests.
 */
package standin

import android.app.DownloadManager
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@Implements(DownloadManager::class)
class FetchingDownloadManager : ShadowDownloadManager() {

    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val row = Shadow.extract<ShadowRequest>(request)
        row.setStatus(DownloadManager.STATUS_PENDING)
        Thread({ fetch(id, row) }, "download-$id").start()
        return id
    }

    private fun fetch(id: Long, row: ShadowRequest) {
        val ok = try {
            val target = File(requireNotNull(row.destination.path))
            target.parentFile?.mkdirs()
            val conn = URL(row.uri.toString()).openConnection() as HttpURLConnection
            try {
                if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode}")
                row.setTotalSize(conn.contentLengthLong)
                row.setStatus(DownloadManager.STATUS_RUNNING)
                conn.inputStream.use { input ->
                    target.outputStream().use { out ->
                        val buf = ByteArray(16 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            row.setBytesSoFar(done)
                        }
                        if (row.totalSize <= 0) row.setTotalSize(done)
                    }
                }
            } finally {
                conn.disconnect()
            }
            true
        } catch (e: Exception) {
            System.err.println("download $id failed: $e")
            false
        }
        row.setStatus(if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        )
    }
}
