/*
 * Checks update metadata field by field: a bad field makes require throw IllegalArgumentException,
 * and an unparsable url throws URISyntaxException before any field is checked.
 */
package ru.galvanex.notes

import java.net.URI
import java.net.URISyntaxException

object UpdatePolicy {
    const val MAX_BYTES = 50L * 1024L * 1024L

    @Throws(URISyntaxException::class)
    fun validate(packageId: String, code: Int, name: String, url: String, hash: String, size: Long, minSdk: Int, notes: String) {
        val uri = URI(url)
        require(packageId == "ru.galvanex.notes" && code > 0)
        require(Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(name))
        // Port -1 means the url names no port, so only an implicit port or an explicit 443 passes.
        require(uri.scheme == "https" && uri.host == "app.vendor.example" && uri.port in listOf(-1, 443) && uri.userInfo == null)
        // Matching rawPath keeps percent-escapes, so encoded characters fail this whole-string
        // regex.
        require(Regex("/downloads/app-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk").matches(uri.rawPath) && uri.query == null && uri.fragment == null)
        require(Regex("[a-f0-9]{64}").matches(hash) && size in 1..MAX_BYTES && minSdk in 26..100 && notes.length <= 4000)
    }
}
