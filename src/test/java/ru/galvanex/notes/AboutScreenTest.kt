/*
 * Exercises the about screen end to end. Each test puts a release into the temporary folder that
 * UpdateServer answers from, drives the app through AndroidHost by tapping buttons by their
 * labels, and asserts on the texts that host.screen reports. publish copies the build's own
 * release JSON and APK, with at most one edit, so each refusal test changes a single thing in a
 * release that otherwise passes. Until publish runs, the folder is empty and the server answers
 * 404.
 */
package ru.galvanex.notes

import android.app.DownloadManager
import android.content.Intent
import android.widget.ImageView
import java.io.File
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    /**
     * Each test gets a fresh folder, and AndroidHost points the update server at it.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /** Publishes the build's release, its description edited, in the stand-in server's folder. */
    private fun publish(edit: JSONObject.() -> Unit = {}) {
        // The "release" system property names the build output that holds android-release.json and
        // downloads/app-0.1.4.apk.
        val built = File(System.getProperty("release"))
        val json = JSONObject(File(built, "android-release.json").readText()).apply(edit)
        // The APK is copied to the path of apk_url inside the folder, so the download URL resolves
        // to it, and overwrite is on so a test can publish more than once. When an edit changes
        // apk_url, the same 0.1.4 bytes are served under the new name.
        File(built, "downloads/app-0.1.4.apk").copyTo(File(folder.root, URI(json.getString("apk_url")).path), true)
        // The server reads this file on each request, so writing it is what publishes the release.
        File(folder.root, "android-release.json").writeText(json.toString())
    }

    /**
     * The whole screen is used as the assertion message, so a failure prints what was actually
     * shown.
     */
    private fun AndroidHost.shows(vararg texts: String) =
        assertTrue(screen().toString(), screen().containsAll(texts.toList()))

    /**
     * AndroidHost.settle completes the download and answers the settings and installer screens. By
     * the time this returns, the install flow has already run.
     */
    private fun updated(allowInstall: Boolean = true) = AndroidHost(folder.root, allowInstall).apply {
        launch()
        tap("Проверить обновления")
        tap("Скачать обновление")
    }

    @Test
    fun opensTheScreenAndGoesBack() {
        val host = AndroidHost(folder.root).apply { launch() }
        host.shows(
            "[← Назад]", "Galvanex Notes", "О приложении", "Android 0.1.1",
            "Проверь, доступна ли новая версия.", "[Проверить обновления]"
        )
        // The screen must hold exactly one ImageView, and that view must have a drawable.
        assertNotNull(host.views().filterIsInstance<ImageView>().single().drawable)
        host.tap("← Назад")
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun aStoredReleaseShowsItsButtonWithoutACheck() {
        publish()
        val host = AndroidHost(folder.root)
        // check() stores the release before launch. Deleting the JSON afterwards shows that the
        // screen displays the stored description without asking the server.
        AppUpdates(host.app).check()
        File(folder.root, "android-release.json").delete()
        host.launch()
        host.shows("Заметки синхронизируются быстрее.", "[Скачать обновление]")
    }

    @Test
    fun checkShowsANewerRelease() {
        publish()
        AndroidHost(folder.root).apply { launch(); tap("Проверить обновления") }
            .shows("Доступно обновление 0.1.4", "Заметки синхронизируются быстрее.", "[Скачать обновление]")
    }

    @Test
    fun checkShowsWhatItRefuses() {
        val host = AndroidHost(folder.root).apply { launch() }
        // Each call taps the check button again and returns the screen after it settles, so every
        // assertion sees the latest publish.
        fun check(): List<String> = host.apply { tap("Проверить обновления") }.screen()
        assertTrue(check().contains("Сервер обновлений недоступен. Попробуй позже."))
        publish()
        // Trailing spaces keep the JSON valid but make the file 16 384 characters longer, and the
        // check refuses it.
        File(folder.root, "android-release.json").appendText(" ".repeat(16_384))
        assertTrue(check().contains("Некорректное описание обновления."))
        publish { put("package_id", "ru.galvanex.other") }
        assertTrue(check().none { it.startsWith("Доступно обновление") || it == "[Скачать обновление]" })
        // A release for another package is neither offered nor kept, since latest() returns null.
        assertNull(AppUpdates(host.app).latest())
        // A release at code 2 is not newer than the installed app, while the default code 3 is.
        publish { put("version_code", 2) }
        assertTrue(check().let { "Установлена актуальная версия 0.1.1." in it && "[Скачать обновление]" !in it })
        publish { put("min_sdk", 36) }
        check()
        // The release is described, but its download button stays disabled.
        host.shows("Эта версия требует Android API 36 или новее.", "[Скачать обновление] (disabled)")
        // Raising the installed version code to 4 makes the unchanged code-3 release older, so it
        // counts as current.
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).longVersionCode = 4
        publish()
        assertTrue(check().let { "Установлена актуальная версия 0.1.1." in it && "[Скачать обновление]" !in it })
    }

    @Test
    fun downloadShowsItsStates() {
        publish()
        // Downloads stay pending here, so the test sets the request's status by hand and lets the
        // poll tick.
        val host = AndroidHost(folder.root).apply { completeDownloads = false }
        host.launch()
        host.tap("Проверить обновления")
        host.tap("Скачать обновление")
        val request = host.request()
        assertEquals("https://app.vendor.example/downloads/app-0.1.4.apk", request.uri.toString())
        // The file name comes from version code 3, not from the version name.
        assertTrue(request.destination.path!!.endsWith("/Download/updates/notes-3.apk"))
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 4000
        request.bytesSoFar = 1000
        host.tick()
        // 1000 of 4000 bytes is shown as 25%.
        host.shows("Загрузка… 25%", "[Скачать обновление] (disabled)")
        val updates = AppUpdates(host.app)
        updates.download(updates.latest()!!)
        // A second download call for the same release while one is pending enqueues nothing new,
        // so the last request keeps its id.
        assertEquals(request.id, host.request().id)
        request.status = DownloadManager.STATUS_PAUSED
        host.tick()
        host.shows("Загрузка приостановлена Android. Ожидаем сеть.")
        request.status = DownloadManager.STATUS_FAILED
        host.tick()
        host.shows("Загрузка не удалась. Можно повторить.", "[Повторить загрузку]")
        host.tap("Повторить загрузку")
        // Retrying after a failure enqueues a new request with a new id.
        assertNotEquals(request.id, host.request().id)
    }

    @Test
    fun installHandsTheVerifiedApkToTheInstaller() {
        publish()
        val host = updated()
        // There is exactly one install intent, paired with the byte count read through its URI.
        val (intent, size) = host.installs.single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is handed over as a content URI under the app's updates authority.
        assertEquals("content://ru.galvanex.notes.updates/updates/notes-3.apk", intent.data.toString())
        // What the installer can read through the URI has exactly the size the server served.
        assertEquals(File(folder.root, "downloads/app-0.1.4.apk").length(), size.toLong())
        host.shows("Установка передана Android. При отмене можно попробовать снова.", "[Установить обновление]")
    }

    @Test
    fun installWaitsForPermission() {
        publish()
        // The settings screen is answered with a refusal, so nothing reaches the installer.
        val host = updated(allowInstall = false)
        assertTrue(host.installs.isEmpty())
        host.shows("Установка не разрешена. APK сохранён; можно повторить позже.")
    }

    /**
     * Publishes one bad release, checks and downloads it, and then asserts four things: the
     * refusal message shows, the download button is offered again, nothing counts as downloaded,
     * and the installer got nothing. A signer, when given, replaces the installed app's
     * certificate before launch.
     */
    private fun refusedAtVerify(message: String, signer: ByteArray? = null, edit: JSONObject.() -> Unit = {}) {
        publish(edit)
        val host = AndroidHost(folder.root)
        signer?.let { host.signInstalledApp(listOf(it)) }
        host.launch()
        host.tap("Проверить обновления")
        host.tap("Скачать обновление")
        host.shows(message, "[Скачать обновление]")
        assertNull(AppUpdates(host.app).downloaded())
        assertTrue(host.installs.isEmpty())
    }

    @Test
    fun verifyRefusesAndDiscardsTheDownload() {
        // size_bytes is set one above the real file.
        refusedAtVerify("Размер APK не совпал. Загрузи обновление заново.") { put("size_bytes", getLong("size_bytes") + 1) }
        // Sixty-four zeros is a well-formed digest that does not match the served APK.
        refusedAtVerify("Проверка APK не пройдена. Загрузи обновление заново.") { put("sha256", "0".repeat(64)) }
        // The 0.1.4 APK is served under the 0.1.5 name, so the file's own version disagrees with
        // the description.
        refusedAtVerify("APK не соответствует версии Notes.") {
            put("version_code", 4).put("version_name", "0.1.5")
            put("apk_url", "https://app.vendor.example/downloads/app-0.1.5.apk")
        }
        // A three-byte certificate on the installed app makes the APK's signer differ from it.
        refusedAtVerify("Подпись APK не совпадает с установленным приложением.", byteArrayOf(1, 2, 3))
    }

    @Test
    fun downloadExtraStartsTheUpdateAtOnce() {
        publish()
        val host = AndroidHost(folder.root)
        AppUpdates(host.app).check()
        host.launch(download = true)
        // With a stored release, launching with the download extra reaches the installer without
        // any tap.
        assertEquals(1, host.installs.size)
    }
}
