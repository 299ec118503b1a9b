/*
 * Immutable value pairing a category slug and name with its MiniAppSpec list.
 */
package com.valdatro.platform.model

data class MiniAppCategory(
    val slug: String,
    val name: String,
    val apps: List<MiniAppSpec>,
)
