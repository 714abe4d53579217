/*
 * Builds an About screen in code whose update card checks for a newer release, downloads its APK
 * through the platform DownloadManager, verifies it and hands it to the system installer. Flags
 * held on the UI thread coordinate the flow: wanted is the release on offer, busy marks a running
 * background job, installWhenReady and awaitingPermission carry an install across the download and
 * a trip to system settings. work() runs one job at a time on a single-thread executor and
 * disables the buttons until it ends. A 700 ms poll, live only between onResume and onPause,
 * re-renders download progress and starts installation once the wanted release has downloaded.
 */
package ru.galvanex.notes

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import java.util.concurrent.Executors

class AboutActivity : Activity() {
    private lateinit var updates: AppUpdates
    /**
     * A single thread, so background jobs run in submission order and never overlap; it is shut
     * down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler that drives the poll, so every rendering pass runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only between onResume and onPause; the poll stops re-posting itself once this is false.
     */
    private var active = false
    /**
     * True while a work() job runs; it blocks performUpdate from starting a second job and keeps
     * the poll from overwriting the job's indeterminate progress.
     */
    private var busy = false
    /**
     * Set just before opening the unknown-sources settings, so onResume knows to re-check the
     * install permission on return.
     */
    private var awaitingPermission = false
    /**
     * Set when a download is requested, so the poll can start installation once that download
     * succeeds.
     */
    private var installWhenReady = false
    /**
     * Release offered to the user; non-null only when updates.newer accepted it, and null hides
     * the action button.
     */
    private var wanted: AppRelease? = null
    private lateinit var status: TextView
    private lateinit var notes: TextView
    private lateinit var progress: ProgressBar
    private lateinit var checkButton: Button
    private lateinit var action: Button

    // Refreshes the download state while the screen is visible and starts the install once the APK is ready.
    private val poll = object : Runnable {
        override fun run() {
            if (!active) return
            if (!busy) {
                renderDownload()

                // The stored download must be the wanted release, so a finished download of some
                // other release never triggers an install.
                if (installWhenReady && updates.downloaded() == wanted &&
                    updates.status().first == DownloadManager.STATUS_SUCCESSFUL
                ) {
                    // Cleared before the call so the poll starts the install only once;
                    // performUpdate then takes its verify-and-install branch because the status is
                    // already successful.
                    installWhenReady = false
                    performUpdate()
                }
            }

            // Re-posts even while busy, so rendering resumes on its own once the job ends.
            handler.postDelayed(this, 700)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = AppUpdates(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = NativeTheme.grid(this@AboutActivity)
        }

        setContentView(root)

        // From API 30 the content draws under the system bars and display cutout, so the root pads
        // itself by those insets; older versions keep the default fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )

                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }

        val scroll = ScrollView(this).apply { isFillViewport = true }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            NativeTheme.dp(context, 16).let { setPadding(it, it, it, it) }
        }

        root.addView(scroll)
        scroll.addView(body)

        body.addView(NativeTheme.button(this, "← Назад").apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = NativeTheme.dp(context, 18) }
            setOnClickListener { finish() }
        })

        body.addView(NativeTheme.card(this).apply {
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_notes)
                contentDescription = "Galvanex Notes"
            }, LinearLayout.LayoutParams(NativeTheme.dp(context, 48), NativeTheme.dp(context, 48)))

            label("Galvanex Notes", 14f).apply {
                setTextColor(0xFFFFB33C.toInt())
                letterSpacing = .1f
                typeface = Typeface.DEFAULT_BOLD
            }

            label("О приложении", 28f).typeface = Typeface.DEFAULT_BOLD
            label("Android 0.1.1", 18f)
            label(
                "Сайт обновляется автоматически. APK — когда появляются новые возможности Android.",
                14f, true
            )
        })

        body.addView(NativeTheme.card(this).apply {
            label("Обновления", 20f).typeface = Typeface.DEFAULT_BOLD
            status = label("Проверь, доступна ли новая версия.", 15f, true).apply {
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            notes = label("", 14f, true)

            progress = ProgressBar(
                this@AboutActivity, null, android.R.attr.progressBarStyleHorizontal
            ).apply {
                max = 100
                progressTintList = ColorStateList.valueOf(0xFFFFB33C.toInt())
                indeterminateTintList = ColorStateList.valueOf(0xFFFFB33C.toInt())
                visibility = View.GONE
            }

            addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, NativeTheme.dp(context, 8)).apply {
                topMargin = NativeTheme.dp(context, 12)
            })

            checkButton = NativeTheme.button(context, "Проверить обновления", true).apply {
                setOnClickListener { checkUpdate() }
            }
            addView(checkButton)

            action = NativeTheme.button(context, "Обновить", true).apply {
                setOnClickListener { performUpdate() }
            }

            addView(action)
        })

        body.label(
            "Установку подтверждает Android. Если отменишь её, загруженный APK останется в этом разделе.",
            13f, true
        )

        // Restores the offer from the cached release without a network call; a cached release that
        // is not newer leaves nothing offered.
        val cachedRelease = updates.latest()
        wanted = if (cachedRelease != null && updates.newer(cachedRelease)) {
            cachedRelease
        } else {
            null
        }

        // A launch intent with download=true starts the update flow at once; with no newer cached
        // release, performUpdate returns immediately because wanted is null.
        if (intent.getBooleanExtra("download", false)) {
            performUpdate()
        }
    }

    /**
     * Creates a styled TextView, appends it to the receiving layout and returns it, so callers can
     * restyle it or keep it; muted picks the dimmer colour.
     */
    private fun LinearLayout.label(
        text: String,
        size: Float = 16f,
        muted: Boolean = false
    ) =
        TextView(this@AboutActivity).apply {
            this.text = text
            textSize = size
            setTextColor(if (muted) 0xFFA0AAB6.toInt() else 0xFFF3F5F7.toInt())
            NativeTheme.dp(this@AboutActivity, 6).let { setPadding(0, it, 0, it) }
            setLineSpacing(NativeTheme.dp(this@AboutActivity, 3).toFloat(), 1f)
            this@label.addView(this)
        }

    /**
     * Call on the UI thread. A thrown exception becomes the status text, or a fallback message
     * when it has none. The finally block's post reaches the main looper after any post the block
     * made, so the job's own message shows before busy is cleared.
     */
    private fun work(block: () -> Unit) {
        busy = true
        // The action button is not re-enabled directly later; renderDownload recomputes it from
        // the release and its minSdk.
        action.isEnabled = false
        checkButton.isEnabled = false
        progress.visibility = View.VISIBLE

        worker.execute {
            try {
                block()
            } catch (error: Exception) {
                runOnUiThread {
                    if (!isDestroyed) {
                        status.text = error.message
                            ?: "Не удалось обновить приложение. Попробуй снова."
                    }
                }
            } finally {
                runOnUiThread {
                    if (!isDestroyed) {
                        busy = false
                        checkButton.isEnabled = true
                        // False keeps the message the job just wrote instead of replacing it with
                        // the download state.
                        renderDownload(false)
                    }
                }
            }
        }
    }

    /**
     * If the check throws, work shows the error and wanted keeps its previous value.
     */
    private fun checkUpdate() {
        status.text = "Загрузка… Проверяем обновления"
        progress.isIndeterminate = true

        work {
            val release = updates.check()

            runOnUiThread {
                if (isDestroyed) return@runOnUiThread

                wanted = if (updates.newer(release)) release else null
                status.text = if (wanted == null) {
                    "Установлена актуальная версия 0.1.1."
                } else {
                    "Доступно обновление " + release.name
                }
            }
        }
    }

    /**
     * Example: wanted has been downloaded and the status is RUNNING at 40, so the bar shows 40,
     * the action is disabled, the button reads the download label and the status shows 40%. With
     * wanted minSdk 30 on API 29, the button is visible but disabled and the API message wins.
     */
    private fun renderDownload(updateStatus: Boolean = true) {
        val release = wanted
        notes.text = release?.notes.orEmpty()
        notes.visibility = if (notes.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        action.visibility = if (release == null) View.GONE else View.VISIBLE
        action.isEnabled =
            !busy && release != null && release.minSdk <= Build.VERSION.SDK_INT

        // While busy, only the button state is refreshed, and the running job keeps its
        // indeterminate bar and status text.
        if (busy) return

        progress.isIndeterminate = false
        val (downloadStatus, progressValue) = updates.status()
        // A download that belongs to a different release counts as absent, so progress reads 0 and
        // the button offers a fresh download.
        val ready = updates.downloaded() == release && release != null

        progress.progress = if (ready) progressValue else 0

        val activeDownload = ready && downloadStatus in listOf(
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED
        )

        progress.visibility = if (activeDownload) View.VISIBLE else View.GONE
        // The AND keeps the busy and minSdk decision made above.
        action.isEnabled = action.isEnabled && !activeDownload
        action.text = when {
            ready && downloadStatus == DownloadManager.STATUS_SUCCESSFUL -> "Установить обновление"
            ready && downloadStatus == DownloadManager.STATUS_FAILED -> "Повторить загрузку"
            else -> "Скачать обновление"
        }

        if (updateStatus && ready) {
            status.text = when (downloadStatus) {
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_RUNNING -> "Загрузка… ${progressValue}%"

                DownloadManager.STATUS_PAUSED ->
                    "Загрузка приостановлена Android. Ожидаем сеть."
                DownloadManager.STATUS_SUCCESSFUL ->
                    "APK загружен. Нажми «Установить обновление»."
                DownloadManager.STATUS_FAILED ->
                    "Загрузка не удалась. Можно повторить."
                else -> "Доступно обновление ${release!!.name}"
            }
        }

        // Applied even when updateStatus is false, so the requirement always overrides other
        // messages.
        if (release != null && release.minSdk > Build.VERSION.SDK_INT) {
            status.text =
                "Эта версия требует Android API " + release.minSdk + " или новее."
        }
    }

    /**
     * Verifies and installs a successfully downloaded wanted release; otherwise it starts a
     * download and leaves the install to the poll. Does nothing when no release is wanted or a job
     * is running.
     */
    private fun performUpdate() {
        val release = wanted ?: return
        if (busy) return

        val downloadStatus = updates.status().first
        val ready = updates.downloaded() == release &&
            downloadStatus == DownloadManager.STATUS_SUCCESSFUL

        if (ready) {
            status.text = "Загрузка… Проверяем подпись APK"
            progress.isIndeterminate = true

            work {
                val file = try {
                    updates.verify(release)
                } catch (error: Exception) {
                    // Discarding means the next attempt downloads afresh instead of re-checking
                    // the same file; the rethrow lets work show the error.
                    updates.discardDownload()
                    throw error
                }

                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread

                    // Without permission the flow leaves for settings; onResume then re-runs
                    // performUpdate, which verifies the file again before installing.
                    if (!packageManager.canRequestPackageInstalls()) {
                        awaitingPermission = true

                        try {
                            startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        } catch (_: Exception) {
                            // If settings cannot be opened, the flag is cleared so onResume does
                            // not react.
                            awaitingPermission = false
                            status.text =
                                "Разреши установку для Notes в настройках Android."
                        }

                        return@runOnUiThread
                    }

                    try {
                        // The authority has to match a FileProvider registered as
                        // "$packageName.updates"; the installer reads the file through the granted
                        // URI permission.
                        val uri = FileProvider.getUriForFile(
                            this, "$packageName.updates", file
                        )

                        startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                    uri,
                                    "application/vnd.android.package-archive"
                                )
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )

                        status.text =
                            "Установка передана Android. При отмене можно попробовать снова."
                    } catch (_: Exception) {
                        status.text = "Не удалось открыть установщик Android."
                    }
                }
            }

            return
        }

        // Reached for any state other than a successful download of this release, including a
        // failed one, which makes this the retry path too.
        installWhenReady = true

        work {
            updates.download(release)
            runOnUiThread {
                if (!isDestroyed) {
                    status.text =
                        "Загрузка началась. После завершения появится кнопка установки."
                }
            }
        }
    }

    /**
     * Restarts the poll, and when returning from the permission screen either continues the
     * install or reports that it was refused.
     */
    override fun onResume() {
        super.onResume()
        active = true
        handler.post(poll)

        if (awaitingPermission) {
            awaitingPermission = false

            if (packageManager.canRequestPackageInstalls()) {
                performUpdate()
            } else {
                status.text =
                    "Установка не разрешена. APK сохранён; можно повторить позже."
                // The poll would replace this message with the download state at once.
                handler.removeCallbacks(poll)
            }
        }
    }

    /**
     * Stops rendering while hidden; installWhenReady survives, so the poll can install after the
     * user returns.
     */
    override fun onPause() {
        active = false
        handler.removeCallbacks(poll)
        super.onPause()
    }

    /**
     * shutdown lets a running job finish, and its UI posts are skipped by the isDestroyed checks.
     */
    override fun onDestroy() {
        handler.removeCallbacks(poll)
        worker.shutdown()
        super.onDestroy()
    }
}
