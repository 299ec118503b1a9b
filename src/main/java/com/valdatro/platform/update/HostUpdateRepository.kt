/*
 * Asks a remote update service about the running build and turns its JSON reply into a HostUpdate.
 * Each fetch call opens one GET connection, checks the status, reads the body through readFully
 * and disconnects in finally. Timeouts and common connection failures are rewrapped as IOException
 * with a user-facing message, while other IOException and JSONException propagate unchanged.
 */
package com.valdatro.platform.update

import com.valdatro.platform.BuildConfig
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONException
import org.json.JSONObject

class HostUpdateRepository(
    private val apiBaseUrl: String = "https://host-service.example",
) {
    @Throws(IOException::class, JSONException::class)
    fun fetch(): HostUpdate {
        var connection: HttpURLConnection? = null
        return try {
            // Trailing slashes are trimmed so a base ending in / yields no double slash, and the
            // running VERSION_CODE is sent as a query parameter.
            val url = URL(apiBaseUrl.trimEnd('/') + "/api/v1/host/update?versionCode=${BuildConfig.VERSION_CODE}")
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")
            }
            // Reading responseCode sends the request, so a status such as 404 fails before any
            // body is read.
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("更新服务返回 $code")
            val body = readFully(connection.inputStream)
            HostUpdate.fromJson(JSONObject(body))
        } catch (throwable: SocketTimeoutException) {
            throw IOException("检查更新超时，请检查网络后重试", throwable)
        } catch (throwable: UnknownHostException) {
            throw IOException("网络连接异常，请检查网络后重试", throwable)
        } catch (throwable: ConnectException) {
            throw IOException("网络连接异常，请检查网络后重试", throwable)
        } catch (throwable: NoRouteToHostException) {
            throw IOException("网络连接异常，请检查网络后重试", throwable)
        } finally {
            // connection is still null if building the URL or openConnection threw, hence the safe
            // call.
            connection?.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun readFully(stream: InputStream): String = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 15_000
    }
}
