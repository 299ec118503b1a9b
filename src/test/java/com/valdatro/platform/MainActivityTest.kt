/*
 * Checks the home screen with the stub servers stopped, so it falls back to built-in apps. launch
 * stops the servers, builds MainActivity and idles until the status text reports offline. Each
 * test then reads views through the text, texts and listItem helpers and drives them with clicks
 * and key events. Results reach the views through the main looper, so most steps end in idleUntil
 * on the text they expect.
 */
package com.valdatro.platform

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The home screen with the servers unreachable: built-in apps only. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // StubServers keeps its process across test classes, so the servers are stopped
        // explicitly. Without this, the app could reach servers that an earlier test started.
        StubServers.stop()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Waiting for the offline status means the tabs and grid hold the built-in apps when each
        // test begins.
        idleUntil { activity.text(R.id.statusText).contains("离线") }
    }

    @Test
    fun startShowsClockAccountStatusTabsAndBuiltInApps() {
        assertTrue(activity.text(R.id.timeText).matches(Regex("\\d{2}:\\d{2}")))
        assertTrue(activity.text(R.id.dateText).matches(Regex("\\d+月\\d+日 星期.")))
        assertEquals("游客 · 登录", activity.text(R.id.accountStatus))
        assertEquals("●  离线 · 使用内置应用", activity.text(R.id.statusText))
        // texts flattens each tab's label and count, so two tabs give four strings, each tab with
        // 2 apps.
        assertEquals(listOf("全部", "2", "系统工具", "2"), activity.texts(R.id.categoryTabs))
        assertEquals("全部小程序", activity.text(R.id.sectionTitle))
        // These are the first tile's visible texts in drawing order. take(3) ignores the rest of
        // the grid.
        assertEquals(listOf("⇧", "系统内置", "APK 快传"), activity.texts(R.id.appGrid).take(3))
        assertTrue(activity.texts(R.id.appGrid).containsAll(listOf("天气", "查看当前天气", "系统工具")))
    }

    @Test
    fun choosingATabFiltersTheGrid() {
        activity.listItem(R.id.categoryTabs, "系统工具").performClick()
        idleUntil { activity.text(R.id.sectionTitle) == "系统工具" }
        assertEquals("2 个应用", activity.text(R.id.sectionCount))
        // Inside a category the badge is no longer the category name.
        assertTrue("内置" in activity.texts(R.id.appGrid))
        activity.listItem(R.id.categoryTabs, "全部").performClick()
        idleUntil { activity.text(R.id.sectionTitle) == "全部小程序" }
    }

    @Test
    fun longPressTogglesAFavouriteAndOpenedAppsBecomeRecents() {
        activity.listItem(R.id.appGrid, "天气").performLongClick()
        // The 我的 tab is only present while the app has a favourite or a recent. Its arrival and
        // removal therefore mark each toggle.
        idleUntil { "我的" in activity.texts(R.id.categoryTabs) }
        assertEquals("天气 已添加到我的应用", ShadowToast.getTextOfLatestToast())
        assertTrue("★ 已收藏" in visibleTexts(activity.listItem(R.id.appGrid, "天气")))
        activity.listItem(R.id.appGrid, "天气").performLongClick()
        idleUntil { "我的" !in activity.texts(R.id.categoryTabs) }
        assertEquals("天气 已从收藏移除", ShadowToast.getTextOfLatestToast())

        activity.listItem(R.id.appGrid, "APK 快传").performClick()
        val started = shadowOf(activity).nextStartedActivity
        // Opening an app records it as recent, which brings the 我的 tab back even though no
        // favourite is left.
        assertEquals(MiniAppActivity::class.java.name, started.component!!.className)
        idleUntil { "我的" in activity.texts(R.id.categoryTabs) }
        activity.listItem(R.id.categoryTabs, "我的").performClick()
        idleUntil { activity.text(R.id.sectionTitle) == "我的" }
        assertEquals(listOf("⇧", "最近使用", "APK 快传"), activity.texts(R.id.appGrid).take(3))
        assertEquals("1 个应用", activity.text(R.id.sectionCount))
    }

    @Test
    fun builtInAppsOpenTheirPagesWithTheBridge() {
        for ((name, page) in listOf("天气" to "miniapps/weather-tv/index.html", "APK 快传" to "miniapps/apk-transfer-tv/index.html")) {
            activity.listItem(R.id.appGrid, name).performClick()
            // Each click starts MiniAppActivity. Building it from that intent runs the page the
            // grid passed on.
            val runtime = Robolectric.buildActivity(MiniAppActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val web = shadowOf(runtime.webView())
            assertEquals("file:///android_asset/$page", web.lastLoadedUrl)
            assertTrue(web.getJavascriptInterface("TVMiniNative") != null)
            // The page is read from the activity's own assets, so the file checked is the one its
            // WebView loaded.
            assertTrue(runtime.assets.open(page).bufferedReader().readText().contains("../tvmini-runtime.js"))
        }
    }

    @Test
    fun longPressOnTheAccountChipShowsTheTestCode() {
        activity.findViewById<View>(R.id.accountStatus).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message is a four-character prefix, then ten uppercase hex digits at indexes 4 to
        // 13, then a newline at index 14.
        assertTrue(message, message.startsWith("测试码：") && message.substring(4, 14).matches(Regex("[0-9A-F]{10}")))
        assertEquals('\n', message[14])
    }

    @Test
    fun backIsSwallowedRightAfterReturningFromAMiniAppUntilAnotherKey() {
        activity.listItem(R.id.appGrid, "APK 快传").performClick()
        // Runs the lifecycle of leaving for the mini app and coming back, then gives focus as the
        // window would.
        controller.pause().stop().restart().start().resume()
        activity.onWindowFocusChanged(true)
        // BACK and ESCAPE right after the return are both swallowed. Only after a different key
        // does BACK finish the activity.
        press(KeyEvent.KEYCODE_BACK)
        press(KeyEvent.KEYCODE_ESCAPE)
        assertFalse(activity.isFinishing)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    private fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // idleUntil with a condition that is always true runs one 16 ms looper frame. That lets
        // work posted by the key run before the next press.
        idleUntil { true }
    }
}
