/*
 * Collects a phone number or email address and a six-digit code, asks the server to send that code
 * and then to verify it, and returns the signed-in account to the caller. The two tabs flip
 * emailMode, which picks the input type, length limit, validation rule and client call, and each
 * mode keeps its own draft text. Requests run one at a time on a single background thread and post
 * their results back through runOnUiThread. A resend countdown runs on a main-thread handler and
 * is cancelled by bumping countdownGeneration, which mode switches and onDestroy both do.
 */
package com.valdatro.platform.auth

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdatro.platform.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Finishes with RESULT_OK and the stored account under RESULT_ACCOUNT after a successful login, or
 * with RESULT_CANCELED when the user backs out.
 */
class AuthActivity : AppCompatActivity() {
    private lateinit var authStore: AuthStore
    private val api = TveasyAuthClient()
    /**
     * With one thread, a code request and a login request queue behind each other instead of
     * overlapping.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Used only for the countdown ticks, so those callbacks run on the UI thread and may touch
     * views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var account: EditText
    private lateinit var code: EditText
    private lateinit var phoneTab: Button
    private lateinit var emailTab: Button
    private lateinit var sendCode: Button
    private lateinit var submit: Button
    private lateinit var cancel: Button
    private lateinit var hint: TextView
    private lateinit var message: TextView
    private var emailMode = false
    // Bumped to invalidate any running countdown
    private var countdownGeneration = 0
    /**
     * Written in switchMode and read back in updateMode, so switching tabs and returning restores
     * the text typed in each mode.
     */
    private var phoneDraft = ""
    private var emailDraft = ""
    /**
     * An empty value means the hint shows only the standard text.
     */
    private var customReason = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        hideSystemUi()
        authStore = AuthStore(this)
        account = findViewById(R.id.authAccount)
        code = findViewById(R.id.verificationCode)
        phoneTab = findViewById(R.id.phoneLoginTab)
        emailTab = findViewById(R.id.emailLoginTab)
        sendCode = findViewById(R.id.sendCodeButton)
        submit = findViewById(R.id.authSubmitButton)
        cancel = findViewById(R.id.authCancelButton)
        hint = findViewById(R.id.authHint)
        message = findViewById(R.id.authMessage)
        // A missing extra becomes an empty string, and anything longer than 100 characters after
        // trimming is cut.
        customReason = intent.getStringExtra(EXTRA_REASON).orEmpty().trim().take(100)
        phoneTab.setOnClickListener { switchMode(false) }
        emailTab.setOnClickListener { switchMode(true) }
        sendCode.setOnClickListener { requestCode() }
        submit.setOnClickListener { login() }
        cancel.setOnClickListener { cancelLogin() }
        // Must run after every view is bound, since it writes to both tabs, the account field and
        // the hint.
        updateMode()
        account.requestFocus()
    }

    /**
     * Back and Escape are consumed on both key down and key up, but cancelLogin runs only on
     * ACTION_UP, so one press finishes the activity once.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ESCAPE) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_UP) cancelLogin()
        return true
    }

    private fun switchMode(useEmail: Boolean) {
        // Clicking the tab that is already selected does nothing, which keeps the text and any
        // running countdown intact.
        if (emailMode == useEmail) return
        // The text is saved under the mode being left before emailMode changes, because updateMode
        // then overwrites the field with the other mode's draft.
        if (emailMode) emailDraft = account.text.toString() else phoneDraft = account.text.toString()
        emailMode = useEmail
        // A pending countdown tick now sees a stale generation and stops, so it cannot relabel or
        // re-disable the button enabled below.
        countdownGeneration++
        sendCode.text = "获取验证码"
        sendCode.isEnabled = true
        code.setText("")
        message.visibility = View.GONE
        updateMode()
    }

    private fun updateMode() {
        phoneTab.setBackgroundResource(if (emailMode) R.drawable.auth_tab_normal else R.drawable.auth_tab_selected)
        emailTab.setBackgroundResource(if (emailMode) R.drawable.auth_tab_selected else R.drawable.auth_tab_normal)
        phoneTab.setTextColor(getColor(if (emailMode) R.color.text_secondary else R.color.text_primary))
        emailTab.setTextColor(getColor(if (emailMode) R.color.text_primary else R.color.text_secondary))
        account.inputType = if (emailMode) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS else InputType.TYPE_CLASS_PHONE
        // The limits match validAccount: 11 digits for a phone number, plus the two separators of
        // "138 0013-8000" that normalizedAccount strips, and 254 characters for an email address.
        account.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(if (emailMode) 254 else 13))
        account.hint = if (emailMode) "邮箱地址" else "手机号"
        account.setText(if (emailMode) emailDraft else phoneDraft)
        // Places the cursor after the restored draft so typing appends to it.
        account.setSelection(account.length())
        val base = if (emailMode) "邮箱验证码验证后自动注册或登录，与 TVeasy 共用账号" else "短信验证码验证后自动注册或登录，与 TVeasy 共用账号"
        // A custom reason goes on its own line above the standard explanation.
        hint.text = if (customReason.isNotBlank()) "$customReason\n$base" else base
        account.requestFocus()
    }

    private fun normalizedAccount(): String {
        val raw = account.text.toString().trim()
        // Email input is only lowercased, while phone input keeps digits alone, so "138 0013-8000"
        // becomes "13800138000".
        return if (emailMode) raw.lowercase() else raw.replace(Regex("\\D"), "")
    }

    /**
     * A phone number must be 11 digits, starting with 1 and then 3 to 9: 13800138000 passes and
     * 12800138000 fails.
     */
    private fun validAccount(value: String) = if (emailMode) Patterns.EMAIL_ADDRESS.matcher(value).matches() else value.matches(Regex("1[3-9]\\d{9}"))

    private fun requestCode() {
        // Mode and account are captured before the background call, so a tab switch during the
        // request changes neither the call made nor the message shown.
        val targetEmail = emailMode
        val targetAccount = normalizedAccount()
        if (!validAccount(targetAccount)) {
            showMessage(if (targetEmail) "请输入有效的邮箱地址" else "请输入有效的中国大陆手机号", false, false)
            return
        }
        // Success leaves the button disabled until the countdown re-enables it; a failed response
        // or an exception re-enables it at once.
        sendCode.isEnabled = false
        showMessage("正在发送验证码…", false, true)
        val deviceId = DeviceIdentity.get(this)
        executor.execute {
            runCatching {
                if (targetEmail) api.sendEmailCode(targetAccount, deviceId) else api.sendSmsCode(targetAccount, deviceId)
            }.onSuccess { response ->
                runOnUiThread {
                    // Once the activity is finishing, the result is dropped instead of being
                    // written to its views.
                    if (isFinishing) return@runOnUiThread
                    if (response.successful) {
                        showMessage(if (targetEmail) "验证码已发送，请检查邮箱和垃圾邮件" else "验证码已发送，请检查手机短信", true, false)
                        startCountdown()
                        code.requestFocus()
                    } else {
                        showMessage(response.errorMessage, false, false)
                        sendCode.isEnabled = true
                    }
                }
            }.onFailure {
                runOnUiThread {
                    showMessage(it.message ?: "验证码发送失败，请稍后重试", false, false)
                    sendCode.isEnabled = true
                }
            }
        }
    }

    private fun login() {
        val targetEmail = emailMode
        val targetAccount = normalizedAccount()
        val verificationCode = code.text.toString().trim()
        if (!validAccount(targetAccount)) {
            showMessage(if (targetEmail) "请输入有效的邮箱地址" else "请输入有效的中国大陆手机号", false, false)
            return
        }
        // The trimmed code must be exactly six digits, so "12345" and "12a456" are both rejected
        // before any request.
        if (!verificationCode.matches(Regex("\\d{6}"))) {
            showMessage("请输入6位验证码", false, false)
            return
        }
        // Both buttons stay disabled while verifying, so no second login or code request can be
        // queued meanwhile.
        sendCode.isEnabled = false
        submit.isEnabled = false
        showMessage("正在验证并登录…", false, true)
        val deviceId = DeviceIdentity.get(this)
        executor.execute {
            runCatching {
                if (targetEmail) api.emailAuth(targetAccount, verificationCode, deviceId) else api.smsAuth(targetAccount, verificationCode, deviceId)
            }.onSuccess { response ->
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    if (response.successful) {
                        // If the user object is absent, the id falls back to 0 and the account to
                        // the typed value; a missing account field inside user also falls back to
                        // the typed value.
                        val user = response.body.optJSONObject("user")
                        authStore.save(response.body.optString("token"), user?.optLong("id") ?: 0L, user?.optString("account", targetAccount) ?: targetAccount)
                        // The returned account is read back from authStore after save, not taken
                        // from the response directly.
                        setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_ACCOUNT, authStore.account()))
                        finish()
                    } else {
                        showMessage(response.errorMessage, false, false)
                        sendCode.isEnabled = true
                        submit.isEnabled = true
                    }
                }
            }.onFailure {
                runOnUiThread {
                    showMessage(it.message ?: "登录失败，请稍后重试", false, false)
                    sendCode.isEnabled = true
                    submit.isEnabled = true
                }
            }
        }
    }

    private fun startCountdown() {
        // Each countdown takes a fresh generation, and only the runnable holding the current value
        // keeps rescheduling itself.
        val generation = ++countdownGeneration
        // After the first one-second delay the label drops to 59, then one step per tick, until
        // the tick reaching 0 restores the button about 60 seconds after the start.
        var remaining = 60
        sendCode.text = "60 秒"
        handler.postDelayed(object : Runnable {
            override fun run() {
                // A superseded or finishing countdown returns without re-posting, which ends its
                // chain of ticks.
                if (generation != countdownGeneration || isFinishing) return
                remaining--
                if (remaining <= 0) {
                    sendCode.text = "重新获取"
                    sendCode.isEnabled = true
                } else {
                    sendCode.text = "$remaining 秒"
                    handler.postDelayed(this, 1000L)
                }
            }
        }, 1000L)
    }

    private fun showMessage(value: String, success: Boolean, neutral: Boolean) {
        message.visibility = View.VISIBLE
        message.text = value
        // Success wins over neutral, and with both false the message takes the error color.
        message.setTextColor(Color.parseColor(if (success) "#70EDBD" else if (neutral) "#AEB8C6" else "#FF8888"))
    }

    private fun cancelLogin() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun hideSystemUi() {
        // API 30 and above use the insets controller, which is skipped if null; older versions set
        // the deprecated system UI flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }

    override fun onDestroy() {
        // The generation bump and the cleared callbacks both stop the countdown, while shutdownNow
        // drops queued requests and attempts to interrupt a running one.
        countdownGeneration++
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent keys shared with the caller: the account in the result and the optional reason in
         * the launch intent.
         */
        const val RESULT_ACCOUNT = "account"
        const val EXTRA_REASON = "reason"
    }
}
