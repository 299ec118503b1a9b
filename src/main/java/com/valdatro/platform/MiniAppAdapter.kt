/*
 * Shows mini-app cards in a RecyclerView and moves focus to a chosen card for key-driven
 * navigation. submitList replaces the whole list and the category slug. bind then picks each
 * card's badge from favorite status, the slug and the app's fields, and restyles the card whenever
 * its focus changes. Focus requests scroll first, then retry through the view's message queue
 * until the target's view holder has been laid out.
 */
package com.valdatro.platform

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valdatro.platform.databinding.ItemMiniAppCardBinding
import com.valdatro.platform.model.MiniAppSpec

class MiniAppAdapter(
    private val onClick: (MiniAppSpec) -> Unit,
    private val onLongClick: (MiniAppSpec) -> Unit,
    private val isFavorite: (String) -> Boolean,
) : RecyclerView.Adapter<MiniAppAdapter.ViewHolder>() {
    private val items = mutableListOf<MiniAppSpec>()
    /**
     * Set by submitList and compared against "my" and "all" while choosing badges.
     */
    private var categorySlug: String = ""

    /**
     * Copies newItems, so later changes to the caller's list do not reach the adapter, and redraws
     * every row because no diffing is done.
     */
    fun submitList(newItems: List<MiniAppSpec>, categorySlug: String) {
        items.clear()
        items.addAll(newItems)
        this.categorySlug = categorySlug
        notifyDataSetChanged()
    }

    fun requestFocusForApp(parent: RecyclerView, appId: String) = requestFocusForApp(parent, appId, 0)

    /**
     * Returns null when nothing in parent has focus or the focused item's position is no longer
     * valid, because getOrNull turns -1 into null.
     */
    fun focusedAppId(parent: RecyclerView): String? {
        val focused = parent.findFocus() ?: return null
        val position = parent.getChildViewHolder(focused).bindingAdapterPosition
        return items.getOrNull(position)?.appId
    }

    fun requestFirstFocus(parent: RecyclerView) = requestFirstFocus(parent, 0)

    /**
     * Attempt 0 runs on the next message-loop pass and each later attempt waits 60 ms. Retries
     * stop after attempt 5, so six tries span roughly 300 ms before giving up silently.
     */
    private fun requestFirstFocus(parent: RecyclerView, attempt: Int) {
        if (items.isEmpty()) return
        parent.scrollToPosition(0)
        parent.postDelayed(
            {
                val holder = parent.findViewHolderForAdapterPosition(0)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else if (attempt < 5) {
                    requestFirstFocus(parent, attempt + 1)
                }
            },
            if (attempt == 0) 0 else 60L,
        )
    }

    /**
     * Uses the same retry scheme as requestFirstFocus, keyed on the first item with appId; an
     * unknown id does nothing. The position is captured once, so a submitList during retries would
     * focus whatever now sits there.
     */
    private fun requestFocusForApp(parent: RecyclerView, appId: String, attempt: Int) {
        val targetPosition = items.indexOfFirst { it.appId == appId }
        if (targetPosition < 0) return
        parent.scrollToPosition(targetPosition)
        parent.postDelayed(
            {
                val holder = parent.findViewHolderForAdapterPosition(targetPosition)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else if (attempt < 5) {
                    requestFocusForApp(parent, appId, attempt + 1)
                }
            },
            if (attempt == 0) 0 else 60L,
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemMiniAppCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(
        private val binding: ItemMiniAppCardBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: MiniAppSpec) {
            val accent = MiniAppVisuals.accentFor(item)
            binding.title.text = item.name
            binding.summary.text = item.summary
            binding.iconText.text = MiniAppVisuals.iconFor(item)
            binding.iconText.background = MiniAppVisuals.iconBackground(binding.root.context, accent)
            // The first matching case wins, so a favorite in the "all" category shows the favorite
            // label, not its category name.
            binding.badge.text = when {
                // isFavorite is read only while binding, so a change in favorites shows only after
                // the row is bound again.
                isFavorite(item.appId) -> "★ 已收藏"
                categorySlug == "my" -> "最近使用"
                item.appId == "com.valdatro.system.transfer" -> "系统内置"
                categorySlug == "all" -> item.categoryName
                item.assetEntry != null -> "内置"
                else -> "v${item.version}"
            }
            binding.root.background = MiniAppVisuals.cardBackground(binding.root.context, accent)
            binding.root.setOnClickListener { onClick(item) }
            binding.root.setOnLongClickListener {
                onLongClick(item)
                true
            }
            // A recycled view can already hold focus, so the style is applied now instead of
            // waiting for a focus change.
            applyFocusStyle(binding.root.isFocused, accent)
            // Set again on every bind so the listener uses this item's accent, not that of the
            // item the view last showed.
            binding.root.setOnFocusChangeListener { view, hasFocus ->
                applyFocusStyle(hasFocus, accent)
                view.animate()
                    .scaleX(if (hasFocus) 1.05f else 1f)
                    .scaleY(if (hasFocus) 1.05f else 1f)
                    .translationZ(if (hasFocus) 18f else 0f)
                    .setDuration(145)
                    .start()
            }
        }

        /**
         * Focused cards get dark text and unfocused ones light text, and the badge switches
         * between near-black and the accent color.
         */
        private fun applyFocusStyle(hasFocus: Boolean, accent: Int) {
            binding.title.setTextColor(Color.parseColor(if (hasFocus) "#101318" else "#F6F7F9"))
            binding.summary.setTextColor(Color.parseColor(if (hasFocus) "#626A76" else "#8F98A7"))
            binding.badge.setTextColor(if (hasFocus) Color.parseColor("#0A0D10") else accent)
            binding.badge.background = MiniAppVisuals.badgeBackground(binding.root.context, accent, hasFocus)
        }
    }

}
