/*
 * Runs the home screen of a TV launcher for mini apps: a row of category tabs above a four-column
 * grid of app tiles, with a clock, an account label and a status line. The catalog is fetched on a
 * single background thread, and each result is posted back to the main handler. The built-in list
 * stays on screen when the fetch fails or returns nothing. Opening an app runs through update
 * blocking, login gating, an asset entry, a cached launch target, and finally a background
 * install. All rendering comes from the shared displayedApps, homeCategories and selectedTabSlug
 * fields. A back-key guard set up across onResume, onWindowFocusChanged and dispatchKeyEvent
 * protects the home screen after returning from a mini app.
 */
package com.valdatro.platform

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdatro.platform.auth.AuthActivity
import com.valdatro.platform.auth.AuthStore
import com.valdatro.platform.auth.DeviceIdentity
import com.valdatro.platform.databinding.ActivityMainBinding
import com.valdatro.platform.model.HomeTab
import com.valdatro.platform.model.MiniAppCategory
import com.valdatro.platform.model.MiniAppSpec
import com.valdatro.platform.update.HostUpdateManager
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var appAdapter: MiniAppAdapter
    private lateinit var tabAdapter: MiniAppTabAdapter
    /**
     * Every UI change made by executor work is posted here, and the clock refresh chain runs on it
     * too.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Having one worker thread means the catalog fetch and every install run one after another, so
     * a first-time download waits for any fetch already in progress.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val deviceId by lazy { DeviceIdentity.get(applicationContext) }
    /**
     * The first access happens inside refreshCatalog's executor task, so this lazy value and
     * deviceId are usually created off the main thread.
     */
    private val repository by lazy {
        CatalogRepository(
            "https://catalog-api.example",
            deviceId
        )
    }
    private val installer by lazy { MiniAppInstaller(applicationContext) }
    private val myAppsStore by lazy { MyAppsStore(applicationContext) }
    private val authStore by lazy { AuthStore(applicationContext) }
    /**
     * The callback stores whether an update must block use, and openMiniApp refuses to launch
     * anything while that flag is set.
     */
    private val updateManager by lazy {
        HostUpdateManager(activity = this) { blocking ->
            updateBlocking = blocking
        }
    }
    /**
     * Keys are "appId@version", so a new catalog version misses the cache and goes through
     * installer.prepare again. Writes come from the executor thread and reads from the main
     * thread.
     */
    private val cachedTargets = ConcurrentHashMap<String, MiniAppInstaller.LaunchTarget>()

    private var updateBlocking = false
    private var displayedApps: List<MiniAppSpec> = emptyList()
    private var homeCategories: List<MiniAppCategory> = emptyList()
    /**
     * This slug always names an existing tab: renderHome resets it to "all" when the tab it names
     * has disappeared.
     */
    private var selectedTabSlug = "all"
    /**
     * launchMiniApp sets this, and onResume consumes it to refocus the tile and arm the back-key
     * guard.
     */
    private var focusAppOnResume: String? = null
    private var armBackGuardWhenFocused = false
    /**
     * This is an uptime deadline in milliseconds; while SystemClock.uptimeMillis() is below it,
     * back and escape keys are swallowed.
     */
    private var suppressBackUntil = 0L
    private var testMode = false
    private var testCode = ""
    private var pendingAuthApp: MiniAppSpec? = null

    /**
     * The pending app is cleared before any branch runs, so a later login started from the account
     * label cannot reopen it. On success the app goes back through openMiniApp, which now passes
     * the login check. On cancel, its tile just gets focus again.
     */
    private val authLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        updateAccountStatus()
        val pendingApp = pendingAuthApp
        pendingAuthApp = null
        if (result.resultCode == Activity.RESULT_OK && pendingApp != null) {
            openMiniApp(pendingApp)
        } else if (pendingApp != null) {
            focusAppById(pendingApp.appId)
        }
    }

    /**
     * Each run schedules the next one 30 seconds later. onResume removes any queued copy before
     * calling run, so only one chain exists, and onPause stops it.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            mainHandler.postDelayed(this, 30_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A long press toggles the favourite, and the adapter asks the store for the current state
        // when it draws each tile.
        appAdapter = MiniAppAdapter(
            onClick = ::openMiniApp,
            onLongClick = ::toggleFavorite,
            isFavorite = myAppsStore::isFavorite
        )
        binding.appGrid.layoutManager = GridLayoutManager(this, GRID_COLUMNS)
        binding.appGrid.addItemDecoration(GridSpacingItemDecoration(GRID_COLUMNS, dp(12)))
        binding.appGrid.adapter = appAdapter

        tabAdapter = MiniAppTabAdapter(::selectTab)
        binding.categoryTabs.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.categoryTabs.adapter = tabAdapter

        binding.accountStatus.setOnClickListener { openAccount() }
        binding.accountStatus.setOnLongClickListener {
            showDeviceInfo()
            true
        }
        updateAccountStatus()
        // The built-in list is shown before the network call, so the grid is never empty while the
        // catalog loads.
        displayedApps = fallbackApps()
        renderHome(focusFirst = true)
        refreshCatalog()
        updateManager.checkForUpdates(manual = false)
    }

    /**
     * Launch targets already installed on disk are cached for every catalog app during the fetch,
     * so the first tap on them skips the download path.
     */
    private fun refreshCatalog() {
        binding.statusText.text = "●  正在连接目录"
        binding.statusText.setTextColor(getColor(R.color.text_secondary))
        executor.execute {
            try {
                val catalog = repository.fetch()
                val apps = catalog.apps
                apps.forEach { spec ->
                    installer.cachedTarget(spec)?.let { target ->
                        cachedTargets[targetKey(spec)] = target
                    }
                }
                mainHandler.post {
                    // An empty catalog counts as offline, and the list shown so far is kept.
                    if (apps.isNotEmpty()) {
                        testMode = catalog.testMode
                        // A blank server test code falls back to the local hash, so the device
                        // info dialog always shows a code.
                        testCode = catalog.testCode.ifBlank { localTestCode() }
                        // The focused tile is read before the list is replaced. If one had focus
                        // it keeps focus by id; otherwise the first tile gets focus.
                        val focusedApp = appAdapter.focusedAppId(binding.appGrid)
                        // The transfer app is always placed first, whatever the catalog contains.
                        displayedApps = listOf(transferApp()) + apps
                        renderHome(focusFirst = focusedApp == null, focusAppId = focusedApp)
                        if (testMode) {
                            binding.statusText.text = "◆  测试模式 · ${displayedApps.size} 个应用"
                            binding.statusText.setTextColor(Color.parseColor("#FFB56B"))
                        } else {
                            binding.statusText.text = "●  在线 · ${displayedApps.size} 个应用"
                            binding.statusText.setTextColor(getColor(R.color.primary))
                        }
                    } else {
                        showOfflineStatus()
                    }
                }
            } catch (_: Exception) {
                mainHandler.post { showOfflineStatus() }
            }
        }
    }

    /**
     * The checks run in this order: blocking update, then login, then a bundled asset entry, then
     * a cached target. Only when all of these miss does a background prepare run.
     */
    private fun openMiniApp(app: MiniAppSpec) {
        if (updateBlocking) {
            Toast.makeText(this, "请先完成 TVmini 更新", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the exact value "required" triggers the login gate; any other authMode opens
        // without an account.
        if (app.authMode == "required" && !authStore.isLoggedIn()) {
            pendingAuthApp = app
            launchLogin(reason = app.authReason.ifBlank { "登录后进入 ${app.name}" })
            return
        }
        app.assetEntry?.let { assetEntry ->
            launchMiniApp(app, MiniAppInstaller.LaunchTarget(assetEntry))
            return
        }
        cachedTargets[targetKey(app)]?.let { target ->
            launchMiniApp(app, target)
            return
        }
        binding.statusText.text = "首次打开 ${app.name}，正在下载..."
        // A failed prepare caches nothing, so the next tap tries the download again after the
        // report is sent.
        executor.execute {
            try {
                val target = installer.prepare(app)
                cachedTargets[targetKey(app)] = target
                mainHandler.post { launchMiniApp(app, target) }
            } catch (error: Exception) {
                UsageReporter.report(
                    context = applicationContext,
                    appId = app.appId,
                    version = app.version,
                    type = "app_start_failed",
                    errorCode = "PREPARE_FAILED",
                    message = error.message
                )
                mainHandler.post {
                    binding.statusText.text = "打开失败 · 可重试"
                    Toast.makeText(this, error.message ?: "小程序启动失败", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The open is recorded before renderHome, so the "my" tab appears or updates with this app
     * before the mini app covers the screen.
     */
    private fun launchMiniApp(app: MiniAppSpec, target: MiniAppInstaller.LaunchTarget) {
        myAppsStore.recordOpened(app.appId)
        renderHome(focusFirst = false)
        focusAppOnResume = app.appId
        binding.statusText.text = getString(R.string.home_subtitle)
        startActivity(
            Intent(this, MiniAppActivity::class.java)
                .putExtra("appId", app.appId)
                .putExtra("appName", app.name)
                .putExtra("appVersion", app.version)
                .putExtra("assetEntry", target.assetEntry)
                .putExtra("fileEntry", target.fileEntry)
                .putExtra("backBehavior", target.backBehavior)
                .putExtra("authMode", app.authMode)
                .putExtra("authReason", app.authReason)
        )
    }

    private fun launchLogin(reason: String = "登录后可使用排行榜和云端功能") {
        authLauncher.launch(
            Intent(this, AuthActivity::class.java)
                .putExtra("reason", reason)
        )
    }

    /**
     * Logged-out users go straight to login with the default reason, and no pending app is set.
     */
    private fun openAccount() {
        if (!authStore.isLoggedIn()) {
            launchLogin()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("TVmini账号")
            .setMessage("当前账号：${authStore.account()}\nTVmini ${BuildConfig.VERSION_NAME}")
            .setPositiveButton("继续使用", null)
            .setNeutralButton("检查更新") { _, _ -> updateManager.checkForUpdates(manual = true) }
            .setNegativeButton("退出登录") { _, _ ->
                authStore.clear()
                updateAccountStatus()
                Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * This shows the same code that refreshCatalog chose, or the local hash if the catalog has not
     * provided one.
     */
    private fun showDeviceInfo() {
        val code = testCode.ifBlank { localTestCode() }
        AlertDialog.Builder(this)
            .setTitle(if (testMode) "测试设备已启用" else "设备信息")
            .setMessage(
                "测试码：$code\n\n" +
                    if (testMode) {
                        "这台电视会优先获取测试版小程序。" +
                            "长按右上角账号入口可再次查看。"
                    } else {
                        "在 TVeasy 后台的「测试设备」中添加此测试码，即可获取测试版小程序。"
                    }
            )
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * The device id is hashed with SHA-256 over its UTF-8 bytes and written as uppercase hex, two
     * characters per byte. The first 10 characters are kept, which covers the first 5 bytes of the
     * digest; a byte 0x0A becomes "0A".
     */
    private fun localTestCode(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(deviceId.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02X".format(byte) }
            .take(10)

    /**
     * authLauncher results and onResume can arrive before the view is inflated, so nothing is
     * touched until binding exists.
     */
    private fun updateAccountStatus() {
        if (!::binding.isInitialized) return
        binding.accountStatus.text = if (authStore.isLoggedIn()) {
            authStore.account().ifBlank { "已登录" }
        } else {
            "游客 · 登录"
        }
    }

    override fun onResume() {
        super.onResume()
        updateManager.onResume()
        updateAccountStatus()
        mainHandler.removeCallbacks(clockRunnable)
        clockRunnable.run()
        // The first deadline is 6 seconds from resume, which covers a window focus that arrives
        // late or never. onWindowFocusChanged then shortens it.
        focusAppOnResume?.let { appId ->
            focusAppOnResume = null
            armBackGuardWhenFocused = true
            suppressBackUntil = SystemClock.uptimeMillis() + BACK_RETURN_SAFETY_MS
            focusAppById(appId)
        }
    }

    /**
     * When focus returns at uptime 10 000 ms, back is ignored until 13 000 ms. The guard is armed
     * only once per return.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && armBackGuardWhenFocused) {
            armBackGuardWhenFocused = false
            suppressBackUntil = SystemClock.uptimeMillis() + BACK_RETURN_GUARD_MS
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Right after returning from a mini app, swallow back keys so the home screen isn't closed by accident.
        if (SystemClock.uptimeMillis() < suppressBackUntil) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
                return true
            }
            // Any other key press ends the guard early, so a user who is already navigating gets
            // back working again immediately.
            if (event.action == KeyEvent.ACTION_DOWN) {
                suppressBackUntil = 0L
                armBackGuardWhenFocused = false
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        mainHandler.removeCallbacks(clockRunnable)
        super.onPause()
    }

    /**
     * Time and date are formatted with Chinese locales, giving a 24-hour time and a
     * month-day-weekday date.
     */
    private fun updateClock() {
        if (!::binding.isInitialized) return
        val now = Date()
        binding.timeText.text = SimpleDateFormat("HH:mm", Locale.CHINA).format(now)
        binding.dateText.text = SimpleDateFormat("M月d日 EEEE", Locale.SIMPLIFIED_CHINESE).format(now)
    }

    private fun showOfflineStatus() {
        binding.statusText.text = "●  离线 · 使用内置应用"
        binding.statusText.setTextColor(Color.parseColor("#FFB56B"))
    }

    /**
     * For example, id "com.valdatro.samples.weather" at version 1 gives
     * "com.valdatro.samples.weather@1".
     */
    private fun targetKey(app: MiniAppSpec): String = "${app.appId}@${app.version}"

    /**
     * The result is truncated: 12 dp at density 1.5 gives 18 px, and at density 1.33 it gives 15
     * px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun toggleFavorite(app: MiniAppSpec) {
        val isFavorite = myAppsStore.toggleFavorite(app.appId)
        // Unfavouriting on the "my" tab can remove the tile, or move it when the app is only
        // recent, so focus goes to the first tile instead of following the id.
        val focusAppId = if (selectedTabSlug == "my" && !isFavorite) null else app.appId
        renderHome(
            focusFirst = selectedTabSlug == "my" && !isFavorite,
            focusAppId = focusAppId
        )
        Toast.makeText(
            this,
            if (isFavorite) "${app.name} 已添加到我的应用" else "${app.name} 已从收藏移除",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Categories and tabs are rebuilt from displayedApps on every call. The "my" tab appears only
     * when it has apps, and "all" is always added, so the first lookup below cannot fail. Focus
     * goes to an explicit id first, then to the first tile, and to the first tab when the grid is
     * empty.
     */
    private fun renderHome(focusFirst: Boolean = false, focusAppId: String? = null) {
        homeCategories = categorize(displayedApps)
        val myApps = myAppsFor(displayedApps)
        val tabs = buildList {
            add(HomeTab("all", "全部", displayedApps.size, Color.parseColor("#D9FF70")))
            if (myApps.isNotEmpty()) {
                add(HomeTab("my", "我的", myApps.size, Color.parseColor("#D9FF70")))
            }
            homeCategories.forEach { category ->
                add(
                    HomeTab(
                        slug = category.slug,
                        name = category.name,
                        count = category.apps.size,
                        accent = MiniAppVisuals.accentForCategory(category.slug)
                    )
                )
            }
        }
        if (tabs.none { it.slug == selectedTabSlug }) selectedTabSlug = "all"
        val selectedTab = tabs.first { it.slug == selectedTabSlug }
        val visibleApps = appsForTab(selectedTabSlug, myApps)
        tabAdapter.submitList(tabs, selectedTabSlug)
        appAdapter.submitList(visibleApps, selectedTabSlug)
        binding.sectionTitle.text = if (selectedTab.slug == "all") "全部小程序" else selectedTab.name
        binding.sectionCount.text = "${visibleApps.size} 个应用"
        binding.emptyText.visibility = if (visibleApps.isEmpty()) View.VISIBLE else View.GONE
        when {
            focusAppId != null -> appAdapter.requestFocusForApp(binding.appGrid, focusAppId)
            focusFirst && visibleApps.isNotEmpty() -> appAdapter.requestFirstFocus(binding.appGrid)
            focusFirst -> tabAdapter.requestFirstFocus(binding.categoryTabs)
        }
    }

    private fun selectTab(tab: HomeTab) {
        selectedTabSlug = tab.slug
        renderHome(focusFirst = true)
    }

    /**
     * If the app is not visible under the current tab, the selection switches to the app's
     * category, or to "all" if no category holds it, before rendering.
     */
    private fun focusAppById(appId: String) {
        val myApps = myAppsFor(displayedApps)
        if (appsForTab(selectedTabSlug, myApps).any { it.appId == appId }) {
            appAdapter.requestFocusForApp(binding.appGrid, appId)
            return
        }
        selectedTabSlug = homeCategories.firstOrNull { category ->
            category.apps.any { it.appId == appId }
        }?.slug ?: "all"
        renderHome(focusFirst = false, focusAppId = appId)
    }

    /**
     * "all" joins the apps category by category, so its order follows the category sort, not
     * catalog order.
     */
    private fun appsForTab(slug: String, myApps: List<MiniAppSpec>): List<MiniAppSpec> = when (slug) {
        "all" -> homeCategories.flatMap { it.apps }
        "my" -> myApps
        else -> homeCategories.firstOrNull { it.slug == slug }?.apps.orEmpty()
    }

    /**
     * Favourites come first, then recent apps, with duplicates removed and ids missing from the
     * list dropped. Favourites [a, b] with recent [b, c] and c absent gives [a, b].
     */
    private fun myAppsFor(apps: List<MiniAppSpec>): List<MiniAppSpec> {
        val appsById = apps.associateBy { it.appId }
        return (myAppsStore.favoriteIds() + myAppsStore.recentIds())
            .distinct()
            .mapNotNull(appsById::get)
    }

    /**
     * Known slugs get fixed ranks and unknown ones get 100, so "music" (45) sorts before "games"
     * (50) and after every known slug. Ties are broken by the first app's category name. Within a
     * group, apps keep the order of the input list.
     */
    private fun categorize(apps: List<MiniAppSpec>): List<MiniAppCategory> {
        val fixedOrder = mapOf(
            "system" to 0,
            "featured" to 10,
            "tools" to 20,
            "information" to 30,
            "video" to 40,
            "music" to 45,
            "games" to 50
        )
        return apps
            .groupBy { it.category }
            .entries
            .sortedWith(
                compareBy<Map.Entry<String, List<MiniAppSpec>>> {
                    // Two unknown slugs both rank 100, so only the name comparison on the next
                    // line orders them.
                    fixedOrder[it.key] ?: 100
                }.thenBy {
                    it.value.firstOrNull()?.categoryName.orEmpty()
                }
            )
            .map { entry ->
                MiniAppCategory(
                    slug = entry.key,
                    name = entry.value.firstOrNull()?.categoryName ?: entry.key,
                    apps = entry.value
                )
            }
    }

    /**
     * These two entries are all the offline home shows. Both are built with the "system" value, so
     * they group under one category tab.
     */
    private fun fallbackApps(): List<MiniAppSpec> {
        return listOf(
            transferApp(),
            MiniAppSpec(
                "com.valdatro.samples.weather",
                getString(R.string.weather_title),
                getString(R.string.weather_description),
                "builtin",
                1,
                null,
                null,
                0L,
                "miniapps/weather-tv/index.html",
                "system",
                "系统工具"
            )
        )
    }

    /**
     * This entry uses the same app id offline and online, so favourites and recent history for it
     * survive a catalog refresh.
     */
    private fun transferApp(): MiniAppSpec {
        return MiniAppSpec(
            "com.valdatro.system.transfer",
            getString(R.string.transfer_title),
            getString(R.string.transfer_description),
            "builtin",
            1,
            null,
            null,
            0L,
            "miniapps/apk-transfer-tv/index.html",
            "system",
            "系统工具"
        )
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(clockRunnable)
        // This interrupts a running fetch or install and drops queued ones.
        executor.shutdownNow()
        // The update manager is only destroyed when onCreate got as far as inflating the view.
        if (::binding.isInitialized) {
            updateManager.destroy()
        }
        super.onDestroy()
    }

    companion object {
        private const val GRID_COLUMNS = 4
        /**
         * This is the guard length counted from the moment window focus returns.
         */
        private const val BACK_RETURN_GUARD_MS = 3_000L
        /**
         * This upper bound applies from onResume until window focus arrives.
         */
        private const val BACK_RETURN_SAFETY_MS = 6_000L
    }
}
