/*
 * Tests MiniAppActivity directly. Each test launches it through launchMiniApp with chosen extras,
 * then reads its WebView's shadow or calls its bridge. Back handling is driven with raw key events
 * from key and press. Time is advanced on the main looper's shadow, so hint panels and long-press
 * timers expire without real waiting. Bridge calls go through bridgeCall, bridgeResult and
 * bridgeError, which read the answer from the last JavaScript the bridge evaluated.
 */
package com.valdatro.platform

import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The mini-app runtime: loading, back behaviours and the bridge's basic calls. */
@RunWith(RobolectricTestRunner::class)
class MiniAppActivityTest {
    /**
     * Sends one event for BACK unless another key code is given. press sends a down and then an
     * up, making one full key press.
     */
    private fun MiniAppActivity.key(action: Int, keyCode: Int = KeyEvent.KEYCODE_BACK) {
        dispatchKeyEvent(KeyEvent(action, keyCode))
    }

    private fun MiniAppActivity.press() {
        key(KeyEvent.ACTION_DOWN)
        key(KeyEvent.ACTION_UP)
    }

    @Test
    fun runsTheAssetOrFileEntryWithTheBridge() {
        val asset = launchMiniApp().webView()
        assertEquals("file:///android_asset/miniapps/weather-tv/index.html", shadowOf(asset).lastLoadedUrl)
        assertTrue(asset.settings.javaScriptEnabled)
        assertTrue(shadowOf(asset).getJavascriptInterface("TVMiniNative") != null)

        // When there is no asset entry, the file entry is loaded as a file: URI built from its
        // path.
        val file = launchMiniApp(assetEntry = null, fileEntry = "/data/miniapps/app/1.0.0/index.html").webView()
        assertEquals(Uri.fromFile(java.io.File("/data/miniapps/app/1.0.0/index.html")).toString(), shadowOf(file).lastLoadedUrl)
    }

    @Test
    fun aMainFrameLoadErrorShowsTheErrorPanel() {
        val activity = launchMiniApp()
        val client = shadowOf(activity.webView()).webViewClient
        // A minimal request in which only isForMainFrame differs between the two calls below.
        fun request(mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("file:///android_asset/x")
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND
            override fun getDescription() = "net::ERR_FILE_NOT_FOUND"
        }
        val panel = activity.findViewById<View>(R.id.errorPanel)
        client.onReceivedError(activity.webView(), request(false), error)
        // An error on a subresource leaves the panel hidden. Only a main-frame error shows it,
        // with the error's description as the message.
        assertEquals(View.GONE, panel.visibility)
        client.onReceivedError(activity.webView(), request(true), error)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("小程序运行出错", activity.findViewById<TextView>(R.id.errorTitle).text.toString())
        assertEquals("net::ERR_FILE_NOT_FOUND", activity.findViewById<TextView>(R.id.errorMessage).text.toString())

        // With neither entry set, the panel shows at once and no URL is loaded.
        val noEntry = launchMiniApp(assetEntry = null)
        assertEquals(View.VISIBLE, noEntry.findViewById<View>(R.id.errorPanel).visibility)
        assertNull(shadowOf(noEntry.webView()).lastLoadedUrl)
    }

    @Test
    fun backFollowsTheManifestBehaviour() {
        val exit = launchMiniApp()
        exit.press()
        assertTrue(exit.isFinishing)

        val double = launchMiniApp(backBehavior = MiniAppInstaller.BACK_DOUBLE_PRESS)
        double.press()
        assertFalse(double.isFinishing)
        assertEquals(View.VISIBLE, double.findViewById<View>(R.id.backHintPanel).visibility)
        assertEquals("再按一次返回键退出", double.findViewById<TextView>(R.id.backHintText).text.toString())
        // After the hint has gone, a press starts over.
        ShadowLooper.idleMainLooper(2_500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, double.findViewById<View>(R.id.backHintPanel).visibility)
        // After the hint has hidden, the first press only shows it again. The second press, within
        // the hint's time, finishes the activity.
        double.press()
        assertFalse(double.isFinishing)
        double.press()
        assertTrue(double.isFinishing)

        val long = launchMiniApp(backBehavior = MiniAppInstaller.BACK_LONG_PRESS)
        long.key(KeyEvent.ACTION_DOWN)
        // Holding BACK shows a progress bar in the same hint panel, with its own text.
        assertEquals(View.VISIBLE, long.findViewById<View>(R.id.backHintProgress).visibility)
        assertEquals("按住返回键退出", long.findViewById<TextView>(R.id.backHintText).text.toString())
        // Released before the bar is full: cancelled.
        long.key(KeyEvent.ACTION_UP)
        assertEquals(View.GONE, long.findViewById<View>(R.id.backHintPanel).visibility)
        // The activity is still running 1.5 s after the cancelled hold. So releasing the key
        // stopped the timer and did not merely hide the panel.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertFalse(long.isFinishing)
        long.key(KeyEvent.ACTION_DOWN)
        // A new hold finishes the activity within 1 s of looper time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertTrue(long.isFinishing)
    }

    @Test
    fun navigateBackClosesAndCapturedKeysGoToThePage() {
        val activity = launchMiniApp()
        // While remote keys are captured, BACK goes to the page instead of exiting. Closing then
        // takes the page's own navigateBack call.
        val capture = bridgeCall(activity.webView(), "navigation.captureRemoteKeys", JSONObject().put("enabled", true))
        assertTrue(capture.getBoolean("ok"))
        activity.press()
        assertFalse(activity.isFinishing)
        bridgeCall(activity.webView(), "navigateBack")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeBasicsAnswerThePage() {
        val web = launchMiniApp().webView()
        val info = bridgeCall(web, "getSystemInfo")
        assertEquals(true, info.getBoolean("ok"))
        assertEquals("android-tv", info.getJSONObject("result").getString("platform"))
        // appId comes from the launch extra, which launchMiniApp sets to this id by default.
        assertEquals("com.valdatro.samples.hello", info.getJSONObject("result").getString("appId"))

        assertTrue(bridgeCall(web, "ui.toast", JSONObject().put("message", "你好")).getBoolean("ok"))
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
        // A whitespace-only message is refused the same way as a missing one.
        assertEquals("INVALID_ARGUMENT", bridgeError(web, "ui.toast", JSONObject().put("message", " ")))

        // The two refusals have distinct codes. transfer.getStatus, denied here, succeeds in
        // TransferTest, where the app id is the transfer app's.
        assertEquals("METHOD_NOT_ALLOWED", bridgeError(web, "file.read"))
        assertEquals("PERMISSION_DENIED", bridgeError(web, "transfer.getStatus"))
    }

    @Test
    fun storageIsKeptPerAppWithValidKeysAndBoundedValues() {
        val web = launchMiniApp().webView()
        val value = JSONObject().put("best", 12)
        // The value is stored as JSON and read back as an object, not as a string.
        assertTrue(bridgeCall(web, "storage.set", JSONObject().put("key", "save.slot-1").put("value", value)).getBoolean("ok"))
        val found = bridgeResult(web, "storage.get", JSONObject().put("key", "save.slot-1"))
        assertEquals(12, found.getJSONObject("value").getInt("best"))

        // A second app id reading the same key finds nothing, so storage is kept separately for
        // each app.
        val other = launchMiniApp(appId = "com.valdatro.news.daily").webView()
        assertFalse(bridgeResult(other, "storage.get", JSONObject().put("key", "save.slot-1")).getBoolean("found"))

        assertTrue(bridgeCall(web, "storage.remove", JSONObject().put("key", "save.slot-1")).getBoolean("ok"))
        assertFalse(bridgeResult(web, "storage.get", JSONObject().put("key", "save.slot-1")).getBoolean("found"))

        // A slash makes a key invalid, while the dot and dash in save.slot-1 are accepted.
        assertEquals("INVALID_KEY", bridgeError(web, "storage.get", JSONObject().put("key", "a/b")))
        // A set call that has a key but no value is an argument error.
        assertEquals("INVALID_ARGUMENT", bridgeError(web, "storage.set", JSONObject().put("key", "k")))
        // 30,000 characters, which come to 90,000 bytes in UTF-8, are expected to exceed the
        // storage value limit.
        val large = "汉".repeat(30_000)
        assertEquals("VALUE_TOO_LARGE", bridgeError(web, "storage.set", JSONObject().put("key", "k").put("value", large)))
    }
}
