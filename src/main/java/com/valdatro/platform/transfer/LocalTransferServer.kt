/*
 * Runs a small HTTP server on the TV's LAN address so that a phone browser can upload one APK per
 * session. start() resets the session state, opens a server socket on a free port and starts an
 * accept thread, which hands each connection to a three-thread pool. handleClient parses each
 * request by hand, checks the session token and expiry, and then serves the upload page, the
 * status JSON, or a PUT body that it streams into the session directory. The volatile status
 * fields are shared between pool threads and callers of statusJson(). The lock makes the
 * upload-slot check atomic and guards deleteFile().
 */
package com.valdatro.platform.transfer

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * An instance holds at most one session at a time. Calling start() again first tears down the
 * previous session's socket and connections through stop().
 */
class LocalTransferServer(context: Context) {
    /**
     * Returned by start() for display: the URL with the token embedded, the six-digit pairing
     * code, the expiry time in epoch milliseconds and the size cap.
     */
    data class Session(
        val url: String,
        val pairingCode: String,
        val expiresAt: Long,
        val maxFileSize: Long
    )

    private val appContext = context.applicationContext
    private val inspector = ApkInspector(appContext)
    private val lock = Any()
    private val running = AtomicBoolean(false)
    /**
     * A long upload occupies one of the three threads, so status polls and page loads can still be
     * served on the other two. Further connections wait in the executor's queue.
     */
    private val clients = Executors.newFixedThreadPool(3)
    /**
     * Holds the sockets being served right now, so stop() can close them and abort any blocking
     * read, including an upload in progress.
     */
    private val activeSockets = ConcurrentHashMap.newKeySet<Socket>()

    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var sessionDir: File? = null
    /**
     * start() regenerates this for each session. Every request must carry it as the token query
     * parameter.
     */
    private var token: String = ""
    private var pairingCode: String = ""
    /**
     * Time in epoch milliseconds after which acceptLoop stops and handleClient refuses requests
     * with 403.
     */
    private var expiresAt: Long = 0L

    /**
     * Holds one of the values this class assigns: "stopped", "waiting", "uploading", "received",
     * "expired" or "error". statusJson() reports it.
     */
    @Volatile
    private var state: String = "stopped"

    @Volatile
    private var fileName: String = ""

    /**
     * The upload thread updates this after each chunk, so a /status poll running on another thread
     * sees live progress.
     */
    @Volatile
    private var bytesReceived: Long = 0L

    @Volatile
    private var totalBytes: Long = 0L

    @Volatile
    private var errorMessage: String? = null

    /**
     * Set only after a complete upload has been renamed and inspected. While it is non-null, new
     * uploads are refused with 409 until deleteFile() clears it.
     */
    @Volatile
    private var receivedApk: ApkInfo? = null

    /**
     * Order matters here. stop() closes any earlier session before its fields are overwritten, and
     * old directories are pruned before a new one is made. The method throws IllegalStateException
     * before any socket is opened if no usable IPv4 address exists.
     */
    fun start(): Session {
        stop()
        cleanupOldFiles()

        val address = findLocalIpv4()
            ?: throw IllegalStateException("未找到局域网 IPv4，请确认电视已连接 Wi-Fi")
        token = randomToken()
        // nextInt(900_000) yields 0..899_999, so the code always falls in 100000..999999 and
        // always has six digits.
        pairingCode = (100_000 + SecureRandom().nextInt(900_000)).toString()
        expiresAt = System.currentTimeMillis() + SESSION_DURATION_MS
        // Each session gets its own directory, named by start time plus a random UUID. Sessions
        // therefore never share files, and cleanupOldFiles can drop whole directories.
        sessionDir = File(
            appContext.filesDir,
            "transfers/${System.currentTimeMillis()}-${UUID.randomUUID()}"
        ).apply { mkdirs() }
        state = "waiting"
        fileName = ""
        bytesReceived = 0L
        totalBytes = 0L
        errorMessage = null
        receivedApk = null

        // Port 0 lets the system choose a free port. The one-second accept timeout wakes
        // acceptLoop regularly so it can re-check running and the expiry time.
        val socket = ServerSocket(0).apply {
            reuseAddress = true
            soTimeout = 1000
        }
        serverSocket = socket
        running.set(true)
        acceptThread = Thread({
            // Errors are reported only while running, because the exception thrown when stop()
            // closes the socket is expected.
            runCatching { acceptLoop(socket) }
                .onFailure { throwable ->
                    if (running.get()) {
                        reportServerError(throwable)
                    }
                }
        }, "tvmini-transfer-accept").apply {
            // As a daemon, this thread does not keep the process alive on its own.
            isDaemon = true
            start()
        }
        return Session(
            url = "http://${address.hostAddress}:${socket.localPort}/?token=$token",
            pairingCode = pairingCode,
            expiresAt = expiresAt,
            maxFileSize = MAX_FILE_BYTES
        )
    }

    /**
     * Can be called repeatedly. Closing serverSocket makes a blocked accept() throw, and closing
     * the active sockets aborts reads that are still running.
     */
    fun stop() {
        running.set(false)
        runCatching { serverSocket?.close() }
        activeSockets.forEach { runCatching { it.close() } }
        activeSockets.clear()
        serverSocket = null
        acceptThread?.interrupt()
        acceptThread = null
        // A "received" state is kept, so the received APK can still be reported and fetched after
        // the server stops.
        if (state != "received") {
            state = "stopped"
        }
    }

    fun destroy() {
        stop()
        // shutdownNow interrupts the pool threads. If start() is called afterwards, every accepted
        // connection is rejected and closed, and the accept loop ends.
        clients.shutdownNow()
    }

    /**
     * Each volatile field is read separately, so during an upload the byte count and state may
     * come from slightly different moments. A missing error or APK is written as JSON null.
     */
    fun statusJson(): JSONObject {
        return JSONObject()
            .put("state", state)
            .put("fileName", fileName)
            .put("bytesReceived", bytesReceived)
            .put("totalBytes", totalBytes)
            .put("error", errorMessage ?: JSONObject.NULL)
            .put("expiresAt", expiresAt)
            .put("apk", receivedApk?.toJson() ?: JSONObject.NULL)
    }

    /**
     * Returns null when the id does not match or the file no longer exists on disk.
     */
    fun receivedFile(fileId: String): ApkInfo? {
        return receivedApk?.takeIf { it.fileId == fileId && it.file.isFile }
    }

    /**
     * Runs under lock, so it cannot interleave with receiveUpload's slot check. The record is
     * cleared even when the file deletion fails; the return value only reports the deletion. While
     * the server is running, the state returns to "waiting" so another upload can begin.
     */
    fun deleteFile(fileId: String): Boolean = synchronized(lock) {
        val apk = receivedApk ?: return false
        if (apk.fileId != fileId) {
            return false
        }
        val deleted = apk.file.delete()
        receivedApk = null
        state = if (running.get()) "waiting" else "stopped"
        fileName = ""
        bytesReceived = 0L
        totalBytes = 0L
        return deleted
    }

    /**
     * Runs on the accept thread. The loop ends on stop, expiry, a rejected task or an unexpected
     * socket error. The finally block closes the socket that was passed in, which stays tied to
     * this session even after start() has replaced the field.
     */
    private fun acceptLoop(socket: ServerSocket) {
        try {
            while (running.get()) {
                // This is checked at least once per second because accept() times out. If an APK
                // has arrived, the final state stays "received" rather than "expired".
                if (System.currentTimeMillis() >= expiresAt) {
                    state = if (receivedApk != null) "received" else "expired"
                    running.set(false)
                    break
                }
                try {
                    // A SocketTimeoutException here only means no connection arrived within the
                    // last second; the empty catch below lets the loop re-check.
                    val client = socket.accept()
                    // stop() may have run while accept() was waiting, so the late connection is
                    // closed without being served.
                    if (!running.get()) {
                        runCatching { client.close() }
                        break
                    }
                    try {
                        // If handling fails, the client is closed. The failure is reported only
                        // while the server still runs, so aborts caused by stop() stay silent.
                        clients.execute {
                            runCatching { handleClient(client) }
                                .onFailure { throwable ->
                                    runCatching { client.close() }
                                    if (running.get()) {
                                        reportServerError(throwable)
                                    }
                                }
                        }
                    } catch (error: RejectedExecutionException) {
                        // Rejection happens once destroy() has shut the pool down; no further
                        // connection can be served, so the loop ends.
                        runCatching { client.close() }
                        break
                    }
                } catch (_: SocketTimeoutException) {
                } catch (error: Exception) {
                    // A socket that stop() closed is not an error, even when start() has already
                    // set running again for the next session.
                    if (running.get() && !socket.isClosed) {
                        reportServerError(error)
                    }
                    break
                }
            }
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Logs the throwable and moves the session to "error". The fixed fallback text is used when
     * the throwable has no message.
     */
    private fun reportServerError(error: Throwable) {
        Log.w(TAG, "Local transfer server failed", error)
        state = "error"
        errorMessage = error.message ?: "局域网传输服务异常"
    }

    /**
     * Serves exactly one request per connection. Every response says Connection: close, and
     * socket.use closes the socket afterwards. The socket stays in activeSockets for its whole
     * life so stop() can abort it.
     */
    private fun handleClient(socket: Socket) {
        activeSockets.add(socket)
        try {
            // The 30-second read timeout makes a stalled upload throw inside receiveUpload, where
            // it is handled as a failed upload.
            socket.use { client ->
                client.soTimeout = 30_000
                val input = BufferedInputStream(client.getInputStream())
                val output = BufferedOutputStream(client.getOutputStream())
                try {
                    // A connection that closes before sending any byte is dropped without a reply.
                    val requestLine = readLine(input) ?: return
                    // For example, "PUT /upload?token=abc&name=x.apk HTTP/1.1" splits into method,
                    // target and version; only the first two are used.
                    val parts = requestLine.split(" ")
                    if (parts.size < 2) {
                        sendText(output, 400, "Bad Request")
                        return
                    }
                    val method = parts[0].uppercase(Locale.US)
                    // A fixed scheme and host are prefixed so that URI can split the target into a
                    // path and a raw query. A malformed target throws, which the catch below
                    // answers with 500.
                    val requestUri = URI("http://tvmini.local${parts[1]}")
                    // All headers are consumed here, so for a PUT the stream is left positioned at
                    // the first body byte.
                    val headers = readHeaders(input)
                    val query = parseQuery(requestUri.rawQuery)
                    // Every path, including OPTIONS and the page itself, needs the current token
                    // and an unexpired session. A missing token yields null, which never equals
                    // the String token.
                    if (query["token"] != token || System.currentTimeMillis() >= expiresAt) {
                        sendText(output, 403, "Invalid or expired transfer session")
                        return
                    }

                    when {
                        method == "GET" && requestUri.path == "/" -> {
                            // The returned page has the token and pairing code built in, so its
                            // script can call /upload without extra setup.
                            sendHtml(output, uploadPage(token, pairingCode))
                        }
                        method == "GET" && requestUri.path == "/status" -> {
                            sendJson(output, 200, statusJson())
                        }
                        method == "PUT" && requestUri.path == "/upload" -> {
                            receiveUpload(input, output, headers, requestedName = query["name"].orEmpty())
                        }
                        // Any OPTIONS request with a valid token gets an empty 204, whatever its
                        // path.
                        method == "OPTIONS" -> {
                            sendEmpty(output, 204)
                        }
                        else -> {
                            sendText(output, 404, "Not Found")
                        }
                    }
                } catch (error: Exception) {
                    // Any uncaught exception, such as a bad URI or oversized headers, becomes a
                    // 500 with the exception message. runCatching is used because the socket may
                    // already be dead.
                    runCatching { sendText(output, 500, error.message ?: "Transfer failed") }
                } finally {
                    runCatching { output.flush() }
                }
            }
        } finally {
            activeSockets.remove(socket)
        }
    }

    /**
     * Checks length, size and name in that order, and each failed check returns before any body
     * byte is read. It then claims the single upload slot. Next it streams exactly contentLength
     * bytes into a .part file while hashing them, syncs the file, renames it to .apk, inspects it
     * and publishes the result.
     */
    private fun receiveUpload(
        input: BufferedInputStream,
        output: BufferedOutputStream,
        headers: Map<String, String>,
        requestedName: String
    ) {
        // readHeaders lowercases the keys, so this lookup ignores case. Chunked bodies have no
        // Content-Length and get 411.
        val contentLength = headers["content-length"]?.toLongOrNull()
        if (contentLength == null) {
            sendText(output, 411, "Content-Length required")
            return
        }
        // Zero or negative lengths also get 413. The largest accepted body is 524,288,000 bytes.
        if (contentLength !in 1..MAX_FILE_BYTES) {
            sendText(output, 413, "APK exceeds 500MB limit")
            return
        }
        // The name comes from the query string. For example, "../My App.apk" is cut to "My
        // App.apk" and then sanitized to "My_App.apk".
        val safeName = requestedName.sanitizeFileName()
        if (!safeName.lowercase(Locale.US).endsWith(".apk")) {
            sendText(output, 415, "Only .apk files are accepted")
            return
        }

        // Under the lock, the check and the claim happen as one step, so of two concurrent PUTs
        // only one can move the state to "uploading". The block yields either the refusal message
        // or null.
        val conflict = synchronized(lock) {
            if (state == "uploading") {
                "Another upload is in progress"
            } else if (receivedApk != null) {
                "Delete the received APK before uploading another"
            } else {
                state = "uploading"
                fileName = safeName
                bytesReceived = 0L
                totalBytes = contentLength
                errorMessage = null
                null
            }
        }
        if (conflict != null) {
            // The refused body is read to its end first, outside the lock: closing a socket with
            // unread data resets it, and the phone would see a network error, not the reason.
            discardBody(input, contentLength)
            sendText(output, 409, conflict)
            return
        }

        // Both file names come from a random UUID, so the client-supplied name never becomes a
        // path on disk.
        val dir = requireNotNull(sessionDir)
        val fileId = UUID.randomUUID().toString()
        val temporaryFile = File(dir, "$fileId.part")
        val targetFile = File(dir, "$fileId.apk")
        // The hash is updated with the same chunks that are written, so the file is never read a
        // second time.
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            FileOutputStream(temporaryFile).use { fileOutput ->
                val buffer = ByteArray(64 * 1024)
                var remaining = contentLength
                while (remaining > 0L) {
                    // Each read asks for at most min(64 KiB, remaining) bytes, so nothing past the
                    // declared body is consumed. For example, with 100,000 bytes the first read
                    // asks for 65,536 and the next for 34,464.
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    // A body shorter than Content-Length ends here, and the catch block deletes
                    // the partial file.
                    if (read < 0) {
                        throw IllegalStateException("Upload ended early")
                    }
                    fileOutput.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    remaining -= read.toLong()
                    bytesReceived = contentLength - remaining
                }
                // Forces the bytes to storage before the rename makes the file visible under its
                // .apk name.
                fileOutput.fd.sync()
            }
            // renameTo reports failure through its return value rather than by throwing, so the
            // failure is turned into an exception here.
            if (!temporaryFile.renameTo(targetFile)) {
                throw IllegalArgumentException("Unable to finalize APK")
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            val info = inspector.inspect(
                fileId = fileId,
                file = targetFile,
                fileName = safeName,
                sha256 = sha256
            )
            // receivedApk is written before state. A reader that sees "received" and then reads
            // receivedApk, as statusJson does, therefore also sees this info.
            receivedApk = info
            state = "received"
            sendJson(output, 200, JSONObject().put("ok", true).put("apk", info.toJson()))
        } catch (error: Exception) {
            // Both names are deleted because the failure may occur before or after the rename.
            temporaryFile.delete()
            targetFile.delete()
            // Moving to "error" with no receivedApk frees the slot, so the phone can retry
            // immediately.
            state = "error"
            errorMessage = error.message ?: "APK validation failed"
            sendText(output, 400, errorMessage ?: "APK validation failed")
        }
    }

    /**
     * Reads and drops up to length bytes, stopping early if the stream ends.
     */
    private fun discardBody(input: BufferedInputStream, length: Long) {
        val buffer = ByteArray(64 * 1024)
        var remaining = length
        while (remaining > 0L) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) break
            remaining -= read.toLong()
        }
    }

    /**
     * Reads lines until the first blank line. Line lengths without CR or LF count toward the 32
     * KiB cap. Lines with no colon, or starting with one, are skipped, and a repeated header keeps
     * its last value.
     */
    private fun readHeaders(input: BufferedInputStream): Map<String, String> {
        val headers = linkedMapOf<String, String>()
        var headerBytes = 0
        while (true) {
            val line = readLine(input) ?: return headers
            headerBytes += line.length
            if (headerBytes > MAX_HEADER_BYTES) {
                throw IllegalArgumentException("Request headers too large")
            }
            if (line.isEmpty()) {
                return headers
            }
            val index = line.indexOf(':')
            if (index > 0) {
                headers[line.substring(0, index).trim().lowercase(Locale.US)] =
                    line.substring(index + 1).trim()
            }
        }
    }

    /**
     * Reads one byte at a time from the buffered stream. A CR anywhere is dropped and an LF ends
     * the line. At end of stream, a partial line is still returned, but an empty one yields null.
     * A line may hold up to 8,192 bytes; the 8,193rd non-CR byte without an LF throws.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val buffer = mutableListOf<Byte>()
        while (buffer.size <= MAX_LINE_BYTES) {
            val value = input.read()
            if (value < 0) {
                return if (buffer.isEmpty()) null else buffer.decodeLine()
            }
            if (value == '\n'.code) {
                return buffer.decodeLine()
            }
            if (value != '\r'.code) {
                buffer += value.toByte()
            }
        }
        throw IllegalArgumentException("HTTP line too long")
    }

    /**
     * ISO-8859-1 maps every byte to exactly one character, so decoding never fails and the length
     * equals the byte count.
     */
    private fun List<Byte>.decodeLine(): String {
        return String(toByteArray(), StandardCharsets.ISO_8859_1)
    }

    /**
     * A part without '=' maps to an empty value. A pair that fails to decode, such as one with a
     * bad % escape, is dropped. For a repeated key, the last value wins, and '+' decodes to a
     * space.
     */
    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) {
            return emptyMap()
        }
        return rawQuery.split("&").mapNotNull { part ->
            val index = part.indexOf('=')
            val key = if (index >= 0) part.substring(0, index) else part
            val value = if (index >= 0) part.substring(index + 1) else ""
            runCatching {
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }.getOrNull()
        }.toMap()
    }

    private fun sendHtml(output: BufferedOutputStream, html: String) {
        sendBytes(output, 200, "text/html; charset=utf-8", html.toByteArray(StandardCharsets.UTF_8))
    }

    private fun sendJson(output: BufferedOutputStream, status: Int, json: JSONObject) {
        sendBytes(output, status, "application/json; charset=utf-8", json.toString().toByteArray(StandardCharsets.UTF_8))
    }

    private fun sendText(output: BufferedOutputStream, status: Int, text: String) {
        sendBytes(output, status, "text/plain; charset=utf-8", text.toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * The 204 reply still carries a Content-Type header and Content-Length: 0.
     */
    private fun sendEmpty(output: BufferedOutputStream, status: Int) {
        sendBytes(output, status, "text/plain; charset=utf-8", ByteArray(0))
    }

    /**
     * Status codes not listed, such as 500, get the reason "Error". Every response carries
     * no-store and nosniff and closes the connection, which matches one request per connection.
     * Flushing here pushes the reply out even if the caller returns early.
     */
    private fun sendBytes(
        output: BufferedOutputStream,
        status: Int,
        contentType: String,
        body: ByteArray
    ) {
        val reason = when (status) {
            200 -> "OK"
            204 -> "No Content"
            400 -> "Bad Request"
            403 -> "Forbidden"
            404 -> "Not Found"
            409 -> "Conflict"
            411 -> "Length Required"
            413 -> "Payload Too Large"
            415 -> "Unsupported Media Type"
            else -> "Error"
        }
        output.write(
            (
                "HTTP/1.1 $status $reason\r\n" +
                    "Content-Type: $contentType\r\n" +
                    "Content-Length: ${body.size}\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "X-Content-Type-Options: nosniff\r\n" +
                    "Connection: close\r\n\r\n"
                ).toByteArray(StandardCharsets.ISO_8859_1)
        )
        output.write(body)
        output.flush()
    }

    /**
     * Keeps interfaces that are up, not loopback, and not named tun* or ppp*. Their IPv4 addresses
     * are then filtered to exclude loopback and link-local ones. If listing the interfaces fails,
     * the result is null, just as when no address remains.
     */
    private fun findLocalIpv4(): Inet4Address? {
        val interfaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
            .getOrDefault(emptyList())
            .filter { runCatching { it.isUp && !it.isLoopback && !it.name.startsWith("tun") && !it.name.startsWith("ppp") }.getOrDefault(false) }
        return interfaces.flatMap { network ->
            Collections.list(network.inetAddresses)
                .filterIsInstance<Inet4Address>()
                .filterNot { it.isLoopbackAddress || it.isLinkLocalAddress }
                .map { network.name to it }
        }.sortedBy { (name, address) ->
            val interfacePriority = when {
                name.startsWith("wlan") -> 0
                name.startsWith("eth") -> 1
                else -> 2
            }
            val addressPriority = if (address.isPrivateAddress()) 0 else 1
            // A lower score wins. For example, wlan0 with 192.168.x scores 0, eth0 with 10.x
            // scores 10, and another interface with a public address scores 21. The stable sort
            // keeps discovery order among equal scores.
            interfacePriority * 10 + addressPriority
        }.firstOrNull()?.second
    }

    /**
     * Java bytes are signed, so they are masked to 0..255 first. The checks match the 10/8,
     * 172.16/12 and 192.168/16 private ranges.
     */
    private fun InetAddress.isPrivateAddress(): Boolean {
        val bytes = address.map { it.toInt() and 0xFF }
        return bytes[0] == 10 ||
            (bytes[0] == 172 && bytes[1] in 16..31) ||
            (bytes[0] == 192 && bytes[1] == 168)
    }

    /**
     * 24 random bytes encode to 32 URL-safe Base64 characters with no padding or line breaks, so
     * the token fits in a query string as it is.
     */
    private fun randomToken(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * A blank name becomes "received.apk", and directories are stripped for both slash kinds.
     * Characters outside letters, digits, ". _ ( ) -" and the listed CJK range become underscores.
     * A long name is cut to 116 leading plus 4 trailing characters, 120 in total.
     */
    private fun String.sanitizeFileName(): String {
        val raw = trim().ifBlank { "received.apk" }
        val name = raw.substringAfterLast('/').substringAfterLast('\\')
        // A name longer than 120 characters keeps its last four, so ".apk" survives the cut.
        return name.replace(Regex("[^a-zA-Z0-9._()\\-\\u4e00-\\u9fa5]"), "_")
            .let { if (it.length > 120) it.take(116) + it.takeLast(4) else it }
    }

    /**
     * Deletes each session directory whose own modification time is more than 24 hours old.
     * listFiles() returns null when the transfers folder does not exist yet, and then nothing is
     * deleted.
     */
    private fun cleanupOldFiles() {
        val root = File(appContext.filesDir, "transfers")
        val cutoff = System.currentTimeMillis() - FILE_RETENTION_MS
        root.listFiles()?.forEach { sessionDir ->
            if (sessionDir.lastModified() < cutoff) {
                sessionDir.deleteRecursively()
            }
        }
    }

    /**
     * Builds the phone-side page. The token is inserted through JSONObject.quote so it becomes a
     * valid JavaScript string literal, and the pairing code is plain digits.
     */
    private fun uploadPage(token: String, pairingCode: String): String {
        // The script checks the .apk suffix in the browser and escapes the file name before
        // inserting it into the page. It sends the raw file as a PUT body to /upload, with the
        // token and name in the query, which matches receiveUpload's checks. On any non-200 reply
        // it shows the server's text.
        return """
<!doctype html>
<html lang="zh-CN">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover">
  <meta name="theme-color" content="#080b10">
  <title>发送 APK 到电视</title>
  <style>
    :root {
      color-scheme: dark;
      --accent: #62e6b5;
      --ink: #0a0d10;
      --panel: rgba(23, 31, 42, .9);
      --line: rgba(255, 255, 255, .1);
      --text: #f5f7fa;
      --muted: #8e98a8;
    }
    * { box-sizing: border-box; -webkit-tap-highlight-color: transparent; }
    body {
      margin: 0;
      min-height: 100vh;
      padding: max(22px, env(safe-area-inset-top)) 20px max(30px, env(safe-area-inset-bottom));
      font-family: "Noto Sans SC", "PingFang SC", system-ui, sans-serif;
      color: var(--text);
      background:
        radial-gradient(circle at 12% 4%, rgba(98, 230, 181, .12), transparent 42%),
        radial-gradient(circle at 92% 96%, rgba(96, 140, 220, .18), transparent 46%),
        #080b10;
    }
    .wrap { width: 100%; max-width: 560px; margin: 0 auto; }

    .brand { display: flex; align-items: center; gap: 11px; }
    .mark {
      width: 38px; height: 38px; flex: 0 0 auto;
      display: grid; place-items: center;
      border-radius: 12px;
      background: var(--accent); color: var(--ink);
      font-size: 14px; font-weight: 850;
    }
    .brand strong { display: block; font-size: 15px; }
    .brand small { display: block; margin-top: 2px; color: var(--muted); font-size: 10px; letter-spacing: .18em; }

    .code-card {
      margin-top: 22px;
      padding: 18px 20px 20px;
      border: 1px solid var(--line);
      border-radius: 20px;
      background: var(--panel);
    }
    .code-card p { margin: 0; color: var(--muted); font-size: 12px; }
    .code {
      margin-top: 6px;
      color: var(--accent);
      font-size: 34px; font-weight: 850; letter-spacing: .16em;
      font-variant-numeric: tabular-nums;
    }
    .code-card small { display: block; margin-top: 8px; color: var(--muted); font-size: 11px; line-height: 1.5; }

    .drop {
      display: block;
      margin-top: 18px;
      padding: 30px 20px;
      border: 1.5px dashed rgba(255, 255, 255, .2);
      border-radius: 20px;
      background: rgba(255, 255, 255, .035);
      text-align: center;
      transition: border-color .18s, background .18s;
    }
    .drop:active { border-color: var(--accent); background: rgba(98, 230, 181, .08); }
    .drop.picked { border-style: solid; border-color: rgba(98, 230, 181, .5); background: rgba(98, 230, 181, .07); }
    .drop svg { width: 40px; height: 40px; }
    .drop b { display: block; margin-top: 10px; font-size: 17px; font-weight: 750; }
    .drop span { display: block; margin-top: 5px; color: var(--muted); font-size: 12px; }
    #file { position: absolute; width: 1px; height: 1px; opacity: 0; pointer-events: none; }

    .picked-name {
      margin-top: 12px;
      padding: 12px 14px;
      display: none;
      border-radius: 14px;
      background: rgba(255, 255, 255, .05);
      font-size: 13px;
      overflow-wrap: anywhere;
    }
    .picked-name.show { display: block; }
    .picked-name b { color: var(--accent); }

    button {
      width: 100%;
      min-height: 56px;
      margin-top: 18px;
      border: 0;
      border-radius: 16px;
      background: var(--accent); color: var(--ink);
      font: inherit; font-size: 17px; font-weight: 850;
      transition: opacity .18s, transform .12s;
    }
    button:active:not(:disabled) { transform: scale(.985); }
    button:disabled { opacity: .35; }

    .bar {
      height: 10px;
      margin-top: 20px;
      border-radius: 999px;
      background: rgba(255, 255, 255, .08);
      overflow: hidden;
    }
    .bar i {
      display: block; width: 0; height: 100%;
      border-radius: inherit;
      background: linear-gradient(90deg, var(--accent), #45cfa0);
      transition: width .2s ease;
    }
    .status { margin-top: 11px; color: var(--muted); font-size: 13px; line-height: 1.6; }
    .status b { color: var(--text); }
    .status.warn { color: #ff9d9d; }
    .hint { display: none; margin-top: 9px; color: #ffb04d; font-size: 12px; }
    .hint.show { display: block; }

    .done {
      display: none;
      margin-top: 20px;
      padding: 22px 20px;
      border: 1px solid rgba(98, 230, 181, .4);
      border-radius: 20px;
      background: rgba(98, 230, 181, .08);
      text-align: center;
    }
    .done.show { display: block; }
    .done .tick {
      width: 54px; height: 54px; margin: 0 auto;
      display: grid; place-items: center;
      border-radius: 50%;
      background: var(--accent); color: var(--ink);
    }
    .done .tick svg { width: 28px; height: 28px; }
    .done b { display: block; margin-top: 13px; font-size: 18px; }
    .done span { display: block; margin-top: 7px; color: var(--muted); font-size: 13px; line-height: 1.6; }
  </style>
</head>
<body>
<div class="wrap">
  <div class="brand">
    <div class="mark">TV</div>
    <div>
      <strong>发送 APK 到电视</strong>
      <small>TVMINI QUICK TRANSFER</small>
    </div>
  </div>

  <div class="code-card">
    <p>连接码</p>
    <div class="code" id="code">$pairingCode</div>
    <small>请确认与电视屏幕上显示的连接码一致，否则可能连到了别的设备。</small>
  </div>

  <label class="drop" id="drop" for="file">
    <svg viewBox="0 0 24 24" fill="none" stroke="#62e6b5" stroke-width="1.7"
         stroke-linecap="round" stroke-linejoin="round">
      <path d="M12 16V4"/><path d="M7 9l5-5 5 5"/>
      <path d="M4 15v3a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-3"/>
    </svg>
    <b>点击选择 APK 文件</b>
    <span>单个文件最大 500 MB</span>
  </label>
  <input id="file" type="file" accept=".apk,application/vnd.android.package-archive">

  <div class="picked-name" id="picked"></div>

  <button id="send" disabled>发送到电视</button>

  <div class="bar"><i id="fill"></i></div>
  <div class="status" id="status">选择要安装的 APK，然后点“发送到电视”。</div>
  <div class="hint" id="hint">正在发送，请保持本页面打开，不要锁屏。</div>

  <div class="done" id="done">
    <div class="tick">
      <svg viewBox="0 0 24 24" fill="none" stroke="#0a0d10" stroke-width="2.6"
           stroke-linecap="round" stroke-linejoin="round"><path d="M4 12.5l5.2 5.2L20 7"/></svg>
    </div>
    <b>已发送到电视</b>
    <span>请回到电视上核对信息，然后选择“安装 APK”。</span>
  </div>
</div>

<script>
(function () {
  "use strict";
  var token = ${JSONObject.quote(token)};
  var fileInput = document.querySelector("#file");
  var drop = document.querySelector("#drop");
  var picked = document.querySelector("#picked");
  var sendButton = document.querySelector("#send");
  var fill = document.querySelector("#fill");
  var status = document.querySelector("#status");
  var hint = document.querySelector("#hint");
  var done = document.querySelector("#done");
  var chosen = null;

  function format(bytes) {
    var value = Number(bytes || 0);
    if (value >= 1048576) return (value / 1048576).toFixed(1) + " MB";
    if (value >= 1024) return (value / 1024).toFixed(1) + " KB";
    return value + " B";
  }

  function setStatus(text, warn) {
    status.textContent = text;
    status.classList.toggle("warn", Boolean(warn));
  }

  fileInput.addEventListener("change", function () {
    var file = fileInput.files && fileInput.files[0];
    if (!file) return;
    if (file.name.toLowerCase().slice(-4) !== ".apk") {
      setStatus("只能发送 .apk 文件，请重新选择。", true);
      chosen = null;
      sendButton.disabled = true;
      picked.classList.remove("show");
      drop.classList.remove("picked");
      return;
    }
    chosen = file;
    picked.innerHTML = "已选择 <b>" + file.name.replace(/[&<>"']/g, function (c) { return "&#" + c.charCodeAt(0) + ";"; }) + "</b><br>" + format(file.size);
    picked.classList.add("show");
    drop.classList.add("picked");
    sendButton.disabled = false;
    setStatus("确认无误后，点击下方按钮发送到电视。");
  });

  sendButton.addEventListener("click", function () {
    if (!chosen) return;
    sendButton.disabled = true;
    fileInput.disabled = true;
    hint.classList.add("show");
    setStatus("正在发送 0%");

    var request = new XMLHttpRequest();
    request.open(
      "PUT",
      "/upload?token=" + encodeURIComponent(token) + "&name=" + encodeURIComponent(chosen.name)
    );
    request.upload.onprogress = function (event) {
      if (!event.lengthComputable) return;
      var percent = Math.round((event.loaded / event.total) * 100);
      fill.style.width = percent + "%";
      setStatus("正在发送 " + percent + "% · " + format(event.loaded) + " / " + format(event.total));
    };
    request.onload = function () {
      if (request.status === 200) {
        fill.style.width = "100%";
        hint.classList.remove("show");
        done.classList.add("show");
        setStatus("传输完成。");
        drop.style.display = "none";
        picked.style.display = "none";
        sendButton.style.display = "none";
      } else {
        hint.classList.remove("show");
        setStatus("发送失败：" + (request.responseText || request.status), true);
        sendButton.disabled = false;
        fileInput.disabled = false;
      }
    };
    request.onerror = function () {
      hint.classList.remove("show");
      setStatus("网络连接中断，请确认手机和电视连接的是同一个 Wi-Fi。", true);
      sendButton.disabled = false;
      fileInput.disabled = false;
    };
    request.send(chosen);
  });
})();
</script>
</body>
</html>
        """.trimIndent()
    }

    companion object {
        private const val TAG = "TVMiniTransfer"
        /**
         * 500 MiB, or 524,288,000 bytes. It is public and is also carried in Session.maxFileSize.
         */
        const val MAX_FILE_BYTES = 500L * 1024L * 1024L
        /**
         * 600,000 ms, or ten minutes, from start() to expiry.
         */
        private const val SESSION_DURATION_MS = 10 * 60 * 1000L
        /**
         * 86,400,000 ms, or one day, before cleanupOldFiles removes a session directory.
         */
        private const val FILE_RETENTION_MS = 24 * 60 * 60 * 1000L
        /**
         * Limits the total characters of all header lines, not counting the request line or line
         * endings.
         */
        private const val MAX_HEADER_BYTES = 32 * 1024
        /**
         * The per-line cap that readLine enforces, applied to the request line and to every header
         * line.
         */
        private const val MAX_LINE_BYTES = 8 * 1024
    }
}
