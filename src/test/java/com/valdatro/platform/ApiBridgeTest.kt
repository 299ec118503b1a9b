/*
 * Robolectric tests of the MiniAppBridge API methods, each run from a MiniAppActivity launched for
 * a given app id against servers started by StubServers. Each test checks a successful call from
 * the owning app and PERMISSION_DENIED from an app launched with the default id. They also check
 * argument errors and upstream errors, which come back as bridge error codes. The tests cover
 * weather, the news feed and articles, random music with audio playback, and the planet-jump
 * leaderboard, which also needs a valid login.
 */
package com.valdatro.platform

import com.valdatro.platform.auth.AuthStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The bridge's API calls through the mini-app API stand-in, each allowed only to its own app. */
@RunWith(RobolectricTestRunner::class)
class ApiBridgeTest {
    @Before
    fun startServers() = StubServers.start()

    @Test
    fun weatherIsForTheWeatherApp() {
        val weather = bridgeResult(launchMiniApp("com.valdatro.samples.weather").webView(), "weather.current")
        assertEquals("北京", weather.getString("city"))
        assertEquals("PERMISSION_DENIED", bridgeError(launchMiniApp().webView(), "weather.current"))
    }

    @Test
    fun newsFeedAndArticlesAreForTheNewsApp() {
        val web = launchMiniApp("com.valdatro.news.daily").webView()
        val first = bridgeResult(web, "news.feed").getJSONArray("items").getJSONObject(0)
        // The article is fetched by the first feed item's id, so the feed and the article must
        // agree on its title.
        val article = bridgeResult(web, "news.article", JSONObject().put("articleId", first.getString("id")))
        assertEquals(first.getString("title"), article.getString("title"))
        assertTrue(article.getString("body").isNotBlank())
        assertEquals("INVALID_ARGUMENT", bridgeError(web, "news.article", JSONObject().put("articleId", " ")))
        assertEquals("NEWS_ARTICLE_REQUEST_FAILED", bridgeError(web, "news.article", JSONObject().put("articleId", "missing")))
        assertEquals("PERMISSION_DENIED", bridgeError(launchMiniApp().webView(), "news.feed"))
    }

    @Test
    fun musicPicksAnAllowedTrackAndPlaysOnlyItsStreams() {
        val web = launchMiniApp("com.valdatro.music.random").webView()
        // The test expects that excluding t3 and one artist leaves t4 as the only pick.
        val byArtist = bridgeResult(web, "music.random", JSONObject().put("exclude", "t3").put("excludeArtists", "林间"))
        assertEquals("t4", byArtist.getString("id"))
        // Excluding all of t1 to t4 leaves nothing to choose, which comes back as
        // MUSIC_REQUEST_FAILED.
        assertEquals("MUSIC_REQUEST_FAILED", bridgeError(web, "music.random", JSONObject().put("exclude", "t1,t2,t3,t4")))
        val track = bridgeResult(web, "music.random", JSONObject().put("exclude", "t1,t2,t4"))
        assertEquals("t3", track.getString("id"))
        val url = track.getString("url")
        // ShadowMediaPlayer needs media info registered for this URL, here 1500 ms long with no
        // preparation delay; otherwise playback of it fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1_500, 0))
        // play answers loading at once; playing comes only after the player has prepared.
        assertEquals("loading", bridgeResult(web, "audio.play", JSONObject().put("url", url)).getString("state"))
        idleUntil { bridgeResult(web, "audio.getStatus").getString("state") == "playing" }
        assertEquals("paused", bridgeResult(web, "audio.pause").getString("state"))
        assertEquals("playing", bridgeResult(web, "audio.resume").getString("state"))
        assertEquals("idle", bridgeResult(web, "audio.stop").getString("state"))
        // A stream URL from another host is refused, even for the music app.
        assertEquals("AUDIO_OPERATION_FAILED", bridgeError(web, "audio.play", JSONObject().put("url", "https://elsewhere.example/a.mp3")))
        assertEquals("PERMISSION_DENIED", bridgeError(launchMiniApp().webView(), "audio.play", JSONObject().put("url", url)))
        assertEquals("PERMISSION_DENIED", bridgeError(launchMiniApp().webView(), "music.random"))
    }

    @Test
    fun leaderboardsNeedThePlanetJumpAppAndALiveLogin() {
        val planet = "com.valdatro.games.planetjump"
        val web = launchMiniApp(planet, authMode = "required").webView()
        // Before any login the leaderboard answers AUTH_REQUIRED, even for the right app in
        // required mode.
        assertEquals("AUTH_REQUIRED", bridgeError(web, "leaderboard.get"))
        loginThroughStub("13600136000")
        val score = JSONObject().put("score", 4200).put("jumps", 31).put("durationMs", 65_000)
        // The first submit of 4200 becomes this account's best.
        assertEquals(4200, bridgeResult(web, "leaderboard.submit", score).getInt("best"))
        val entries = bridgeResult(web, "leaderboard.get", JSONObject().put("period", "all")).getJSONArray("entries")
        assertTrue(entries.toString(), (0 until entries.length()).any { entries.getJSONObject(it).getString("account") == "13600136000" })
        // The score is copied through a string so the original object stays unchanged for the
        // expired-token submit below.
        assertEquals("INVALID_ARGUMENT", bridgeError(web, "leaderboard.submit", JSONObject(score.toString()).put("durationMs", 500)))
        // Both the planet-jump app id and a login-enabled auth mode are needed: the right app with
        // none, or required mode with the default app, are both refused.
        assertEquals("PERMISSION_DENIED", bridgeError(launchMiniApp(planet, authMode = "none").webView(), "leaderboard.get"))
        assertEquals("PERMISSION_DENIED", bridgeError(launchMiniApp(authMode = "required").webView(), "leaderboard.get"))

        // A token the server no longer knows: the login has expired and is cleared.
        val store = AuthStore(RuntimeEnvironment.getApplication())
        store.save("expired-token", 1L, "13600136000")
        assertEquals("AUTH_REQUIRED", bridgeError(web, "leaderboard.submit", score))
        assertFalse(store.isLoggedIn())
    }
}
