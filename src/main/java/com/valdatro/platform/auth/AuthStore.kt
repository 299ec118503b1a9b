/*
 * Persists the login session (token, user ID, account and login time) in private preferences and
 * exposes it through getters and a JSON snapshot. The user counts as logged in only when a
 * non-blank token is stored. save refuses a blank token, and clear wipes every key.
 */
package com.valdatro.platform.auth

import android.content.Context
import org.json.JSONObject

class AuthStore(context: Context) {

    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A blank token counts as logged out, and so does the empty default returned when nothing is
     * saved.
     */
    fun isLoggedIn(): Boolean = token().isNotBlank()

    fun token(): String = preferences.getString(KEY_TOKEN, "").orEmpty()

    fun account(): String = preferences.getString(KEY_ACCOUNT, "").orEmpty()

    /**
     * Returns 0 when no user has been saved.
     */
    fun userId(): Long = preferences.getLong(KEY_USER_ID, 0L)

    fun save(token: String, userId: Long, account: String) {
        require(token.isNotBlank()) { "登录凭证不能为空" }
        preferences.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_USER_ID, userId)
            .putString(KEY_ACCOUNT, account)
            .putLong(KEY_LOGGED_IN_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear() {
        // apply writes asynchronously, but later reads from this same preferences object see the
        // cleared values immediately.
        preferences.edit().clear().apply()
    }

    /**
     * With no token this yields {"loggedIn":false,"user":null}. With a token, user holds the
     * stored id and account.
     */
    fun stateJson(): JSONObject {
        val hasToken = isLoggedIn()
        return JSONObject()
            .put("loggedIn", hasToken)
            .put("user", if (hasToken) JSONObject().put("id", userId()).put("account", account()) else JSONObject.NULL)
    }

    companion object {
        private const val PREFERENCES = "tvmini_auth"
        private const val KEY_TOKEN = "session_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_ACCOUNT = "account"
        private const val KEY_LOGGED_IN_AT = "logged_in_at"
    }
}
