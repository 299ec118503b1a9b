/*
 * Robolectric tests, on a landscape TV configuration, of signing in through AuthActivity and of
 * how the login state reaches the home screen and mini apps. Every test starts StubServers first.
 * The helpers drive AuthActivity's form by its view ids and ask issuedCode for the verification
 * code. Tests cover phone and email login, a login-gated catalog app opened from MainActivity, the
 * account chip and its dialog, and the bridge's auth.getState and auth.requireLogin calls.
 * authStore is read after each flow to check what was saved or cleared.
 */
package com.valdatro.platform

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.valdatro.platform.auth.AuthActivity
import com.valdatro.platform.auth.AuthStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sign-in with the sign-in stand-in: the login screen, login-gated apps, the account chip and the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AccountTest {
    /**
     * Reads the application's stored login, so it sees what AuthActivity and the bridge save and
     * can also seed a login for MainActivity.
     */
    private val authStore = AuthStore(RuntimeEnvironment.getApplication())

    @Before
    fun startServers() = StubServers.start()

    /**
     * Returns only once the status text contains "在线", so the catalog has loaded before a test
     * clicks a card.
     */
    private fun home(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.text(R.id.statusText).contains("在线") }
        return activity
    }

    /**
     * Fills the account, requests a code, waits for the sent message, then submits code() and
     * waits until the activity finishes or the message leaves the in-progress text. code is a
     * lambda so it runs after a code has been issued. The returned message is the outcome, for
     * example the wrong-code error.
     */
    private fun AuthActivity.login(account: String, code: () -> String): String {
        findViewById<EditText>(R.id.authAccount).setText(account)
        findViewById<Button>(R.id.sendCodeButton).performClick()
        idleUntil { text(R.id.authMessage).startsWith("验证码已发送") }
        findViewById<EditText>(R.id.verificationCode).setText(code())
        findViewById<Button>(R.id.authSubmitButton).performClick()
        idleUntil { isFinishing || text(R.id.authMessage) != "正在验证并登录…" }
        return text(R.id.authMessage)
    }

    @Test
    fun phoneLoginChecksTheNumberCountsDownAndStoresTheAccount() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.findViewById<EditText>(R.id.authAccount).setText("12345")
        auth.findViewById<Button>(R.id.sendCodeButton).performClick()
        // A five-digit number is refused before any code is sent.
        assertEquals("请输入有效的中国大陆手机号", auth.text(R.id.authMessage))

        // Picks a code sure to differ from the issued one: 111111 if the issued code is 000000,
        // otherwise 000000.
        val wrong = auth.login("13800138000") { if (issuedCode("13800138000") == "000000") "111111" else "000000" }
        assertEquals("验证码错误或已过期", wrong)
        // The resend countdown started when the code was sent, keeps running after a wrong code
        // and ticks down from 60 seconds.
        assertEquals("60 秒", auth.text(R.id.sendCodeButton))
        idleUntil { auth.text(R.id.sendCodeButton) == "59 秒" }
        // Retrying in the same activity with the issued code succeeds, and the result intent
        // carries the account.
        auth.findViewById<EditText>(R.id.verificationCode).setText(issuedCode("13800138000"))
        auth.findViewById<Button>(R.id.authSubmitButton).performClick()
        idleUntil { auth.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        assertEquals("13800138000", shadowOf(auth).resultIntent.getStringExtra(AuthActivity.RESULT_ACCOUNT))
        assertTrue(authStore.isLoggedIn())
    }

    @Test
    fun emailLoginKeepsEachTabsDraft() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val account = auth.findViewById<EditText>(R.id.authAccount)
        account.setText("13900139000")
        auth.findViewById<Button>(R.id.emailLoginTab).performClick()
        // Each tab keeps its own draft: the email tab starts empty and the phone tab gets
        // 13900139000 back.
        assertEquals("", account.text.toString())
        account.setText("Viewer@Example.com")
        auth.findViewById<Button>(R.id.phoneLoginTab).performClick()
        assertEquals("13900139000", account.text.toString())
        auth.findViewById<Button>(R.id.emailLoginTab).performClick()
        assertEquals("Viewer@Example.com", account.text.toString())

        auth.login("Viewer@Example.com") { issuedCode("viewer@example.com") }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        // The account is stored lower-cased, matching the address the code was issued for.
        assertEquals("viewer@example.com", authStore.account())
    }

    @Test
    fun aLoginGatedAppOpensAfterLoginAndIsRefocusedOnCancel() {
        // A TV is not in touch mode, so its cards take focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val home = home()
        // Clicking the gated card starts AuthActivity with the app's login reason instead of the
        // mini app.
        home.listItem(R.id.appGrid, "星球跳跃").performClick()
        val login = shadowOf(home).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, login.component!!.className)
        assertEquals("登录后记录成绩", login.getStringExtra(AuthActivity.EXTRA_REASON))
        // Cancelling puts focus back on the same card and starts nothing else.
        shadowOf(home).receiveResult(login, Activity.RESULT_CANCELED, null)
        idleUntil { home.window.decorView.findFocus()?.let { "星球跳跃" in visibleTexts(it) } == true }
        assertNull(shadowOf(home).nextStartedActivity)

        home.listItem(R.id.appGrid, "星球跳跃").performClick()
        val again = shadowOf(home).nextStartedActivity
        // This time the login intent is actually run, and its result is fed back to home, which
        // then starts MiniAppActivity with authMode required.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, again).setup().get()
        auth.login("13700137000") { issuedCode("13700137000") }
        shadowOf(home).receiveResult(again, shadowOf(auth).resultCode, shadowOf(auth).resultIntent)
        idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val app = shadowOf(home).nextStartedActivity
        assertEquals(MiniAppActivity::class.java.name, app.component!!.className)
        assertEquals("required", app.getStringExtra("authMode"))
    }

    @Test
    fun theAccountChipLogsInOrShowsTheAccountDialog() {
        val home = home()
        home.findViewById<View>(R.id.accountStatus).performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Saving a login and delivering an OK result with no data is enough for the chip to show
        // the account.
        authStore.save("token", 7L, "13800138000")
        shadowOf(home).receiveResult(Intent(home, AuthActivity::class.java), Activity.RESULT_OK, null)
        assertEquals("13800138000", home.text(R.id.accountStatus))
        home.findViewById<View>(R.id.accountStatus).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("当前账号：13800138000\nTVmini 0.1.23", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The neutral button ends in a toast naming version 0.1.23, the same version shown in the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "当前已是最新版本 0.1.23" }

        home.findViewById<View>(R.id.accountStatus).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button logs out: the chip returns to the guest text and the stored login is
        // cleared.
        idleUntil { home.text(R.id.accountStatus) == "游客 · 登录" }
        assertFalse(authStore.isLoggedIn())
    }

    @Test
    fun theBridgeReportsTheLoginStateAndAsksForALogin() {
        val none = launchMiniApp().webView()
        // An app launched with the default auth mode may not ask for a login.
        assertEquals("PERMISSION_DENIED", bridgeError(none, "auth.requireLogin"))

        val activity = launchMiniApp(authMode = "optional")
        val web = activity.webView()
        assertFalse(bridgeResult(web, "auth.getState").getBoolean("loggedIn"))
        // The bridge is taken from the WebView so that postMessage can be called with a
        // callbackId, the way a page would call it.
        val bridge = shadowOf(web).getJavascriptInterface("TVMiniNative") as com.valdatro.platform.runtime.MiniAppBridge
        bridge.postMessage(JSONObject().put("method", "auth.requireLogin").put("params", JSONObject().put("reason", "保存进度")).put("callbackId", "login-1").toString())
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val login = shadowOf(activity).nextStartedActivity
        assertEquals("保存进度", login.getStringExtra(AuthActivity.EXTRA_REASON))
        // A cancelled login is answered on the page's callback with USER_CANCELLED.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null)
        idleUntil { shadowOf(web).lastEvaluatedJavascript.contains("USER_CANCELLED") }

        bridge.postMessage(JSONObject().put("method", "auth.requireLogin").put("callbackId", "login-2").toString())
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val second = shadowOf(activity).nextStartedActivity
        // A login is stored before the OK result arrives, so the answer to callback login-2
        // carries loggedIn true.
        loginThroughStub()
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, null)
        idleUntil { shadowOf(web).lastEvaluatedJavascript.contains("login-2") }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"loggedIn\":true"))
        assertTrue(bridgeResult(web, "auth.getState").getBoolean("loggedIn"))
    }
}
