/*
 * Immutable value for one home tab; equality, hashCode and copy use all four properties.
 */
package com.valdatro.platform.model

data class HomeTab(
    val slug: String,
    val name: String,
    val count: Int,
    val accent: Int,
)
