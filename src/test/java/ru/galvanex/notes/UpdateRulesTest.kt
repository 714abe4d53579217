/*
 * Tests the update rules away from any screen. AppRelease.parse must round-trip json() and refuse
 * each single-field breach. TrustedSite.allowed must admit only two HTTPS origins. A snooze must
 * silence prompts for one version code for 24 hours. Every parse case starts from the JSON of the
 * valid release below and edits one field, so a refusal can only come from that edit.
 */
package ru.galvanex.notes

import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * This is a valid release with code 3, and each parse case changes one field of it.
     */
    private val release = AppRelease(
        3, "0.1.4", "https://app.vendor.example/downloads/app-0.1.4.apk", "a".repeat(64), 1000, 26, "Заметки"
    )

    private fun parse(edit: JSONObject.() -> Unit) = AppRelease.parse(JSONObject(release.json()).apply(edit).toString())

    @Test
    fun aReleaseRoundTripsAndEachLimitRefuses() {
        assertEquals(release, AppRelease.parse(release.json()))
        // The limits themselves must parse: an explicit :443 port, size exactly MAX_BYTES, min_sdk
        // 100 and notes of 4000 characters.
        parse {
            put("apk_url", "https://app.vendor.example:443/downloads/app-0.1.4.apk")
            put("size_bytes", UpdatePolicy.MAX_BYTES).put("min_sdk", 100).put("release_notes", "x".repeat(4000))
        }
        val url = "https://app.vendor.example/downloads/app-0.1.4.apk"
        // Each edit breaks one rule, one step past the accepted edges above: MAX_BYTES + 1,
        // min_sdk 25 or 101, and 4001 characters. The URL edits refuse plain http, another host,
        // another port, userinfo, another path, percent-encoding, a query and a fragment. The
        // sha256 edits refuse uppercase hex and 63 characters.
        listOf<JSONObject.() -> Unit>(
            { put("schema_version", 2) },
            { put("package_id", "ru.galvanex.other") },
            { put("version_code", 0) },
            { put("version_name", "0.1") },
            { put("apk_url", url.replace("https", "http")) },
            { put("apk_url", url.replace("app.vendor", "updates")) },
            { put("apk_url", url.replace(".example/", ".example:8443/")) },
            { put("apk_url", url.replace("//", "//user@")) },
            { put("apk_url", url.replace("downloads", "files")) },
            { put("apk_url", url.replace("app-", "app%2D")) },
            { put("apk_url", "$url?v=1") },
            { put("apk_url", "$url#v") },
            { put("sha256", "A".repeat(64)) },
            { put("sha256", "a".repeat(63)) },
            { put("size_bytes", 0) },
            { put("size_bytes", UpdatePolicy.MAX_BYTES + 1) },
            { put("min_sdk", 25) },
            { put("min_sdk", 101) },
            { put("release_notes", "x".repeat(4001)) },
            { remove("release_notes") }
        ).forEach { edit -> assertThrows(Exception::class.java) { parse(edit) } }
    }

    @Test
    fun trustedSiteAdmitsOnlyTheTwoOrigins() {
        // An explicit :443 port and an empty path still count as the same origin.
        listOf(
            "https://app.vendor.example/notes", "https://login.vendor.example:443/", "https://app.vendor.example"
        ).forEach { assertTrue(it, TrustedSite.allowed(it)) }
        // Each of these must return false rather than throw: a lookalike host with an added
        // suffix, the parent domain, a bad port and a non-URL.
        listOf(
            "http://app.vendor.example/", "https://app.vendor.example:8443/", "https://user@app.vendor.example/",
            "https://app.vendor.example.evil.test/", "https://vendor.example/", "https://app.vendor.example:x/", "not a url"
        ).forEach { assertFalse(it, TrustedSite.allowed(it)) }
    }

    // Instrumenting the app's package lets its System.currentTimeMillis() follow the shadow clock.
    @Config(instrumentedPackages = ["ru.galvanex.notes"])
    @Test
    fun snoozeSilencesThatCodeForADay() {
        val updates = AppUpdates(RuntimeEnvironment.getApplication())
        assertTrue(updates.shouldPrompt(release))
        updates.snooze(release)
        assertFalse(updates.shouldPrompt(release))
        assertTrue(updates.shouldPrompt(release.copy(code = 4)))
        // The snooze silences code 3, code 2 is not prompted either, and the newer code 4 still
        // is.
        assertFalse(updates.shouldPrompt(release.copy(code = 2)))
        // After exactly 24 hours, the snooze no longer applies.
        ShadowSystemClock.advanceBy(Duration.ofHours(24))
        assertTrue(updates.shouldPrompt(release))
    }
}
