/*
 * Robolectric tests of MainActivity's home screen against the catalog file under
 * StubServers.dataDir. Each test starts the servers and saves catalog.json, which tests rewrite to
 * shape the catalog, and restoreCatalog writes it back afterwards. launch builds a fresh
 * MainActivity and waits for a status text, and packageDownloads counts package GET lines in the
 * server log. Tests cover tab grouping and filtering, the empty-catalog and test-mode states,
 * downloading and caching a package along with its runtime events, a package failing its SHA-256
 * check, and a version string that must not reach outside its install directory.
 */
package com.valdatro.platform

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

/** The home screen with the catalog stand-in: catalog, tabs and opening downloaded apps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class CatalogTest {
    private val catalogFile = File(StubServers.dataDir, "catalog/catalog.json")
    private lateinit var original: String
    private lateinit var activity: MainActivity

    @Before
    fun startServers() {
        StubServers.start()
        // Read before any test edits the file, so restoreCatalog has the original to write back.
        original = catalogFile.readText()
    }

    @After
    fun restoreCatalog() = catalogFile.writeText(original)

    private fun launch(expectedStatus: String) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.text(R.id.statusText).contains(expectedStatus) }
    }

    /**
     * Counts GET requests under /packages/ whose name starts with the app id and a dash, so an
     * open served from the cache leaves the count unchanged.
     */
    private fun packageDownloads(appId: String) = StubServers.logLines().count { it.startsWith("http GET /packages/$appId-") }

    @Test
    fun catalogAppsAreGroupedIntoTabsInTheFixedOrder() {
        // Listed backwards, with an unranked category and two entries the app must drop.
        val catalog = JSONObject(original)
        val apps = catalog.getJSONArray("apps")
        // Reversing the list checks that tab order comes from the app rather than from the catalog
        // order.
        val reversed = JSONArray((apps.length() - 1 downTo 0).map { apps.getJSONObject(it) })
        // A copy with a new id and category clock adds a category with no fixed rank; it is
        // expected in the last tab.
        reversed.put(JSONObject(apps.getJSONObject(0).toString()).put("appId", "com.valdatro.tools.clock").put("name", "时钟").put("category", "clock").put("categoryName", "时钟"))
        // The original 5 apps plus the clock entry give the 6 in the status text, so these two
        // copies are expected to be dropped.
        reversed.put(JSONObject(apps.getJSONObject(0).toString()).put("appId", "com.valdatro.system.fake"))
        reversed.put(JSONObject(apps.getJSONObject(0).toString()).put("appId", "no.package.app"))
        // Package folders are copied so the clock and system entries have files to serve under
        // their own ids.
        File(StubServers.dataDir, "catalog/apps/com.valdatro.samples.hello").copyRecursively(File(StubServers.dataDir, "catalog/apps/com.valdatro.tools.clock"), true)
        File(StubServers.dataDir, "catalog/apps/com.valdatro.samples.hello").copyRecursively(File(StubServers.dataDir, "catalog/apps/com.valdatro.system.fake"), true)
        catalogFile.writeText(catalog.put("apps", reversed).toString())

        launch("在线")
        assertEquals("●  在线 · 6 个应用", activity.text(R.id.statusText))
        assertEquals(
            listOf("全部", "系统工具", "精选", "资讯", "音乐", "游戏", "时钟"),
            activity.texts(R.id.categoryTabs).filterIndexed { index, _ -> index % 2 == 0 }
        )
        // The transfer app stays first and the weather fallback gives way to the catalog.
        assertEquals("APK 快传", activity.texts(R.id.appGrid)[2])
        assertTrue("天气" !in activity.texts(R.id.appGrid))
    }

    @Test
    fun anEmptyCatalogKeepsTheBuiltInsAndTestModeShowsItsCode() {
        catalogFile.writeText("""{"testMode":true,"testCode":"ABCDE12345","apps":[]}""")
        launch("离线")
        assertEquals("●  离线 · 使用内置应用", activity.text(R.id.statusText))
        // With no catalog apps only the two built-ins remain, both in the same category, so each
        // tab counts 2.
        assertEquals(listOf("全部", "2", "系统工具", "2"), activity.texts(R.id.categoryTabs))

        catalogFile.writeText(JSONObject(original).put("testMode", true).put("testCode", "ABCDE12345").toString())
        launch("测试模式")
        assertEquals("◆  测试模式 · 5 个应用", activity.text(R.id.statusText))
        activity.findViewById<View>(R.id.accountStatus).performLongClick()
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        // With testMode on, a long press on the account chip shows the test code at the top of the
        // dialog.
        assertTrue(message.startsWith("测试码：ABCDE12345\n"))
    }

    @Test
    fun aCatalogAppIsDownloadedCheckedUnpackedAndCached() {
        launch("在线")
        activity.listItem(R.id.appGrid, "你好电视").performClick()
        // On first open the status names the app while its package is being fetched.
        assertEquals("首次打开 你好电视，正在下载...", activity.text(R.id.statusText))
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MiniAppActivity::class.java.name, started.component!!.className)
        // A downloaded app opens from a file under miniapps/appId/version, not from assets.
        assertNull(started.getStringExtra("assetEntry"))
        val entry = File(started.getStringExtra("fileEntry")!!)
        assertTrue(entry.path.endsWith("miniapps/com.valdatro.samples.hello/1.0.0/index.html") && entry.isFile)
        assertEquals("doublePress", started.getStringExtra("backBehavior"))
        assertEquals(1, packageDownloads("com.valdatro.samples.hello"))

        activity.listItem(R.id.appGrid, "你好电视").performClick()
        // The second click reuses the unpacked file, and the download count stays at 1.
        assertEquals(entry.path, shadowOf(activity).nextStartedActivity.getStringExtra("fileEntry"))
        assertEquals(1, packageDownloads("com.valdatro.samples.hello"))

        // The runtime's usage events reach the events endpoint.
        val runtime = Robolectric.buildActivity(MiniAppActivity::class.java, started).setup().get()
        // Calling onPageFinished directly triggers app_start_success; app_start was already sent
        // from onCreate.
        shadowOf(runtime.webView()).webViewClient.onPageFinished(runtime.webView(), started.getStringExtra("fileEntry"))
        idleUntil { StubServers.logLines().any { it.startsWith("event com.valdatro.samples.hello app_start_success ") } }
        assertTrue(StubServers.logLines().any { it.startsWith("event com.valdatro.samples.hello app_start ") })
    }

    @Test
    fun aPackageThatDiffersFromTheCatalogFailsToOpen() {
        launch("在线")
        // Same size, other bytes: only the SHA-256 check can catch it.
        val page = File(StubServers.dataDir, "catalog/apps/com.valdatro.news.daily/index.html")
        page.writeText(page.readText().replace("title>", "eltit>"))
        activity.listItem(R.id.appGrid, "每日新闻").performClick()
        idleUntil { activity.text(R.id.statusText) == "打开失败 · 可重试" }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SHA-256"))
        assertNull(shadowOf(activity).nextStartedActivity)
        idleUntil { StubServers.logLines().any { it.startsWith("event com.valdatro.news.daily app_start_failed ") && "PREPARE_FAILED" in it } }
    }

    @Test
    fun aVersionMadeOfDotsLeavesTheInstalledFilesAlone() {
        // A file is planted in the real 1.0.0 install directory; the test expects the open to fail
        // and this file to stay unchanged.
        val installed = File(RuntimeEnvironment.getApplication().filesDir, "miniapps/com.valdatro.samples.hello/1.0.0/index.html")
        installed.parentFile!!.mkdirs()
        installed.writeText("kept")
        // Version .. is set in both the catalog and the package manifest, so the two still agree.
        catalogFile.writeText(original.replace("\"version\":\"1.0.0\"", "\"version\":\"..\""))
        val manifest = File(StubServers.dataDir, "catalog/apps/com.valdatro.samples.hello/manifest.json")
        val originalManifest = manifest.readText()
        manifest.writeText(originalManifest.replace("\"1.0.0\"", "\"..\""))
        try {
            launch("在线")
            activity.listItem(R.id.appGrid, "你好电视").performClick()
            idleUntil { activity.text(R.id.statusText) == "打开失败 · 可重试" }
            assertEquals("kept", installed.readText())
        } finally {
            // Restored here because restoreCatalog rewrites only catalog.json.
            manifest.writeText(originalManifest)
        }
    }
}
