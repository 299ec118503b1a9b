/*
 * Fetches the mini-app catalog over HTTPS and keeps only entries with a valid id, an HTTPS package
 * URL and a 64-hex-digit SHA-256. It returns those entries together with the server's test-mode
 * flag and code. fetch builds the query from the app's version name and the URL-encoded device id.
 * It then makes one blocking GET, parses the JSON body and cuts free-text fields to fixed lengths,
 * so the calling thread waits on the network.
 */
package com.valdatro.platform

import com.valdatro.platform.model.MiniAppSpec
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

class CatalogRepository(
    private val apiBaseUrl: String,
    private val deviceId: String,
) {
    /**
     * A catalog outcome whose testCode holds at most 10 characters. An empty apps list comes both
     * from a non-HTTPS base URL and from a catalog with no valid entries.
     */
    data class Result(
        val apps: List<MiniAppSpec>,
        val testMode: Boolean,
        val testCode: String,
    )

    @Throws(IOException::class, JSONException::class)
    fun fetch(): Result {
        /**
         * A base URL without HTTPS returns an empty result with no request made, rather than an
         * error.
         */
        if (!apiBaseUrl.startsWith("https://")) return Result(emptyList(), false, "")

        /**
         * Only the part before the first hyphen is sent, so "1.4.2-debug" becomes "1.4.2"; a name
         * without a hyphen is sent whole.
         */
        val hostVersion = BuildConfig.VERSION_NAME.substringBefore("-")
        val encodedDeviceId = URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        /**
         * Trailing slashes on the base are dropped so the path joins with exactly one slash.
         */
        val url = URL("${apiBaseUrl.trimEnd('/')}/api/v1/catalog?hostVersion=$hostVersion&deviceId=$encodedDeviceId")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 12000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")
            }
            // Any status other than 200, redirects included, throws IllegalStateException, which
            // is not among the declared exceptions; the finally block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("目录接口返回 ${connection.responseCode}")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            val array = root.optJSONArray("apps")
            val apps = mutableListOf<MiniAppSpec>()
            if (array != null) {
                for (i in 0 until array.length()) {
                    // Array elements that are not objects are skipped without failing the whole
                    // catalog.
                    val item = array.optJSONObject(i) ?: continue
                    val appId = item.optString("appId")
                    val packageUrl = item.optString("packageUrl")
                    val sha256 = item.optString("sha256")
                    // Skip malformed entries and ids reserved for built-in system apps.
                    if (!APP_ID_PATTERN.matches(appId) || appId.startsWith("com.valdatro.system.")) continue
                    if (!packageUrl.startsWith("https://") || !SHA256_PATTERN.matches(sha256)) continue
                    // Text fields are truncated, so a 300-character summary keeps its first 240; a
                    // missing versionCode defaults to 1 and a missing packageSize to 0.
                    apps += MiniAppSpec(
                        appId = appId,
                        name = item.optString("name", appId).take(80),
                        summary = item.optString("summary").take(240),
                        version = item.optString("version").take(40),
                        versionCode = item.optInt("versionCode", 1),
                        packageUrl = packageUrl,
                        sha256 = sha256,
                        packageSize = item.optLong("packageSize", 0),
                        category = item.optString("category", "featured").take(40),
                        categoryName = item.optString("categoryName", "精选").take(40),
                        authMode = cleanAuthMode(item.optString("authMode", "none")),
                        authReason = item.optString("authReason").take(100),
                    )
                }
            }
            return Result(
                apps = apps,
                testMode = root.optBoolean("testMode", false),
                testCode = root.optString("testCode").take(10),
            )
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val APP_ID_PATTERN = Regex("^[a-zA-Z0-9._-]{3,100}$")
        private val SHA256_PATTERN = Regex("^[a-fA-F0-9]{64}$")

        /**
         * Any auth mode outside the three known values, including an empty string, falls back to
         * "none".
         */
        private fun cleanAuthMode(value: String): String =
            if (value in setOf("none", "optional", "required")) value else "none"
    }
}
