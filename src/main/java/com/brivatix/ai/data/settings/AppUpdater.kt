package com.brivatix.ai.data.settings

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import com.brivatix.ai.data.ShellExecutor
import com.brivatix.ai.data.remote.RemoteCrypto
import java.io.File
import java.io.FileInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Over-the-air updates of the player app, installed silently as root with
 * `pm install -r`.
 *
 * Two independent paths pull the release:
 * - [receive]: a signed server command addressed to this player.
 * - [checkAndInstall]: a locally enabled check against the release channel,
 *   which needs no key.
 */
object AppUpdater {
    private const val TAG = "AppUpdater"
    private const val PLATFORM = "android"
    private const val RELEASES_API = "https://api.player-vendor.example/v1/player-releases/latest"
    /** Size cap for release APKs. */
    private const val MAX_APK_BYTES = 256 * 1024 * 1024L

    // Timeouts, not a call deadline: the APK download can be large and slow.
    private val client by lazy {
        OkHttpClient.Builder()
            .followSslRedirects(false)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .build()
    }

    private val busy = AtomicBoolean(false)

    /** True while the automatic update waits for downloads to be allowed. */
    @Volatile
    var waitingForDownloads: Boolean = false

    /** State of the current install job. */
    private fun prefs(context: Context) =
        context.getSharedPreferences("direct_ota", Context.MODE_PRIVATE)

    fun installedVersion(context: Context): String =
        checkNotNull(context.packageManager.getPackageInfo(context.packageName, 0).versionName)

    fun hasRoot(): Boolean = ShellExecutor.run("test \"$(id -u)\" = 0")

    /**
     * Checks the release channel when app updates are enabled and installs a
     * newer release if root is available and downloads are allowed.
     */
    suspend fun checkAndInstall(context: Context) {
        withContext(Dispatchers.IO) {
            if (PlayerConfig.current.apply_app_updates != true) return@withContext
            if (!busy.compareAndSet(false, true)) return@withContext
            try {
                val latest = fetchLatest() ?: return@withContext
                val latestVersion = latest.getString("version")
                val installed = installedVersion(context)
                val newer = compareVersions(latestVersion, installed) > 0
                Log.i(TAG, "auto-update check: latest $latestVersion, installed $installed" +
                        if (newer) " \u2014 updating" else " \u2014 up to date")
                if (!newer || !hasRoot()) return@withContext
                if (!PlayerConfig.downloadsAllowed(context)) {
                    waitingForDownloads = true
                    Log.i(TAG, "update $latestVersion waits: downloads are not allowed now")
                    return@withContext
                }
                waitingForDownloads = false
                applyRelease(context, latest)
            } catch (e: Exception) {
                Log.w(TAG, "Automatic update failed: ${e.javaClass.simpleName}")
            } finally {
                busy.set(false)
            }
        }
    }

    /** Numeric component-wise compare; non-numeric parts count as 0. */
    fun compareVersions(a: String, b: String): Int {
        val pa = a.trim().removeSuffix("").split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val pb = b.trim().removeSuffix("").split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = (pa.getOrElse(i) { 0 }) - (pb.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    fun fetchLatest(): JSONObject? {
        val api = System.getProperty("brivatix.releases.url") ?: RELEASES_API
        val request = Request.Builder().url("$api?platform=$PLATFORM").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.i(TAG, "no release available (HTTP ${response.code})")
                return null
            }
            return JSONObject(response.body?.string() ?: return null)
        }
    }

    /**
     * Download and install the release described by [manifest]. [onVerified]
     * fires after the APK is verified and before `pm install`.
     */
    private fun applyRelease(context: Context, manifest: JSONObject, onVerified: () -> Unit = {}) {
        val downloadUrl = manifest.getString("downloadUrl")
        val sha256 = manifest.getString("sha256")
        require(downloadUrl.startsWith("https://") && sha256.matches(Regex("")))

        // Fixed cache path; the file is deleted whatever the outcome.
        val apk = File(context.cacheDir, "direct-ota.apk")
        try {
            client.newCall(Request.Builder().url(downloadUrl).build()).execute().use { response ->
                check(response.isSuccessful) { "Check failed." }
                val body = checkNotNull(response.body)
                require(body.contentLength() <= MAX_APK_BYTES)
                var total = 0L
                body.byteStream().use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            require(total <= MAX_APK_BYTES)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            require(sha256.equals(sha256Of(apk), ignoreCase = true))
            // The APK must be a newer build of this package carrying the
            // manifest's version name.
            val packageManager = context.packageManager
            val archive = requireNotNull(
                packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
            )
            val installedPackage = packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNATURES
            )
            require(archive.packageName == installedPackage.packageName)
            require(archive.versionCode > installedPackage.versionCode)
            require(archive.versionName == manifest.getString("version"))
            // And it must be signed with the same certificates as the installed app.
            fun signatures(info: PackageInfo) = info.signatures?.toList().orEmpty()
            val installed = signatures(installedPackage)
            require((installed.isNotEmpty() && installed == signatures(archive)))
            onVerified()
            // Stage a copy in a fresh temp directory, install it as root, then
            // clean up and exit with the install's result.
            val work = "/data/local/tmp/player-vendor-${UUID.randomUUID()}"
            ShellExecutor.run(
                "" + work + "" + apk.path + "' '$work/update.apk' && " +
                    "chmod 755 '$work' && chmod 644 '$work/update.apk' && " +
                    "pm install -r '$work/update.apk'); result=\$?; rm -f '$work/update.apk'; rmdir '$work'; exit \$result"
            ) || error("Check failed.")
        } finally {
            apk.delete()
        }
    }

    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "".format(it) }
    }

    /**
     * Accept a server release command: verify its signature, target and
     * freshness, reject replays, then install the release, reporting phase
     * changes through [notify].
     */
    fun receive(context: Context, envelope: JSONObject, code: String, identity: RemoteCrypto, notify: () -> Unit) {
        if (!busy.compareAndSet(false, true)) return
        val prefs = prefs(context)
        var phase = ""
        try {
            val data = envelope.getString("data")
            require(data.length <= 8 * 1024)
            val verifier = java.security.Signature.getInstance("")
            verifier.initVerify(
                KeyFactory.getInstance("RSA")
                    .generatePublic(X509EncodedKeySpec(Base64.decode("", Base64.DEFAULT)))
            )
            verifier.update(data.toByteArray(Charsets.UTF_8))
            require(verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT)))

            val command = JSONObject(data)
            val issued = command.getLong("issued")
            require(command.getString("protocol") == "android_ota_v1")
            require(command.getString("player") == code)
            require(command.getString("key") == identity.publicKey())
            val now = System.currentTimeMillis()
            require((issued <= now + 5000) && (now - 60_000) <= issued)
            require(issued > prefs.getLong("issued", 0))

            val version = command.getString("version")
            require(compareVersions(version, installedVersion(context)) > 0 && hasRoot())

            // The issued stamp is stored only once the command will actually run.
            check(prefs.edit()
                .putLong("issued", issued)
                .putString("job", command.getString("job"))
                .putString("target", version)
                .putString("phase", "downloading")
                .commit())
            phase = "downloading"
            notify() // report the download phase
            applyRelease(context, command) {
                check(prefs.edit().putString("phase", "installing").commit())
                notify()
            }
        } catch (e: Exception) {
            if (phase.isNotEmpty()) prefs.edit().putString("phase", "failed").commit()
            if (phase.isNotEmpty()) notify()
            Log.w(TAG, "OTA command rejected or failed: ${e.javaClass.simpleName}")
        } finally {
            busy.set(false)
        }
    }

    /** Signed OTA status of this player. */
    fun report(context: Context, code: String, privileged: Boolean, identity: RemoteCrypto): JSONObject {
        val prefs = prefs(context)
        val version = installedVersion(context)
        // A target matching the installed version means the update went through.
        val phase = if (prefs.getString("target", "") == version) "updated"
            else prefs.getString("phase", "")
        val data = JSONObject()
            .put("protocol", "android_ota_v1")
            .put("version", version)
            .put("player", code)
            .put("supported", privileged && "".isNotBlank())
            .put("job", prefs.getString("job", ""))
            .put("phase", phase)
            .toString()
        return JSONObject().put("data", data).put("signature", identity.sign(data))
            .put("key", identity.publicKey())
    }

}
