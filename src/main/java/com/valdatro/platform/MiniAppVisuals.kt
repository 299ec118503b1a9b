/*
 * Holds the platform's accent palette and builds the drawables for cards, icons, badges, category
 * markers and tabs. Known app ids get a fixed accent colour and glyph, and every other app falls
 * back to its category slug or name. The drawable builders derive their tints from one accent
 * colour through withAlpha, which replaces the alpha byte, and darken, which scales each RGB
 * channel. Radii and stroke widths are given in dp and converted to pixels with the display
 * density.
 */
package com.valdatro.platform

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import com.valdatro.platform.model.MiniAppSpec

object MiniAppVisuals {
    private val lime = Color.parseColor("#D9FF70")
    private val blue = Color.parseColor("#62C6FF")
    private val pink = Color.parseColor("#FF82A7")
    private val violet = Color.parseColor("#A895FF")
    private val green = Color.parseColor("#68E7B4")
    private val orange = Color.parseColor("#FFAA67")
    private val yellow = Color.parseColor("#FFD166")

    /**
     * The five listed app ids get fixed accents; any other app takes its category's accent.
     */
    fun accentFor(item: MiniAppSpec): Int = when (item.appId) {
        "com.valdatro.system.transfer" -> lime
        "com.valdatro.samples.weather" -> blue
        "com.valdatro.news.daily" -> orange
        "com.valdatro.music.random" -> pink
        "com.valdatro.games.starcatcher" -> violet
        else -> accentForCategory(item.category)
    }

    /**
     * Unknown slugs share green with "tools".
     */
    fun accentForCategory(slug: String): Int = when (slug) {
        "system", "my" -> lime
        "information", "construction" -> blue
        "video" -> orange
        "music" -> pink
        "games" -> violet
        "tools" -> green
        "featured" -> yellow
        else -> green
    }

    /**
     * Fallback: trim the name, remove spaces and keep the first character. For example, " My Tool"
     * gives "M", and a blank name gives "TV".
     */
    fun iconFor(item: MiniAppSpec): String = when (item.appId) {
        "com.valdatro.system.transfer" -> "⇧"
        "com.valdatro.samples.weather" -> "☀"
        "com.valdatro.news.daily" -> "闻"
        "com.valdatro.music.random" -> "♪"
        "com.valdatro.games.starcatcher" -> "✦"
        else -> item.name.trim().replace(" ", "").take(1).ifBlank { "TV" }
    }

    /**
     * The returned drawable swaps between a light focused card with a 3 dp white border and an
     * accent-tinted dark card.
     */
    fun cardBackground(context: Context, accent: Int): StateListDrawable {
        val focused = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.parseColor("#FFFDFEFF"), Color.parseColor("#FFE9EDF0")),
        ).apply {
            cornerRadius = context.dp(19f)
            setStroke(context.dp(3f).toInt(), Color.WHITE)
        }
        // The unfocused gradient runs from the accent at alpha 68 to an almost opaque dark colour,
        // with a faint accent border at alpha 82.
        val unfocused = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(accent.withAlpha(68), Color.parseColor("#EB111720")),
        ).apply {
            cornerRadius = context.dp(19f)
            setStroke(context.dp(1f).toInt(), accent.withAlpha(82))
        }
        return StateListDrawable().apply {
            // The focused state must be added first, because the empty state set added next
            // matches any state and would otherwise always win.
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), unfocused)
        }
    }

    fun iconBackground(context: Context, accent: Int): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(accent, accent.darken(0.72f)),
        ).apply {
            cornerRadius = context.dp(13f)
        }

    fun badgeBackground(context: Context, accent: Int, focused: Boolean): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A radius far larger than half the view's height gives fully rounded, pill-shaped
            // ends.
            cornerRadius = context.dp(999f)
            // A focused badge is filled with the solid accent; an unfocused one uses the accent at
            // alpha 34 of 255, with a 72-alpha border.
            setColor(if (focused) accent else accent.withAlpha(34))
            setStroke(context.dp(1f).toInt(), if (focused) accent else accent.withAlpha(72))
        }

    fun categoryAccent(context: Context, accent: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = context.dp(999f)
            setColor(accent)
        }

    fun tabBackground(context: Context, accent: Int, focused: Boolean, selected: Boolean): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            when {
                focused -> intArrayOf(Color.parseColor("#FFFDFEFF"), Color.parseColor("#FFE7ECEF"))
                selected -> intArrayOf(accent, accent.darken(0.84f))
                else -> intArrayOf(Color.parseColor("#FF171E28"), Color.parseColor("#FF0D1219"))
            },
        ).apply {
            cornerRadius = context.dp(999f)
            setStroke(
                context.dp(if (focused) 3f else 1f).toInt(),
                if (focused) accent else if (selected) accent.withAlpha(132) else Color.parseColor("#2B3542"),
            )
        }

    /**
     * The alpha is clamped to 0..255 and shifted into the top byte, and the accent's RGB is kept.
     * For example, lime 0xFFD9FF70 with alpha 68 (0x44) becomes 0x44D9FF70.
     */
    private fun Int.withAlpha(alpha: Int): Int =
        alpha.coerceIn(0, 255) shl 24 or (this and 0x00FFFFFF)

    /**
     * Color.rgb returns an opaque colour, so any alpha on the input is dropped. For example, a red
     * channel of 0xD9 (217) times 0.72 becomes 156.
     */
    private fun Int.darken(factor: Float): Int =
        Color.rgb(
            (Color.red(this) * factor).toInt().coerceIn(0, 255),
            (Color.green(this) * factor).toInt().coerceIn(0, 255),
            (Color.blue(this) * factor).toInt().coerceIn(0, 255),
        )

    /**
     * This converts dp to pixels; at density 2.0, 19 dp becomes 38 px.
     */
    private fun Context.dp(value: Float): Float =
        value * resources.displayMetrics.density
}
