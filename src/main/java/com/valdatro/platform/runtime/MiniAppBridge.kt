/*
 * Receives JSON request strings from a WebView page, routes each one by its method name to a
 * native handler, and answers by running a script that hands a result or error object back to the
 * page, keyed by the caller's callbackId. postMessage moves onto the main thread before parsing,
 * so routing and every reply happen there. Network-backed calls run on one background thread and
 * post their outcome back through the main handler. Most capabilities are gated by comparing appId
 * to fixed ids, and some also by authMode and login state. The host must call completeLogin after
 * a login flow it started, and destroy when the page goes away.
 */
package com.valdatro.platform.runtime

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.valdatro.platform.BuildConfig
import com.valdatro.platform.auth.AuthStore
import com.valdatro.platform.transfer.TransferManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * onRequireLogin receives the page's callbackId. The host must later pass that same id to
 * completeLogin, or the page's request never settles.
 */
class MiniAppBridge(
    private val activity: Activity,
    private val appId: String,
    private val webView: WebView,
    private val authMode: String,
    private val onNavigateBack: () -> Unit,
    private val onRequireLogin: (callbackId: String, reason: String) -> Unit,
    private val onRemoteKeyCaptureChanged: (Boolean) -> Unit
) {
    /**
     * Every reply goes through dispatch, which calls into the WebView. WebView calls belong on the
     * UI thread, so work that finishes elsewhere is posted here first.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread means network requests are serialized. A slow news article request (up to 8 s
     * connect plus 25 s read) delays a weather or leaderboard request queued behind it.
     */
    private val backgroundExecutor = Executors.newSingleThreadExecutor()

    /**
     * The file name includes appId, so identical storage keys from different mini apps land in
     * separate preference files.
     */
    private val preferences: SharedPreferences by lazy { activity.getSharedPreferences("miniapp_${appId}", Context.MODE_PRIVATE) }
    private val authStore: AuthStore by lazy { AuthStore(activity.applicationContext) }
    /**
     * Built only for the transfer app id and only on first access. Reading it in destroy also
     * counts as first access, so destroy can create the instance just to destroy it.
     */
    private val transferManager: TransferManager? by lazy {
        if (appId == PRIVILEGED_TRANSFER_APP_ID) TransferManager(activity) else null
    }
    /**
     * Same pattern as transferManager, keyed to the music app id.
     */
    private val audioPlayerManager: AudioPlayerManager? by lazy {
        if (appId == MUSIC_APP_ID) AudioPlayerManager() else null
    }
    private val leaderboardClient: LeaderboardClient by lazy { LeaderboardClient() }

    /**
     * Runs on the thread the WebView uses for JavaScript interface calls, not the UI thread. Only
     * the length check happens here; everything else is posted to the main handler.
     */
    @JavascriptInterface
    fun postMessage(rawMessage: String) {
        // Messages longer than 32 * 1024 = 32768 characters are dropped with no reply, so the
        // page's callback never settles.
        if (rawMessage.length > MAX_MESSAGE_LENGTH) return

        mainHandler.post {
            try {
                val message = JSONObject(rawMessage)
                // Ids longer than 80 characters are cut, and the reply carries the cut id. A page
                // that sends a longer id will not find a match for it.
                val callbackId = message.optString("callbackId").take(MAX_CALLBACK_ID_LENGTH)
                val method = message.optString("method")
                val params = message.optJSONObject("params") ?: JSONObject()

                // Without a callbackId there is nowhere to reply, and without a method there is
                // nothing to route, so the message is dropped silently.
                if (callbackId.isBlank() || method.isBlank()) return@post

                when (method) {
                    "getSystemInfo" -> resolve(callbackId, systemInfo())
                    "navigateBack" -> {
                        // The reply is queued into the page before the host callback runs, so the
                        // page gets its answer before navigation proceeds.
                        resolve(callbackId, JSONObject().put("ok", true))
                        onNavigateBack()
                    }
                    "ui.toast" -> showToast(callbackId, params)
                    "navigation.captureRemoteKeys" -> {
                        // A missing enabled field reads as false, so omitting it turns capture
                        // off.
                        onRemoteKeyCaptureChanged(params.optBoolean("enabled", false))
                        resolve(callbackId, JSONObject().put("ok", true))
                    }
                    "news.feed" -> privilegedNewsAsync(callbackId)
                    "news.article" -> {
                        val articleId = params.optString("articleId").trim().take(MAX_NEWS_ARTICLE_ID_LENGTH)
                        privilegedNewsArticleAsync(callbackId, articleId)
                    }
                    "weather.current" -> privilegedWeatherAsync(callbackId)
                    "music.random" -> {
                        // exclude is capped at 500 characters and excludeArtists at 1000, before
                        // any URL encoding in fetchRandomMusic.
                        val exclude = params.optString("exclude").take(500)
                        val excludeArtists = params.optString("excludeArtists").take(1000)
                        privilegedMusicAsync(callbackId, exclude, excludeArtists)
                    }
                    "storage.get" -> storageGet(callbackId, params)
                    "storage.set" -> storageSet(callbackId, params)
                    "storage.remove" -> storageRemove(callbackId, params)
                    "auth.getState" -> resolve(callbackId, authStore.stateJson())
                    "auth.requireLogin" -> requireLogin(callbackId, params)
                    "leaderboard.get" -> leaderboardGetAsync(callbackId, params)
                    "leaderboard.submit" -> leaderboardSubmitAsync(callbackId, params)
                    "audio.play" -> privilegedAudio(callbackId) { requireAudioPlayer().play(params.optString("url")) }
                    "audio.pause" -> privilegedAudio(callbackId) { requireAudioPlayer().pause() }
                    "audio.resume" -> privilegedAudio(callbackId) { requireAudioPlayer().resume() }
                    "audio.stop" -> privilegedAudio(callbackId) { requireAudioPlayer().stop() }
                    "audio.getStatus" -> privilegedAudio(callbackId) { requireAudioPlayer().status() }
                    "transfer.getStatus" -> privileged(callbackId) { requireTransferManager().status() }
                    "transfer.startReceiver" -> privileged(callbackId) { requireTransferManager().startSession() }
                    "transfer.stopReceiver" -> privileged(callbackId) { requireTransferManager().stopSession() }
                    "transfer.deleteFile" -> privileged(callbackId) { requireTransferManager().deleteFile(params.optString("fileId")) }
                    "package.canInstall" -> privileged(callbackId) { requireTransferManager().canInstall() }
                    "package.getInfo" -> privileged(callbackId) { requireTransferManager().apkInfo(params.optString("fileId")) }
                    "package.install" -> privileged(callbackId) { requireTransferManager().install(params.optString("fileId")) }
                    "package.openInstallPermission" -> privileged(callbackId) { requireTransferManager().openInstallPermission() }
                    else -> reject(callbackId, "METHOD_NOT_ALLOWED", method)
                }
            } catch (_: Exception) {
                // The bridge never crashes on malformed web content.
            }
        }
    }

    /**
     * Build string fields pass through orEmpty so a missing value becomes an empty string rather
     * than being dropped from the object.
     */
    private fun systemInfo(): JSONObject {
        val metrics = activity.resources.displayMetrics
        return JSONObject()
            .put("platform", "android-tv")
            .put("appId", appId)
            .put("hostVersion", BuildConfig.VERSION_NAME)
            .put("manufacturer", Build.MANUFACTURER.orEmpty())
            .put("model", Build.MODEL.orEmpty())
            .put("osVersion", Build.VERSION.RELEASE.orEmpty())
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("screenWidth", metrics.widthPixels)
            .put("screenHeight", metrics.heightPixels)
            .put("density", metrics.density)
    }

    /**
     * The text is trimmed and then capped at 200 characters. A message that is blank after
     * trimming is rejected with an empty error message.
     */
    private fun showToast(callbackId: String, params: JSONObject) {
        val message = params.optString("message").trim().take(200)
        if (message.isBlank()) {
            reject(callbackId, "INVALID_ARGUMENT", "")
            return
        }
        val duration = if (params.optBoolean("long", false)) {
            Toast.LENGTH_LONG
        } else {
            Toast.LENGTH_SHORT
        }
        Toast.makeText(activity, message, duration).show()
        resolve(callbackId, JSONObject().put("ok", true))
    }

    /**
     * Values are stored as JSON text by storageSet and parsed back here, so numbers, booleans,
     * objects and arrays return with their types. The contains check separates a missing key
     * (found false) from a stored null (found true, value JSON null).
     */
    private fun storageGet(callbackId: String, params: JSONObject) {
        val key = validStorageKey(params.optString("key"))
        if (key == null) {
            reject(callbackId, "INVALID_KEY", "无效的存储键")
            return
        }

        if (!preferences.contains(key)) {
            resolve(callbackId, JSONObject().put("found", false))
            return
        }

        // The "null" fallback only applies when the key exists but getString yields null. If
        // parsing throws, the raw text is returned as a string.
        val rawValue = preferences.getString(key, "null") ?: "null"
        val value = try {
            JSONTokener(rawValue).nextValue()
        } catch (_: Exception) {
            rawValue
        }
        resolve(callbackId, JSONObject().put("found", true).put("value", value))
    }

    /**
     * has is used instead of opt so an explicit JSON null is accepted and stored as "null". Only a
     * missing value field is rejected.
     */
    private fun storageSet(callbackId: String, params: JSONObject) {
        val key = validStorageKey(params.optString("key"))
        if (key == null || !params.has("value")) {
            reject(callbackId, "INVALID_ARGUMENT", "")
            return
        }

        val encoded = encodeJsonValue(params.opt("value"))
        // The limit is on UTF-8 bytes of the encoded text, 65536. For example, 30000 three-byte
        // characters encode to 90000 bytes plus 2 for the quotes, and are rejected.
        if (encoded.toByteArray(Charsets.UTF_8).size > MAX_STORAGE_VALUE_BYTES) {
            reject(callbackId, "VALUE_TOO_LARGE", "")
            return
        }

        // apply writes to disk in the background. A later storageGet in the same process still
        // sees the new value.
        preferences.edit().putString(key, encoded).apply()
        resolve(callbackId, JSONObject().put("ok", true))
    }

    private fun storageRemove(callbackId: String, params: JSONObject) {
        val key = validStorageKey(params.optString("key"))
        if (key == null) {
            reject(callbackId, "INVALID_KEY", "无效的存储键")
            return
        }

        // Removing a key that was never stored still resolves ok.
        preferences.edit().remove(key).apply()
        resolve(callbackId, JSONObject().put("ok", true))
    }

    /**
     * Only apps declared with authMode optional or required may ask. If the user is already logged
     * in, the current state is returned at once. Otherwise no reply is sent here, and the answer
     * comes later through completeLogin.
     */
    private fun requireLogin(callbackId: String, params: JSONObject) {
        if (authMode != AUTH_OPTIONAL && authMode != AUTH_REQUIRED) {
            reject(callbackId, "PERMISSION_DENIED", "当前小程序未申请账号能力")
            return
        }
        if (authStore.isLoggedIn()) {
            resolve(callbackId, authStore.stateJson())
            return
        }
        // The reason shown by the host is trimmed and capped at 100 characters.
        val reason = params.optString("reason").trim().take(100)
        onRequireLogin(callbackId, reason)
    }

    /**
     * Called by the host on the main thread, because it replies through the WebView directly. A
     * success flag alone does not resolve: the auth store must also report a login, otherwise the
     * page gets USER_CANCELLED.
     */
    fun completeLogin(callbackId: String, success: Boolean) {
        if (success && authStore.isLoggedIn()) {
            resolve(callbackId, authStore.stateJson())
        } else {
            reject(callbackId, "USER_CANCELLED", "用户取消了登录")
        }
    }

    /**
     * The key is trimmed, then must be 1 to 100 letters, digits, dots, underscores or hyphens. For
     * example, " score " becomes "score", while "a/b" or a blank key gives null.
     */
    private fun validStorageKey(rawKey: String): String? {
        val key = rawKey.trim()
        return key.takeIf { it.matches(STORAGE_KEY_PATTERN) }
    }

    /**
     * The thrown message reaches the page as the error message through the catch in privileged.
     */
    private fun requireTransferManager(): TransferManager =
        transferManager ?: throw IllegalArgumentException("当前小程序无权使用 APK 快传能力")

    private fun requireAudioPlayer(): AudioPlayerManager =
        audioPlayerManager ?: throw IllegalArgumentException("当前小程序无权使用音乐播放能力")

    /**
     * Shared by all transfer.* and package.* methods. The appId check runs before the operation,
     * and any exception from the operation becomes NATIVE_OPERATION_FAILED carrying its message.
     */
    private fun privileged(callbackId: String, operation: () -> JSONObject) {
        if (appId != PRIVILEGED_TRANSFER_APP_ID) {
            reject(callbackId, "PERMISSION_DENIED", "当前小程序无权调用此 API")
            return
        }
        try {
            resolve(callbackId, operation())
        } catch (error: Exception) {
            reject(callbackId, "NATIVE_OPERATION_FAILED", error.message ?: "原生操作失败")
        }
    }

    /**
     * Same pattern as privileged, but gated on the music app id and using its own error code.
     */
    private fun privilegedAudio(callbackId: String, operation: () -> JSONObject) {
        if (appId != MUSIC_APP_ID) {
            reject(callbackId, "PERMISSION_DENIED", "当前小程序无权调用音乐播放 API")
            return
        }
        try {
            resolve(callbackId, operation())
        } catch (error: Exception) {
            reject(callbackId, "AUDIO_OPERATION_FAILED", error.message ?: "音乐播放操作失败")
        }
    }

    /**
     * The permission check and rejection happen on the main thread. Only the fetch runs on the
     * background executor, and both outcomes are posted back before replying.
     */
    private fun privilegedMusicAsync(callbackId: String, exclude: String, excludeArtists: String) {
        if (appId != MUSIC_APP_ID) {
            reject(callbackId, "PERMISSION_DENIED", "当前小程序无权调用音乐目录 API")
            return
        }
        backgroundExecutor.execute {
            try {
                val track = fetchRandomMusic(exclude, excludeArtists)
                mainHandler.post { resolve(callbackId, track) }
            } catch (error: Exception) {
                mainHandler.post { reject(callbackId, "MUSIC_REQUEST_FAILED", error.message ?: "") }
            }
        }
    }

    /**
     * Query parts are added only for non-blank inputs. For example, exclude "a b" alone gives
     * "?exclude=a+b", since URLEncoder turns spaces into "+". With both inputs the two parts are
     * joined by "&".
     */
    private fun fetchRandomMusic(exclude: String, excludeArtists: String): JSONObject {
        val params = buildList {
            if (exclude.isNotBlank()) add("exclude=${URLEncoder.encode(exclude, Charsets.UTF_8.name())}")
            if (excludeArtists.isNotBlank()) add("excludeArtists=${URLEncoder.encode(excludeArtists, Charsets.UTF_8.name())}")
        }
        val suffix = if (params.isEmpty()) "" else "?${params.joinToString("&")}"
        // trimEnd('/') keeps a base URL ending in a slash from producing a double slash before the
        // path.
        val endpoint = API_BASE_URL.trimEnd('/') + "/api/v1/music/random$suffix"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")
        }
        try {
            // A non-200 status throws with just the status code as its message, and that text
            // becomes the page's error message.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("${connection.responseCode}")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Only the nested track object is returned. If it is missing, getJSONObject throws,
            // and the page sees MUSIC_REQUEST_FAILED.
            return JSONObject(body).getJSONObject("track")
        } finally {
            // Runs on both the success and the failure path, so the connection is released even
            // when reading or parsing throws.
            connection.disconnect()
        }
    }

    /**
     * Follows the same main-thread check, background fetch and posted reply sequence as
     * privilegedMusicAsync, gated on the weather app id.
     */
    private fun privilegedWeatherAsync(callbackId: String) {
        if (appId != WEATHER_APP_ID) {
            reject(callbackId, "PERMISSION_DENIED", "当前小程序无权调用天气 API")
            return
        }
        backgroundExecutor.execute {
            try {
                val weather = fetchCurrentWeather()
                mainHandler.post { resolve(callbackId, weather) }
            } catch (error: Exception) {
                mainHandler.post {
                    reject(callbackId, "WEATHER_REQUEST_FAILED", error.message ?: "获取天气失败")
                }
            }
        }
    }

    /**
     * Unlike fetchRandomMusic, the whole response object is returned to the page unchanged.
     */
    private fun fetchCurrentWeather(): JSONObject {
        val endpoint = API_BASE_URL.trimEnd('/') + "/api/v1/weather/current"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("天气接口返回 ${connection.responseCode}")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Gated on the news app id. Its failure message may be empty, because no fallback text is
     * given.
     */
    private fun privilegedNewsAsync(callbackId: String) {
        if (appId != NEWS_APP_ID) {
            reject(callbackId, "PERMISSION_DENIED", "当前小程序无权调用新闻 API")
            return
        }
        backgroundExecutor.execute {
            try {
                val feed = fetchNewsFeed()
                mainHandler.post { resolve(callbackId, feed) }
            } catch (error: Exception) {
                mainHandler.post {
                    reject(callbackId, "NEWS_REQUEST_FAILED", error.message ?: "")
                }
            }
        }
    }

    private fun fetchNewsFeed(): JSONObject {
        val endpoint = API_BASE_URL.trimEnd('/') + "/api/v1/news/feed"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            // The feed allows a 20 second read timeout, longer than the music and weather calls.
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("${connection.responseCode}")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    private fun privilegedNewsArticleAsync(callbackId: String, articleId: String) {
        if (appId != NEWS_APP_ID) {
            reject(callbackId, "PERMISSION_DENIED", "当前小程序无权调用新闻 API")
            return
        }
        // A blank id is rejected before any network work is queued.
        if (articleId.isBlank() || articleId.length > MAX_NEWS_ARTICLE_ID_LENGTH) {
            reject(callbackId, "INVALID_ARGUMENT", "新闻编号无效")
            return
        }

        backgroundExecutor.execute {
            try {
                val article = fetchNewsArticle(articleId)
                mainHandler.post { resolve(callbackId, article) }
            } catch (error: Exception) {
                mainHandler.post {
                    reject(
                        callbackId,
                        "NEWS_ARTICLE_REQUEST_FAILED",
                        error.message ?: "获取新闻正文失败"
                    )
                }
            }
        }
    }

    private fun fetchNewsArticle(articleId: String): JSONObject {
        // The id is URL-encoded so spaces, "&" or "=" in it cannot change the query. The read
        // timeout of 25 seconds is the longest in this class.
        val encodedId = URLEncoder.encode(articleId, Charsets.UTF_8.name())
        val endpoint = API_BASE_URL.trimEnd('/') + "/api/v1/news/article?id=$encodedId"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 25_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("新闻正文接口返回 ${connection.responseCode}")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any period other than exactly "all", including a missing one, becomes "today". The token is
     * read on the main thread and captured before the task is queued.
     */
    private fun leaderboardGetAsync(callbackId: String, params: JSONObject) {
        if (!leaderboardAllowed(callbackId)) return
        val period = if (params.optString("period") == "all") "all" else "today"
        val token = authStore.token()
        backgroundExecutor.execute {
            runCatching { leaderboardClient.get(token, appId, period) }
                .onSuccess { response ->
                    mainHandler.post { resolve(callbackId, response) }
                }
                .onFailure { error ->
                    mainHandler.post { rejectLeaderboard(callbackId, error) }
                }
        }
    }

    private fun leaderboardSubmitAsync(callbackId: String, params: JSONObject) {
        if (!leaderboardAllowed(callbackId)) return
        // Missing fields default to -1 and so fail validation. Score and jumps must be at least 1
        // and durationMs at least 1000. For example, a submission with durationMs 999 is rejected
        // before any request.
        val score = params.optInt("score", -1)
        val jumps = params.optInt("jumps", -1)
        val durationMs = params.optLong("durationMs", -1L)
        if (score <= 0 || jumps <= 0 || durationMs < 1_000L) {
            reject(callbackId, "INVALID_ARGUMENT", "成绩参数无效")
            return
        }

        val token = authStore.token()
        backgroundExecutor.execute {
            runCatching {
                leaderboardClient.submit(token, appId, score, jumps, durationMs)
            }.onSuccess { response ->
                mainHandler.post { resolve(callbackId, response) }
            }.onFailure { error ->
                mainHandler.post { rejectLeaderboard(callbackId, error) }
            }
        }
    }

    /**
     * Two checks run in order. First, app id and declared auth mode must match, or the page gets
     * PERMISSION_DENIED. Only then is login checked, giving AUTH_REQUIRED.
     */
    private fun leaderboardAllowed(callbackId: String): Boolean {
        if (appId != PLANET_JUMP_APP_ID || (authMode != AUTH_OPTIONAL && authMode != AUTH_REQUIRED)) {
            reject(callbackId, "PERMISSION_DENIED", "当前小程序无权使用排行榜")
            return false
        }
        if (!authStore.isLoggedIn()) {
            reject(callbackId, "AUTH_REQUIRED", "请先登录后使用排行榜")
            return false
        }
        return true
    }

    /**
     * An ApiException with status 401 clears the stored auth and asks the page to log in again.
     * Any other failure is passed through with its message or a fallback text.
     */
    private fun rejectLeaderboard(callbackId: String, error: Throwable) {
        if (error is LeaderboardClient.ApiException && error.statusCode == 401) {
            authStore.clear()
            reject(callbackId, "AUTH_REQUIRED", "登录已过期，请重新登录")
        } else {
            reject(
                callbackId,
                "LEADERBOARD_REQUEST_FAILED",
                error.message ?: "排行榜服务暂时不可用"
            )
        }
    }

    /**
     * Strings are quoted so that storageGet parses them back as strings. For example, "123" is
     * stored as "\"123\"" and returns as text, not the number 123. Numbers and booleans are stored
     * bare, and null becomes "null".
     */
    private fun encodeJsonValue(value: Any?): String {
        return when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject, is JSONArray -> value.toString()
            is String -> JSONObject.quote(value)
            is Number, is Boolean -> value.toString()
            else -> JSONObject.quote(value.toString())
        }
    }

    /**
     * org.json drops a key that is put with null, so a null result is replaced by JSONObject.NULL
     * to keep "result" present in the payload.
     */
    private fun resolve(callbackId: String, result: Any?) {
        val payload = JSONObject()
            .put("callbackId", callbackId)
            .put("ok", true)
            .put("result", result ?: JSONObject.NULL)
        dispatch(payload)
    }

    private fun reject(callbackId: String, code: String, message: String) {
        val payload = JSONObject()
            .put("callbackId", callbackId)
            .put("ok", false)
            .put("error", JSONObject().put("code", code).put("message", message))
        dispatch(payload)
    }

    /**
     * The payload's JSON text is inserted directly as a script argument. The leading check skips
     * the call when the page has no TVMiniRuntime object, so such pages do not throw. The null
     * callback ignores the script's return value.
     */
    private fun dispatch(payload: JSONObject) {
        val script = "window.TVMiniRuntime&&window.TVMiniRuntime.__nativeResult($payload);"
        webView.evaluateJavascript(script, null)
    }

    /**
     * shutdownNow interrupts the running request and drops queued ones, and dropped requests never
     * get a reply.
     */
    fun destroy() {
        backgroundExecutor.shutdownNow()
        transferManager?.destroy()
        audioPlayerManager?.destroy()
    }

    companion object {
        const val JS_INTERFACE_NAME = "TVMiniNative"
        private const val API_BASE_URL = BuildConfig.API_BASE_URL
        /**
         * Counted in characters of the raw message, whereas MAX_STORAGE_VALUE_BYTES is counted in
         * UTF-8 bytes of the encoded value.
         */
        private const val MAX_MESSAGE_LENGTH = 32 * 1024
        private const val MAX_CALLBACK_ID_LENGTH = 80
        private const val MAX_STORAGE_VALUE_BYTES = 64 * 1024
        private val STORAGE_KEY_PATTERN = Regex("^[a-zA-Z0-9._-]{1,100}$")
        private const val PRIVILEGED_TRANSFER_APP_ID = "com.valdatro.system.transfer"
        private const val NEWS_APP_ID = "com.valdatro.news.daily"
        private const val WEATHER_APP_ID = "com.valdatro.samples.weather"
        private const val MUSIC_APP_ID = "com.valdatro.music.random"
        private const val PLANET_JUMP_APP_ID = "com.valdatro.games.planetjump"
        private const val AUTH_OPTIONAL = "optional"
        private const val AUTH_REQUIRED = "required"
        private const val MAX_NEWS_ARTICLE_ID_LENGTH = 500
    }
}
