/*
 * Returns a device identifier, preferring the system ANDROID_ID with an "android-" prefix. If that
 * value is null or blank, a random UUID is generated once and stored in private preferences. That
 * UUID is returned with an "install-" prefix on this call and on later ones.
 */
package com.valdatro.platform.auth

import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceIdentity {
    fun get(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) {
            return "android-$androidId"
        }
        val preferences = context.getSharedPreferences("tvmini_device", Context.MODE_PRIVATE)
        val fallback = preferences.getString("fallback_id", null)
        if (fallback != null) {
            return "install-$fallback"
        }
        val generated = UUID.randomUUID().toString()
        preferences.edit().putString("fallback_id", generated).apply()
        return "install-$generated"
    }
}
