/*
 * Keeps two lists of app ids, favourites and recently opened, as JSON array strings in private
 * SharedPreferences. Every query parses the stored string again, so no list is cached in memory.
 * Updates read the current list, change it, and write it back with duplicates removed, newest
 * first.
 */
package com.valdatro.platform

import android.content.Context
import org.json.JSONArray

class MyAppsStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun favoriteIds(): List<String> = readIds(KEY_FAVORITES)

    fun recentIds(): List<String> = readIds(KEY_RECENTS)

    fun isFavorite(appId: String): Boolean = favoriteIds().contains(appId)

    /**
     * This returns the new state. An id that was present is removed and false is returned; an
     * absent id is put at the front and true is returned.
     */
    fun toggleFavorite(appId: String): Boolean {
        val next = favoriteIds().toMutableList()
        val favorite = next.remove(appId).not()
        if (favorite) next.add(0, appId)
        writeIds(KEY_FAVORITES, next)
        return favorite
    }

    /**
     * The opened id moves to the front and the list is cut to 8; an app at index 3 moves to index
     * 0.
     */
    fun recordOpened(appId: String) {
        val next = recentIds().toMutableList()
        next.remove(appId)
        next.add(0, appId)
        writeIds(KEY_RECENTS, next.take(MAX_RECENT_APPS))
    }

    private fun readIds(key: String): List<String> {
        val raw = preferences.getString(key, null) ?: return emptyList()
        // Malformed JSON yields an empty list instead of throwing, and blank or repeated ids are
        // skipped while reading.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val id = array.optString(index).trim()
                    if (id.isNotEmpty() && !contains(id)) add(id)
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun writeIds(key: String, ids: List<String>) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        preferences.edit().putString(key, JSONArray(ids.distinct()).toString()).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "tvmini_my_apps"
        const val KEY_FAVORITES = "favorite_app_ids"
        const val KEY_RECENTS = "recent_app_ids"
        const val MAX_RECENT_APPS = 8
    }
}
