/*
 * Hosts one mini app in a WebView. onCreate reads the launch extras and enables JavaScript, DOM
 * storage and file access. It installs a WebViewClient that reports start success or a main-frame
 * load failure, attaches a MiniAppBridge to the page, and then loads the entry from assets or from
 * a file path. The bridge calls back into the activity to close it, to open AuthActivity for a
 * login whose result returns through completeLogin, and to switch remote-key capture on or off.
 * dispatchKeyEvent sends back and escape either into the page or through the configured back
 * behavior, and one main-looper Handler runs the hint and long-press timers. Usage events go to
 * UsageReporter tagged with the app id and version. onDestroy clears pending timers and tears down
 * the bridge and the WebView.
 */
package com.valdatro.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.valdatro.platform.auth.AuthActivity
import com.valdatro.platform.databinding.ActivityMiniAppBinding
import com.valdatro.platform.runtime.MiniAppBridge
import java.io.File

class MiniAppActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMiniAppBinding
    private lateinit var bridge: MiniAppBridge
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy because intent is only set once the activity is attached, after construction; a missing
     * appId or appVersion becomes an empty string, which report then sends.
     */
    private val appId by lazy { intent.getStringExtra("appId").orEmpty() }
    private val appVersion by lazy { intent.getStringExtra("appVersion").orEmpty() }
    /**
     * A missing extra falls back to BACK_EXIT, and any value other than the double-press and
     * long-press constants also ends in the plain finish branch of dispatchKeyEvent.
     */
    private val backBehavior by lazy { intent.getStringExtra("backBehavior") ?: MiniAppInstaller.BACK_EXIT }

    /**
     * Set by the bridge through onRemoteKeyCaptureChanged; while true and the page has not failed,
     * the back key goes to the page as Escape.
     */
    private var captureRemoteKeys = false
    /**
     * Set only by showError; it both blocks app_start_success and turns remote-key capture off.
     */
    private var pageFailed = false
    private var startReported = false
    /**
     * Non-null while an AuthActivity launch is outstanding; it holds the page's callback id, and
     * it is cleared before completeLogin so a new request can start.
     */
    private var pendingLoginCallback: String? = null

    /**
     * Registered as a property initializer because the result API needs registration before the
     * activity is started. A result with no pending callback is dropped, and only RESULT_OK counts
     * as success, so cancel or back reports false.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callbackId = pendingLoginCallback ?: return@registerForActivityResult
        pendingLoginCallback = null
        bridge.completeLogin(callbackId, result.resultCode == Activity.RESULT_OK)
    }

    /**
     * Both actions are held as single Runnable instances so removeCallbacks can cancel exactly the
     * ones that were posted.
     */
    private val hideBackHint = Runnable { binding.backHintPanel.visibility = View.GONE }
    private val longPressExit = Runnable { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMiniAppBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val appName = intent.getStringExtra("appName").orEmpty()
        val authReason = intent.getStringExtra("authReason").orEmpty()
        // Sent before anything loads, so it goes out even when the entry is missing or the page
        // fails.
        report("app_start")

        val webView = binding.miniAppWebView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // onPageFinished also follows a failed load, so success is only reported once and
                // never after a main-frame error.
                if (pageFailed || startReported) return
                startReported = true
                report("app_start_success")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Subresource errors are ignored; only a failure of the page itself replaces the
                // WebView with the error panel.
                if (request?.isForMainFrame != true) return
                val description = error?.description?.toString().orEmpty()
                report("runtime_crash", "PAGE_LOAD_FAILED", description)
                showError(description)
            }
        }
        bridge = MiniAppBridge(
            activity = this,
            appId = appId,
            webView = webView,
            authMode = intent.getStringExtra("authMode") ?: MiniAppInstaller.AUTH_NONE,
            onNavigateBack = { finish() },
            onRequireLogin = { callbackId, reason ->
                if (pendingLoginCallback != null) {
                    // One login screen at a time; a request made while it is open is refused.
                    bridge.completeLogin(callbackId, false)
                } else {
                    pendingLoginCallback = callbackId
                    // The shown reason falls back from the page's reason, to the authReason extra,
                    // to a default naming appName; a blank reason with authReason "登录后记录成绩" shows
                    // that text.
                    loginLauncher.launch(
                        Intent(this, AuthActivity::class.java).putExtra(
                            AuthActivity.EXTRA_REASON,
                            reason.ifBlank { authReason.ifBlank { "登录后继续使用 $appName" } }
                        )
                    )
                }
            },
            onRemoteKeyCaptureChanged = { enabled -> captureRemoteKeys = enabled }
        )
        // Added before loadUrl, since a JavaScript interface becomes visible to pages only from
        // the next load onward.
        webView.addJavascriptInterface(bridge, MiniAppBridge.JS_INTERFACE_NAME)

        val assetEntry = intent.getStringExtra("assetEntry")
        val fileEntry = intent.getStringExtra("fileEntry")
        // assetEntry wins when both extras are present; with neither, the error panel shows, no
        // page loads and success is never reported.
        when {
            assetEntry != null -> webView.loadUrl("file:///android_asset/$assetEntry")
            fileEntry != null -> webView.loadUrl(Uri.fromFile(File(fileEntry)).toString())
            else -> showError("缺少小程序入口文件")
        }
        // Focus goes to the WebView so that remote key presses reach the page.
        webView.requestFocus()
    }

    /**
     * While the page captures remote keys, back reaches it as an Escape keydown/keyup, because
     * the WebView never forwards KEYCODE_BACK to web content. Otherwise back and escape follow the
     * app's backBehavior and are always consumed here.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return super.dispatchKeyEvent(event)
        }
        // A failed page cannot release the capture, so it is ignored once the error panel shows.
        if (captureRemoteKeys && !pageFailed) {
            // The Escape key goes through normal dispatch to the focused page; only the back key
            // needs its code rewritten.
            if (event.keyCode == KeyEvent.KEYCODE_ESCAPE) return super.dispatchKeyEvent(event)
            // The copy keeps action, times, repeat count and meta state, so the page sees the same
            // down/up sequence with only the key code changed.
            binding.miniAppWebView.dispatchKeyEvent(
                KeyEvent(
                    event.downTime,
                    event.eventTime,
                    event.action,
                    KeyEvent.KEYCODE_ESCAPE,
                    event.repeatCount,
                    event.metaState
                )
            )
            // Consumed whether or not the page handles it, so back never closes the activity while
            // capture is on.
            return true
        }
        when (backBehavior) {
            // Acting only on ACTION_UP means a held key that auto-repeats does not count as
            // several presses.
            MiniAppInstaller.BACK_DOUBLE_PRESS -> if (event.action == KeyEvent.ACTION_UP) onDoublePressBack()
            MiniAppInstaller.BACK_LONG_PRESS -> when {
                // A repeatCount of 0 starts the timer once per hold and auto-repeat downs are
                // ignored; releasing before LONG_PRESS_MS (1 s) cancels the exit.
                event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> startLongPressExit()
                event.action == KeyEvent.ACTION_UP -> cancelLongPressExit()
            }
            else -> if (event.action == KeyEvent.ACTION_UP) finish()
        }
        // Consumed in every branch, including the ACTION_DOWN events that the double-press and
        // exit modes ignore.
        return true
    }

    private fun onDoublePressBack() {
        // A second press while the hint still shows closes the app.
        if (binding.backHintPanel.visibility == View.VISIBLE) {
            finish()
            return
        }
        showBackHint(getString(R.string.back_hint_double_press), showProgress = false)
        handler.postDelayed(hideBackHint, BACK_HINT_MS)
    }

    /**
     * The progress bar fills by scaleX from the left edge. Exit is timed by the handler, not the
     * animation, so it still takes the full hold when system animations are turned off.
     */
    private fun startLongPressExit() {
        showBackHint(getString(R.string.back_hint_long_press), showProgress = true)
        val progress = binding.backHintProgress
        progress.pivotX = 0f
        progress.scaleX = 0f
        progress.animate().scaleX(1f).setDuration(LONG_PRESS_MS).start()
        handler.postDelayed(longPressExit, LONG_PRESS_MS)
    }

    private fun cancelLongPressExit() {
        // Releasing early drops the pending finish and stops the bar at its current width before
        // the panel hides.
        handler.removeCallbacks(longPressExit)
        binding.backHintProgress.animate().cancel()
        binding.backHintPanel.visibility = View.GONE
    }

    private fun showBackHint(text: String, showProgress: Boolean) {
        // Removes any pending hide so that an older double-press timer cannot hide a hint that was
        // just shown.
        handler.removeCallbacks(hideBackHint)
        binding.backHintText.text = text
        binding.backHintProgress.visibility = if (showProgress) View.VISIBLE else View.GONE
        binding.backHintPanel.visibility = View.VISIBLE
    }

    private fun showError(message: String) {
        // Set first so that a later onPageFinished cannot report success, and so dispatchKeyEvent
        // stops forwarding back to the page.
        pageFailed = true
        binding.miniAppWebView.visibility = View.GONE
        binding.errorTitle.text = getString(R.string.runtime_error)
        binding.errorMessage.text = message
        binding.errorPanel.visibility = View.VISIBLE
    }

    private fun report(eventType: String, errorCode: String? = null, errorMessage: String? = null) {
        UsageReporter.report(
            context = applicationContext,
            appId = appId,
            version = appVersion,
            type = eventType,
            errorCode = errorCode,
            message = errorMessage
        )
    }

    override fun onDestroy() {
        // Drops pending hint and exit runnables so that none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        bridge.destroy()
        val webView = binding.miniAppWebView
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val BACK_HINT_MS = 2_000L
        private const val LONG_PRESS_MS = 1_000L
    }
}
