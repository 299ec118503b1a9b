/*
 * Holds one update-check result for the host app and builds it from a parsed JSON object, so a
 * caller gets a single immutable value per check.
 */
package com.valdatro.platform.update

import org.json.JSONObject

data class HostUpdate(
    val available: Boolean,
    val required: Boolean,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String,
) {
    companion object {
        /**
         * Each field uses an opt getter, so a missing key becomes false, 0 or an empty string
         * instead of a JSONException.
         */
        fun fromJson(value: JSONObject): HostUpdate = HostUpdate(
            available = value.optBoolean("available"),
            required = value.optBoolean("required"),
            latestVersionCode = value.optInt("latestVersionCode"),
            latestVersionName = value.optString("latestVersionName"),
            apkUrl = value.optString("apkUrl"),
            sha256 = value.optString("sha256"),
            releaseNotes = value.optString("releaseNotes"),
        )
    }
}
