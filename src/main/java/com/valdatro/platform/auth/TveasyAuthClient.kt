/*
 * Sends verification-code and code sign-in requests, by phone or by email, as JSON POSTs to one
 * fixed auth server, always with the device id. Each public call only builds a JSONObject and
 * passes it to post. post opens a fresh connection, writes the body, reads the whole reply and
 * wraps the status and parsed JSON in a Response. HTTP error statuses return normally, while
 * transport and parsing failures become an IOException carrying a user-facing message.
 */
package com.valdatro.platform.auth

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONObject

class TveasyAuthClient {

    data class Response(
        val code: Int,
        val body: JSONObject,
    ) {
        /**
         * Only 2xx counts; a 3xx or 4xx status still yields a Response, just with this false.
         */
        val successful: Boolean
            get() = code in 200..299

        /**
         * Uses the default text when the body has no "error" key, including the empty object built
         * from a blank reply.
         */
        val errorMessage: String
            get() = body.optString("error", "服务暂时不可用")
    }

    fun sendSmsCode(phone: String, deviceId: String): Response =
        post(
            path = "/api/tv/sms/send-code",
            body = JSONObject()
                .put("phone", phone)
                .put("deviceId", deviceId),
        )

    fun smsAuth(phone: String, code: String, deviceId: String): Response =
        post(
            path = "/api/tv/sms/auth",
            body = JSONObject()
                .put("phone", phone)
                .put("code", code)
                .put("deviceId", deviceId),
        )

    fun sendEmailCode(email: String, deviceId: String): Response =
        post(
            path = "/api/tv/email/send-code",
            body = JSONObject()
                .put("email", email)
                .put("deviceId", deviceId),
        )

    fun emailAuth(email: String, code: String, deviceId: String): Response =
        post(
            path = "/api/tv/email/auth",
            body = JSONObject()
                .put("email", email)
                .put("code", code)
                .put("deviceId", deviceId),
        )

    private fun post(path: String, body: JSONObject): Response {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "TVMini-Android")
            }
            val payload = body.toString().toByteArray(Charsets.UTF_8)
            // Set before outputStream is opened so Content-Length is the UTF-8 byte count, which
            // exceeds the character count for non-ASCII input.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { output ->
                output.write(payload)
            }

            val code = connection.responseCode
            // errorStream can be null when the server sent no body; readFully turns that into "",
            // giving an empty JSONObject.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream.readFully()
            Response(
                code = code,
                body = if (text.isBlank()) JSONObject() else JSONObject(text),
            )
        } catch (error: Throwable) {
            // Map failures to user-facing messages; non-Exception throwables propagate unchanged
            val message = when (error) {
                is SocketTimeoutException -> "网络连接超时，请检查网络后重试"
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                -> "网络连接异常，请检查网络后重试"
                is IOException -> "服务暂时不可用，请稍后重试"
                is Exception -> "服务响应异常，请稍后重试"
                else -> throw error
            }
            // Branch order matters: the timeout and connect errors are IOException subclasses, so
            // they must precede the generic IOException case; a malformed-JSON error lands in the
            // Exception case.
            throw IOException(message, error)
        } finally {
            // Runs only after the reply is fully read, so disconnecting never cuts off the body.
            connection?.disconnect()
        }
    }

    private fun InputStream?.readFully(): String {
        if (this == null) return ""
        return BufferedReader(InputStreamReader(this, Charsets.UTF_8)).use { reader ->
            buildString {
                while (true) {
                    // Lines are joined without separators; JSON still parses because newlines
                    // outside strings are only whitespace.
                    val line = reader.readLine() ?: break
                    append(line)
                }
            }
        }
    }

    companion object {
        private const val BASE_URL = "https://auth.example"
        /**
         * Milliseconds: 12 s to connect, 15 s maximum wait on each read.
         */
        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val READ_TIMEOUT_MS = 15_000
    }
}
