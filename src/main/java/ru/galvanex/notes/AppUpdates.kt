/*
 * Fetches a release description over HTTPS, caches it, decides whether to prompt for it, and hands
 * the APK download to the system DownloadManager. All state lives in one private SharedPreferences
 * file: the cached latest release, a one-release snooze window, and the current download id paired
 * with its release. Because of that, status, downloaded and discardDownload only reflect what
 * download last committed. The intended order is check, shouldPrompt, download, polling status,
 * then verify. verify returns the file only after its size, SHA-256, package name, version and
 * signing certificates all match the release and the installed app.
 */
package ru.galvanex.notes

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.format.DateUtils
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

class AppUpdates(context: Context) {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("updates_v1", Context.MODE_PRIVATE)
    private val manager = context.getSystemService(DownloadManager::class.java)

    /**
     * Any exception from parsing the stored value yields null, so a missing or corrupt entry reads
     * as no release.
     */
    fun latest(): AppRelease? = try {
        AppRelease.parse(prefs.getString("latest", "")!!)
    } catch (e: Exception) {
        null
    }

    fun downloaded(): AppRelease? = try {
        AppRelease.parse(prefs.getString("download_release", "")!!)
    } catch (e: Exception) {
        null
    }

    /**
     * A release counts as newer only when its code is strictly greater than the installed long
     * version code, so the running build itself never qualifies.
     */
    fun newer(release: AppRelease): Boolean =
        release.code > PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /**
     * Only one release code is snoozed at a time; snoozing another release overwrites the previous
     * code and deadline.
     */
    fun snooze(release: AppRelease) {
        prefs.edit()
            .putInt("snooze_code", release.code)
            .putLong("snooze_until", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS)
            .apply()
    }

    /**
     * Example: with code 42 snoozed until time T, a release with code 43 prompts at once, while
     * code 42 prompts only once the clock reaches T. With nothing saved the deadline defaults to
     * 0, so the time test passes.
     */
    fun shouldPrompt(release: AppRelease): Boolean =
        newer(release) && (
            prefs.getInt("snooze_code", 0) != release.code ||
                System.currentTimeMillis() >= prefs.getLong("snooze_until", 0)
        )

    fun check(): AppRelease {
        val connection = URL("https://updates.example/android-release.json").openConnection() as HttpsURLConnection
        connection.apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            // With redirects off, a 3xx answer is not followed and fails the HTTP_OK requirement
            // below.
            instanceFollowRedirects = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            require(connection.responseCode == HttpsURLConnection.HTTP_OK) { "Сервер обновлений недоступен. Попробуй позже." }
            val body = connection.inputStream.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(2048)
                    // Each read is capped so the total stops at 16,385 bytes at most, one past the
                    // limit, which lets the size check after the loop reject an oversized body
                    // without reading all of it. Example: at 16,000 bytes the next read asks for
                    // min(2048, 385) = 385.
                    while (output.size() <= 16_384) {
                        val count = input.read(buffer, 0, minOf(buffer.size, 16_385 - output.size()))
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }.toByteArray()
            }
            require(body.size <= 16_384) { "Некорректное описание обновления." }
            val release = AppRelease.parse(body.toString(Charsets.UTF_8))
            // commit is synchronous, so a failed write throws here instead of returning a release
            // that latest() would not see.
            check(prefs.edit().putString("latest", release.json()).commit())
            return release
        } finally {
            connection.disconnect()
        }
    }

    fun file(release: AppRelease): File {
        val root = requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
            .resolve("updates").canonicalFile
        // Canonicalising both paths and requiring the updates directory as parent keeps the file
        // inside it. The name must also match the destination given to DownloadManager in
        // download.
        val output = root.resolve("notes-${release.code}.apk").canonicalFile
        require(output.parentFile == root)
        return output
    }

    fun download(release: AppRelease) {
        require(newer(release) && release.minSdk <= Build.VERSION.SDK_INT)
        val current = prefs.getLong("download_id", -1)
        // An existing download of the same release that is pending, running, paused or finished is
        // kept. Any other stored download is removed, and the target file is deleted so the new
        // download starts from an empty path.
        if (current != -1L && downloaded() == release && status().first in listOf(
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PAUSED,
                DownloadManager.STATUS_SUCCESSFUL
            )
        ) return
        if (current != -1L) manager.remove(current)
        val output = file(release)
        output.parentFile!!.mkdirs()
        check(!output.exists() || output.delete())
        val request = DownloadManager.Request(Uri.parse(release.url))
            .setTitle("Example App ${release.name}")
            .setDescription("Обновление приложения")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                "updates/${output.name}"
            )
        val id = manager.enqueue(request)
        // If the id cannot be saved, the just-enqueued download is cancelled so no untracked
        // transfer remains.
        if (!prefs.edit()
                .putLong("download_id", id)
                .putString("download_release", release.json())
                .commit()
        ) {
            manager.remove(id)
            throw IllegalStateException("Не удалось сохранить загрузку.")
        }
    }

    fun status(): Pair<Int, Int> {
        val id = prefs.getLong("download_id", -1)
        // (0, 0) means no tracked download: either no id is stored or its row is gone. 0 is not
        // one of DownloadManager's status values.
        if (id == -1L) return 0 to 0
        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (!cursor.moveToFirst()) return 0 to 0
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val copied = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            // Example: 3,000,000 of 12,000,000 bytes gives 25. An unknown total of -1 gives 0.
            val progress = if (total > 0) (copied * 100 / total).coerceIn(0, 100).toInt() else 0
            return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) to progress
        }
    }

    fun verify(release: AppRelease): File {
        require(newer(release) && release.minSdk <= Build.VERSION.SDK_INT)
        val output = file(release)
        require(output.isFile && output.length() == release.size) {
            "Размер APK не совпал. Загрузи обновление заново."
        }
        val digest = MessageDigest.getInstance("SHA-256")
        output.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        require(
            digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } == release.hash
        ) { "Проверка APK не пройдена. Загрузи обновление заново." }

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val apk = requireNotNull(context.packageManager.getPackageArchiveInfo(output.path, flags)) {
            "Некорректный APK."
        }
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val apkCode = PackageInfoCompat.getLongVersionCode(apk)
        require(
            apk.packageName == context.packageName &&
                apkCode == release.code.toLong() &&
                apk.versionName == release.name
        ) { "APK не соответствует версии Notes." }
        // The downloaded APK must be signed by the same certificates as the installed app
        fun signers(info: PackageInfo): Set<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }?.map { it.toCharsString() }?.toSet().orEmpty()
        val installedSigners = signers(installed)
        // An empty installed set fails outright, so two empty certificate sets never count as a
        // match.
        require(installedSigners.isNotEmpty() && signers(apk) == installedSigners) {
            "Подпись APK не совпадает с установленным приложением."
        }
        return output
    }

    fun discardDownload() {
        val id = prefs.getLong("download_id", -1)
        if (id != -1L) manager.remove(id)
        // apply writes asynchronously, so a status call made immediately after this may still see
        // the old id.
        prefs.edit().remove("download_id").remove("download_release").apply()
    }
}
