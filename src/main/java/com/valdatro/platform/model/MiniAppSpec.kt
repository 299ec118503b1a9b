/*
 * Immutable description of one mini app and its downloadable package, where packageUrl and sha256
 * may be null.
 */
package com.valdatro.platform.model

/**
 * Callers may omit the last six properties, which then take the defaults shown, such as category
 * "featured".
 */
data class MiniAppSpec(
    val appId: String,
    val name: String,
    val summary: String,
    val version: String,
    val versionCode: Int,
    val packageUrl: String?,
    val sha256: String?,
    val packageSize: Long,
    val assetEntry: String? = null,
    val category: String = "featured",
    val categoryName: String = "精选",
    val authMode: String = "none",
    val authReason: String = "",
)
