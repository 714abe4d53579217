/*
 * Describes one published app release and converts it to and from a versioned JSON document. json
 * writes schema version 1 and a fixed package id alongside the release fields. parse accepts only
 * schema version 1, builds the release, then passes the document's package id and every field to
 * UpdatePolicy.validate before returning it, so any exception from that call reaches the caller.
 */
package ru.galvanex.notes

import org.json.JSONObject

data class AppRelease(
    val code: Int,
    val name: String,
    val url: String,
    val hash: String,
    val size: Long,
    val minSdk: Int,
    val notes: String
) {
    fun json(): String = JSONObject()
        .put("schema_version", 1)
        .put("package_id", "ru.galvanex.notes")
        .put("version_code", code)
        .put("version_name", name)
        .put("apk_url", url)
        .put("sha256", hash)
        .put("size_bytes", size)
        .put("min_sdk", minSdk)
        .put("release_notes", notes)
        .toString()

    companion object {
        fun parse(raw: String): AppRelease {
            val value = JSONObject(raw)
            // Any other schema version throws IllegalArgumentException, while a missing or
            // mistyped key makes the JSONObject getters throw JSONException.
            require(value.getInt("schema_version") == 1)
            return AppRelease(
                code = value.getInt("version_code"),
                name = value.getString("version_name"),
                url = value.getString("apk_url"),
                hash = value.getString("sha256"),
                size = value.getLong("size_bytes"),
                minSdk = value.getInt("min_sdk"),
                notes = value.getString("release_notes")
            ).also {
                UpdatePolicy.validate(
                    value.getString("package_id"),
                    it.code,
                    it.name,
                    it.url,
                    it.hash,
                    it.size,
                    it.minSdk,
                    it.notes
                )
            }
        }
    }

}
