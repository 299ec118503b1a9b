/*
 * Checks MyAppsStore's two lists on the Robolectric application. Favourites toggle with the newest
 * first. Recents keep eight ids, newest first.
 */
package com.valdatro.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyAppsStoreTest {
    @Test
    fun favouritesToggleAtTheFrontAndRecentsKeepTheNewestEight() {
        val store = MyAppsStore(RuntimeEnvironment.getApplication())
        store.toggleFavorite("app.a")
        store.toggleFavorite("app.b")
        assertEquals(listOf("app.b", "app.a"), store.favoriteIds())
        assertFalse(store.toggleFavorite("app.a"))
        assertEquals(listOf("app.b"), store.favoriteIds())

        (1..10).forEach { store.recordOpened("app.$it") }
        store.recordOpened("app.5")
        // Ten opens leave ids 10 down to 3. Reopening 5 moves it to the front and drops nothing,
        // because it was already in the list.
        assertEquals(listOf("app.5", "app.10", "app.9", "app.8", "app.7", "app.6", "app.4", "app.3"), store.recentIds())
    }
}
