package ru.galvanex.notes

import java.net.URI

object TrustedSite {
    const val ORIGIN = "https://app.vendor.example"

    fun allowed(url: String): Boolean = try {
        val uri = URI(url)
        // Any user info is refused even when the host matches.
        uri.scheme == "https" && uri.rawUserInfo == null && listOf(
            ORIGIN,
            "https://login.vendor.example",
        ).any { origin ->
            val trusted = URI(origin)
            // An explicit 443 matches a trusted origin that leaves the https port implicit
            uri.host == trusted.host && (uri.port == trusted.port || uri.port == 443 && trusted.port == -1)
        }
    } catch (_: Exception) {
        // Unparseable input is denied rather than thrown.
        false
    }
}
