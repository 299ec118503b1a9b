/*
 * Sends one allowed usage event to the backend's batch events endpoint in the background. report
 * checks its input on the caller's thread, then queues the HTTP POST on one shared single-thread
 * executor, so reports go out one at a time in the order they were submitted. Each request carries
 * a random per-installation ID, which installationId creates on first use and keeps in private
 * preferences. Any failure inside the queued task is caught by runCatching and discarded.
 */
package com.valdatro.platform

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object UsageReporter {
    private const val PREFERENCES = "tvmini_usage"
    private const val INSTALLATION_ID = "installation_id"
    /**
     * One worker thread runs every upload, and with it every first-time creation of the
     * installation ID.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Accepts 3 to 100 letters, digits, dots, underscores or hyphens, so "ab" and "my app" are
     * both rejected.
     */
    private val APP_ID_PATTERN = Regex("^[a-zA-Z0-9._-]{3,100}$")
    private val ALLOWED_EVENTS = setOf(
        "app_start",
        "app_start_success",
        "app_start_failed",
        "package_download_failed",
        "runtime_crash",
        "version_rollback"
    )

    fun report(
        context: Context,
        appId: String,
        version: String,
        type: String,
        errorCode: String? = null,
        message: String? = null
    ) {
        // Invalid input is dropped silently, before any thread or network work starts.
        if (!APP_ID_PATTERN.matches(appId) || type !in ALLOWED_EVENTS) {
            return
        }
        // The queued task captures only the application context, not the caller's context.
        val app = context.applicationContext
        executor.execute {
            runCatching {
                val endpoint = "${BuildConfig.API_BASE_URL.trimEnd('/')}/api/v1/events/batch"
                // If the base URL is not HTTPS, require throws, runCatching absorbs the exception,
                // and nothing is sent.
                require(endpoint.startsWith("https://"))
                val connection = URL(endpoint).openConnection() as HttpURLConnection
                try {
                    // Fields are cut to fixed lengths: version to 40 characters, errorCode to 80
                    // and message to 500. Blank optional fields are left out of the event.
                    val event = JSONObject()
                        .put("appId", appId)
                        .put("version", version.take(40))
                        .put("type", type)
                    errorCode?.takeIf(String::isNotBlank)?.let { event.put("errorCode", it.take(80)) }
                    message?.takeIf(String::isNotBlank)?.let { event.put("message", it.take(500)) }
                    val body = JSONObject()
                        .put("installationId", installationId(app))
                        .put("events", JSONArray().put(event))
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.doOutput = true
                    // Fixed-length mode needs the exact byte count, so the body is encoded to
                    // UTF-8 bytes before anything is written.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")
                    connection.outputStream.use { it.write(body) }
                    // responseCode blocks until the server answers, bounded by the 5000 ms read
                    // timeout.
                    val code = connection.responseCode
                    val stream = if (code in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    // The response body is read and discarded. errorStream can be null, so the
                    // read goes through a safe call.
                    stream?.use { input -> input.readBytes() }
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    private fun installationId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val existing = preferences.getString(INSTALLATION_ID, null)
        if (existing != null) {
            return existing
        }
        val id = UUID.randomUUID().toString()
        // apply writes in the background, but only the executor thread calls this method, so two
        // tasks never both see a missing ID and store different ones.
        preferences.edit().putString(INSTALLATION_ID, id).apply()
        return id
    }
}
