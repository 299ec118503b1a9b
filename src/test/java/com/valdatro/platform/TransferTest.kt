/*
 * Drives the APK transfer mini app's native side. Each test builds a MiniAppActivity with the
 * transfer app's id and page and calls the bridge as the page would. It plays the phone's part
 * with upload, an HTTP PUT to the receiver's port. The last test skips the activity and restarts a
 * LocalTransferServer quickly to check the session state.
 */
package com.valdatro.platform

import android.content.Intent
import android.webkit.WebView
import com.valdatro.platform.transfer.LocalTransferServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The APK transfer app's native side, through the bridge as its page calls it. The phone's upload
 * goes to 127.0.0.1 at the URL's port, never to the LAN address that the URL names.
 */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    /**
     * This init block runs before the activity property below, because Kotlin runs initializers in
     * declaration order. The cache is therefore cleared and install permission removed before the
     * activity exists.
     */
    init {
        clearFileProviderCache()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
    }

    private val activity = Robolectric.buildActivity(
        MiniAppActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MiniAppActivity::class.java)
            .putExtra("appId", "com.valdatro.system.transfer")
            .putExtra("assetEntry", "miniapps/apk-transfer-tv/index.html")
    ).setup().get()
    private val web = activity.findViewById<WebView>(R.id.miniAppWebView)

    private fun upload(url: String, body: ByteArray, token: String? = null, name: String = "app.apk"): Pair<Int, String> {
        val received = URL(url)
        // The token is taken from the session URL unless a test passes a wrong one. The name is
        // appended as it is, and the names used here are plain ASCII.
        val query = "token=${token ?: received.query.substringAfter("token=")}&name=$name"
        val connection = URL("http://127.0.0.1:${received.port}/upload?$query").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        // Fixed-length streaming sends the body with its length up front instead of buffering it
        // first.
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
        val code = connection.responseCode
        // HttpURLConnection throws when inputStream is read on an error status. The text of a 4xx
        // answer is therefore read from errorStream.
        val text = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return code to text
    }

    @Test
    fun receivesInspectsInstallsAndDeletesAnApk() {
        val session = bridgeResult(web, "transfer.startReceiver")
        // Expects a six-digit pairing code and a URL whose token is 32 word characters or dashes.
        assertTrue(session.getString("pairingCode").matches(Regex("\\d{6}")))
        val url = session.getString("url")
        assertTrue(url, url.matches(Regex("http://[\\d.]+:\\d+/\\?token=[\\w-]{32}")))

        val apk = File("target/resources.ap_").readBytes()
        assertEquals(200, upload(url, apk).first)
        val status = bridgeResult(web, "transfer.getStatus")
        assertEquals("received", status.getString("state"))
        // A second APK is read to its end and refused with the reason.
        assertEquals(409 to "Delete the received APK before uploading another", upload(url, ByteArray(1 shl 20)))
        // fileId comes from the status taken before the refused upload, and it stays valid after
        // that refusal.
        val fileId = status.getJSONObject("apk").getString("fileId")

        val info = bridgeResult(web, "package.getInfo", JSONObject().put("fileId", fileId))
        assertEquals("com.valdatro.platform", info.getString("packageName"))
        assertEquals("0.1.23", info.getString("versionName"))
        // These values describe the build's own resource package, uploaded above.
        assertEquals(24L, info.getLong("versionCode"))
        assertEquals(apk.size.toLong(), info.getLong("size"))

        // The installer waits for the unknown-sources permission.
        assertFalse(bridgeResult(web, "package.canInstall").getBoolean("allowed"))
        // Without permission the install is refused. Only the fact that it is an error is checked.
        bridgeError(web, "package.install", JSONObject().put("fileId", fileId))
        bridgeResult(web, "package.openInstallPermission")
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        bridgeResult(web, "package.install", JSONObject().put("fileId", fileId))
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The URI uses the transfers path of the app's FileProvider authority.
        assertTrue(installer.data.toString().startsWith("content://com.valdatro.platform.files/transfers/"))

        assertTrue(bridgeResult(web, "transfer.deleteFile", JSONObject().put("fileId", fileId)).getBoolean("deleted"))
        // Deleting the file takes the receiver back to waiting, and getInfo then fails for the
        // deleted id.
        assertEquals("waiting", bridgeResult(web, "transfer.getStatus").getString("state"))
        bridgeError(web, "package.getInfo", JSONObject().put("fileId", fileId))
        bridgeResult(web, "transfer.stopReceiver")
        assertEquals("stopped", bridgeResult(web, "transfer.getStatus").getString("state"))
    }

    @Test
    fun refusesWrongTokensFilesThatAreNoApkAndOtherNames() {
        val url = bridgeResult(web, "transfer.startReceiver").getString("url")
        // Each refusal has its own status: 403 for a wrong token, 415 for a name without .apk, and
        // 400 for content that is not an APK.
        assertEquals(403, upload(url, byteArrayOf(1), token = "wrong").first)
        assertEquals(415, upload(url, byteArrayOf(1), name = "notes.txt").first)
        val (code, message) = upload(url, "not an apk".toByteArray())
        assertEquals(400, code)
        assertEquals("不是有效的 APK 文件", message)
        // The failed content upload leaves the receiver in the error state.
        assertEquals("error", bridgeResult(web, "transfer.getStatus").getString("state"))
        // After a failed upload the next one is accepted, and a long name keeps its ".apk".
        assertEquals(200, upload(url, File("target/resources.ap_").readBytes(), name = "a".repeat(130) + ".apk").first)
    }

    @Test
    fun aSessionRestartedAtOnceStartsWaiting() {
        // A bare server with no activity or bridge, so start can be called twice with nothing in
        // between.
        val server = LocalTransferServer(RuntimeEnvironment.getApplication())
        // The page's 重新开始 pressed right after a start: the first accept thread first runs
        // when the next session is already up, and must put no error on it.
        repeat(10) {
            server.start()
            server.start()
            Thread.sleep(20)
            // The 20 ms lets the first session's accept thread run. The state must still be
            // waiting after it does.
            assertEquals("waiting", server.statusJson().getString("state"))
        }
        server.destroy()
    }
}
