// Plays Android's part around the app under Robolectric, for the start and the tests alike: the
// launcher, DownloadManager, the package manager, the "unknown sources" settings screen and the
// package installer. It does their part and no more; the app's own code runs as it is.
package ru.galvanex.notes

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import java.util.jar.JarFile
import javax.net.ssl.HttpsURLConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

class AndroidHost(release: File, private val allowInstall: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()!!
    private val packages = shadowOf(app.packageManager)
    private lateinit var controller: ActivityController<out Activity>
    val activity: Activity get() = controller.get()

    /** Whether enqueued downloads are carried out; off, they stay as the app enqueued them. */
    var completeDownloads = true
    private val played = mutableSetOf<Long>()

    /** What the package installer was handed, with the size of what its URI opened. */
    val installs = mutableListOf<Pair<Intent, Int>>()

    init {
        UpdateServer.serve(release)
        // A new process starts with FileProvider's path cache empty; Robolectric keeps it across tests.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The installed app carries the certificate of the build's signing keystore.
        val keystore = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("signing.password").toCharArray()
        File(System.getProperty("signing.keystore")).inputStream().use { keystore.load(it, password) }
        signInstalledApp(listOf(keystore.getCertificate("notes").encoded))
        // A newly installed app may not install packages until the user allows it in the settings.
        packages.setCanRequestPackageInstalls(false)
    }

    fun signInstalledApp(certificates: List<ByteArray>) {
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signing(certificates)
    }

    /** Starts the app as the launcher does. */
    fun launch(download: Boolean = false) {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("download", download)
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controller = Robolectric.buildActivity(type, intent).setup()
        settle()
    }

    fun tap(text: String) {
        val button = views().filterIsInstance<Button>().first { it.text == text }
        check(button.isEnabled) { "«$text» is disabled" }
        button.performClick()
        settle()
    }

    /** Lets the screen's worker finish, plays the parts of Android that it called, and lets the poll tick. */
    fun settle() {
        repeat(3) {
            finishWork()
            playDownloads()
            answerActivities()
            tick()
        }
        finishWork()
    }

    fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    /** The request the app enqueued last, as DownloadManager holds it. */
    fun request(): ShadowDownloadManager.ShadowRequest =
        shadowOf(requests().entries.maxBy { it.key }.value)

    /** Every visible text of the screen; buttons in brackets, with "(disabled)" when they can't be tapped. */
    fun screen(): List<String> = views().filter { it is TextView && it.isShown }.map {
        it as TextView
        if (it is Button) "[${it.text}]" + if (it.isEnabled) "" else " (disabled)" else it.text.toString()
    }.filter { it.isNotEmpty() }

    fun views(): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
        return walk(activity.window.decorView)
    }

    private fun finishWork() {
        // The screen disables its check button while its worker runs a job.
        val check = views().filterIsInstance<Button>().first { it.text == "Проверить обновления" }
        val deadline = System.currentTimeMillis() + 30_000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!check.isEnabled && !activity.isDestroyed && System.currentTimeMillis() < deadline)
    }

    private fun requests() = ReflectionHelpers.getStaticField<Map<Long, DownloadManager.Request>>(
        ShadowDownloadManager::class.java, "requestMap"
    )

    // DownloadManager: fetches each new request's URI into its destination, then reports it done.
    private fun playDownloads() {
        if (!completeDownloads) return
        for ((id, request) in requests().toMap()) {
            if (!played.add(id)) continue
            val shadow = shadowOf(request)
            val target = File(shadow.destination.path!!).canonicalFile
            val connection = URL(shadow.uri.toString()).openConnection() as HttpsURLConnection
            if (connection.responseCode != 200) {
                shadow.status = DownloadManager.STATUS_FAILED
                println("DownloadManager: ${shadow.uri} answered ${connection.responseCode}")
                continue
            }
            target.parentFile.mkdirs()
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            shadow.totalSize = target.length()
            shadow.bytesSoFar = target.length()
            shadow.status = DownloadManager.STATUS_SUCCESSFUL
            println("DownloadManager: ${shadow.uri} -> $target, ${target.length()} bytes")
            packages.setPackageArchiveInfo(target.path, archiveInfo(target))
        }
    }

    // The package manager's view of a downloaded APK: package and version from its manifest, and
    // the signers of its JAR signature (Robolectric can't read APK signatures on this JDK).
    private fun archiveInfo(apk: File): PackageInfo? {
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return null
        val signers = JarFile(apk, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.certificates?.map { it.encoded.toList() }?.toSet().orEmpty()
            }.reduceOrNull { all, next -> all intersect next }.orEmpty()
        }
        info.signingInfo = signing(signers.map { it.toByteArray() })
        return info
    }

    private fun signing(certificates: List<ByteArray>) = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map(::Signature).toTypedArray())
    }

    // The settings screen and the installer: each comes to the front, so the screen pauses.
    private fun answerActivities() {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return
            controller.pause()
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                packages.setCanRequestPackageInstalls(allowInstall)
                println("Settings: ${intent.data}, install ${if (allowInstall) "allowed" else "refused"}")
                controller.resume()
                finishWork()
            } else {
                val size = app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes().size }
                installs += intent to size
                println("Installer: ${intent.action} ${intent.type} ${intent.data}, $size bytes")
            }
        }
    }
}
