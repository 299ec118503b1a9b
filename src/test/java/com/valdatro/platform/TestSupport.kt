package com.valdatro.platform

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.valdatro.platform.auth.AuthStore
import com.valdatro.platform.auth.TveasyAuthClient
import com.valdatro.platform.runtime.MiniAppBridge
import java.io.File
import java.time.Duration
import java.net.Socket
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, a frame at a time, until [condition] holds, letting background threads
 * post their results.
 */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Starts MiniAppActivity as MainActivity.launchMiniApp does. */
fun launchMiniApp(
    appId: String = "com.valdatro.samples.hello",
    assetEntry: String? = "miniapps/weather-tv/index.html",
    fileEntry: String? = null,
    backBehavior: String = MiniAppInstaller.BACK_EXIT,
    authMode: String = "none",
): MiniAppActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MiniAppActivity::class.java)
        .putExtra("appId", appId)
        .putExtra("appName", "示例")
        .putExtra("appVersion", "1.0.0")
        .putExtra("assetEntry", assetEntry)
        .putExtra("fileEntry", fileEntry)
        .putExtra("backBehavior", backBehavior)
        .putExtra("authMode", authMode)
    return Robolectric.buildActivity(MiniAppActivity::class.java, intent).setup().get()
}

fun MiniAppActivity.webView(): WebView = findViewById(R.id.miniAppWebView)

/** Signs in through the sign-in stand-in with the code it printed, and stores the account. */
fun loginThroughStub(account: String = "13800138000") {
    val client = TveasyAuthClient()
    check(client.sendSmsCode(account, "test-device").successful)
    val body = client.smsAuth(account, issuedCode(account), "test-device").body
    AuthStore(RuntimeEnvironment.getApplication())
        .save(body.getString("token"), body.getJSONObject("user").getLong("id"), account)
}

/** The last code that the sign-in stand-in printed for this account. */
fun issuedCode(account: String): String {
    var code: String? = null
    idleUntil { code = StubServers.logLines().lastOrNull { it.startsWith("code $account ") }?.substringAfterLast(' '); code != null }
    return code!!
}

/**
 * FileProvider keeps each authority's folders in a static cache, while Robolectric gives every
 * test new folders: a test that installs through it starts with the cache cleared.
 */
fun clearFileProviderCache() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.texts(id: Int): List<String> = visibleTexts(findViewById(id))

/** The item of a RecyclerView that shows this label. */
fun Activity.listItem(listId: Int, label: String): View {
    val list = findViewById<RecyclerView>(listId)
    return (0 until list.childCount).map(list::getChildAt).first { label in visibleTexts(it) }
}

/** Visible texts of a view tree, in drawing order. */
fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter(String::isNotBlank)
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Posts one bridge message as the page would and returns the answer that the bridge hands to
 * window.TVMiniRuntime.__nativeResult.
 */
fun bridgeCall(webView: WebView, method: String, params: JSONObject = JSONObject(), timeoutMs: Long = 10_000): JSONObject {
    val shadow = shadowOf(webView)
    val bridge = shadow.getJavascriptInterface(MiniAppBridge.JS_INTERFACE_NAME) as MiniAppBridge
    val callbackId = "cb-${System.nanoTime()}"
    bridge.postMessage(JSONObject().put("method", method).put("params", params).put("callbackId", callbackId).toString())
    var answer: JSONObject? = null
    idleUntil(timeoutMs) {
        val script = shadow.lastEvaluatedJavascript.orEmpty()
        val json = script.substringAfter("__nativeResult(", "").substringBeforeLast(");", "")
        answer = json.takeIf { it.contains(callbackId) }?.let(::JSONObject)
        answer != null
    }
    return answer!!
}

/** The result of a bridge call that must succeed. */
fun bridgeResult(webView: WebView, method: String, params: JSONObject = JSONObject()): JSONObject {
    val answer = bridgeCall(webView, method, params)
    check(answer.getBoolean("ok")) { answer.toString() }
    return answer.getJSONObject("result")
}

/** The error code of a bridge call that must be refused. */
fun bridgeError(webView: WebView, method: String, params: JSONObject = JSONObject()): String {
    val answer = bridgeCall(webView, method, params)
    check(!answer.getBoolean("ok")) { answer.toString() }
    return answer.getJSONObject("error").getString("code")
}

/**
 * The stub servers (stubs/server) in their own process on 127.0.0.1:443, serving a copy of
 * stubs/server/data in target/stub-data that tests may change. The process is kept in the system
 * properties, because each Robolectric sandbox loads this object again.
 */
object StubServers {
    val dataDir = File("target/stub-data")
    val log = File("target/stub-server.log")

    fun start() {
        if ((System.getProperties()[PROCESS] as Process?)?.isAlive == true) return
        dataDir.deleteRecursively()
        File("stubs/server/data").copyRecursively(dataDir)
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(
            java, "stubs/server/StubServer.java", dataDir.path,
            System.getProperty("stub.keystore"), System.getProperty("stub.password")
        ).redirectErrorStream(true).redirectOutput(log).start()
        System.getProperties()[PROCESS] = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("127.0.0.1", 443).close() }.isFailure) {
            check(started.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start: ${log.readText()}" }
            Thread.sleep(100)
        }
    }

    /** Stops the servers, so the app finds them unreachable. */
    fun stop() {
        (System.getProperties().remove(PROCESS) as Process?)?.apply { destroy(); waitFor() }
    }

    fun logLines(): List<String> = log.readLines()

    private const val PROCESS = "stub.process"
}
