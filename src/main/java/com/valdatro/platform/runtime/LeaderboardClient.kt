/*
 * Calls the leaderboard REST endpoints under a base URL with a bearer token, blocking the calling
 * thread on HttpURLConnection. get and submit build an encoded path and an optional JSON body,
 * then hand them to request, which sends them, reads the success or error stream, and parses the
 * reply as JSON. Any non-2xx status becomes an ApiException carrying the status code and the
 * server's "error" text.
 */
package com.valdatro.platform.runtime

import com.valdatro.platform.BuildConfig
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class LeaderboardClient(
    private val apiBaseUrl: String = BuildConfig.API_BASE_URL,
) {
    /**
     * message is the response's "error" field, or a fixed fallback when that field or a parseable
     * body is missing.
     */
    class ApiException(val statusCode: Int, override val message: String) : IOException(message)

    /**
     * period goes into the query string through the same encoder as appId.
     */
    fun get(token: String, appId: String, period: String): JSONObject =
        request(
            method = "GET",
            path = "/api/v1/leaderboards/${encodePathValue(appId)}?period=${encodePathValue(period)}",
            accessToken = token,
            body = null,
        )

    fun submit(
        token: String,
        appId: String,
        score: Int,
        jumps: Int,
        durationMs: Long,
    ): JSONObject =
        request(
            method = "POST",
            path = "/api/v1/leaderboards/${encodePathValue(appId)}/scores",
            accessToken = token,
            body = JSONObject()
                .put("score", score)
                .put("jumps", jumps)
                .put("durationMs", durationMs),
        )

    private fun request(
        method: String,
        path: String,
        accessToken: String,
        body: JSONObject?,
    ): JSONObject {
        /**
         * path must begin with "/"; only the base's trailing slashes are trimmed.
         */
        val url = URL("${apiBaseUrl.trimEnd('/')}$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")
            }
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Uses the UTF-8 byte count, not the string length, so non-ASCII text still
                // matches the declared length.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val statusCode = connection.responseCode
            // errorStream can be null; readFully turns that into an empty string.
            val raw = readFully(if (statusCode in 200..299) connection.inputStream else connection.errorStream)
            // A blank or non-JSON body becomes an empty object, so a 2xx returns {} and an error
            // falls back to the default message.
            val json = runCatching {
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }.getOrDefault(JSONObject())
            if (statusCode !in 200..299) {
                throw ApiException(statusCode, json.optString("error", "排行榜服务暂时不可用"))
            }
            return json
        } finally {
            // Runs after a return or a throw, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * URLEncoder applies form encoding, so "my app" becomes "my+app" rather than using %20.
     */
    private fun encodePathValue(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun readFully(stream: InputStream?): String =
        stream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 15_000
    }
}
