/*
 * Shows a horizontal row of home tabs and keeps focus and styling in step as the user moves with a
 * D-pad. submitList replaces the tabs and the selected slug, then rebinds every row. Each
 * ViewHolder colours itself through MiniAppVisuals.tabBackground, based on whether it has focus
 * and whether its slug matches selectedSlug. Clicks report the bound tab to onSelect. Left and
 * right keys scroll the target row into view and then focus it after a short posted delay.
 */
package com.valdatro.platform

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valdatro.platform.databinding.ItemMiniAppTabBinding
import com.valdatro.platform.model.HomeTab

class MiniAppTabAdapter(
    private val onSelect: (HomeTab) -> Unit,
) : RecyclerView.Adapter<MiniAppTabAdapter.ViewHolder>() {
    private val items = mutableListOf<HomeTab>()
    /**
     * Each holder compares its tab's slug with this value in applyStyle; it stays "all" until
     * submitList supplies another.
     */
    private var selectedSlug = "all"

    fun submitList(newItems: List<HomeTab>, selected: String) {
        items.clear()
        items += newItems
        selectedSlug = selected
        // Every row is rebound here, so every visible tab is restyled against the new
        // selectedSlug, not only the rows whose data changed.
        notifyDataSetChanged()
    }

    fun requestFirstFocus(parent: RecyclerView) {
        requestFirstFocus(parent, 0)
    }

    // Retries a few times until the first item's view has been laid out.
    private fun requestFirstFocus(parent: RecyclerView, attempt: Int) {
        // With no items there is nothing to focus, so nothing is posted.
        if (items.isEmpty()) return
        parent.scrollToPosition(0)
        // The first lookup runs with no delay and each retry waits 60 ms; attempts 0 through 5
        // give at most six lookups before the when falls through and gives up.
        parent.postDelayed({
            val target = parent.findViewHolderForAdapterPosition(0)?.itemView
            when {
                target != null -> target.requestFocus()
                attempt < 5 -> requestFirstFocus(parent, attempt + 1)
            }
        }, if (attempt == 0) 0L else 60L)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemMiniAppTabBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(
        private val binding: ItemMiniAppTabBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The listeners are installed in init, before any bind, which is why the click handler
         * checks isInitialized first.
         */
        private lateinit var item: HomeTab

        init {
            binding.root.setOnClickListener { if (::item.isInitialized) onSelect(item) }
            // Only key-down events are handled. Returning false for other keys leaves up, down and
            // centre to the default handling.
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> moveFocus(-1)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> moveFocus(1)
                    else -> false
                }
            }
            // On focus change the holder restyles and scales to 1.05 over 130 ms; it scales back
            // to 1 when focus leaves.
            binding.root.setOnFocusChangeListener { view, hasFocus ->
                applyStyle(hasFocus)
                view.animate()
                    .scaleX(if (hasFocus) 1.05f else 1f)
                    .scaleY(if (hasFocus) 1.05f else 1f)
                    .setDuration(130)
                    .start()
            }
        }

        fun bind(tab: HomeTab) {
            item = tab
            binding.tabTitle.text = tab.name
            binding.tabCount.text = tab.count.toString()
            // This passes the view's current focus state, so a recycled view that still has focus
            // keeps its focused look after rebinding.
            applyStyle(binding.root.isFocused)
        }

        private fun applyStyle(hasFocus: Boolean) {
            val tab = item
            val selected = tab.slug == selectedSlug
            binding.root.background = MiniAppVisuals.tabBackground(
                binding.root.context,
                tab.accent,
                hasFocus,
                selected,
            )
            // A focused or selected tab sits on a light or accent background, so it gets dark
            // text; other tabs get light text on the dark background.
            val active = hasFocus || selected
            binding.tabTitle.setTextColor(Color.parseColor(if (active) "#11151A" else "#F6F7F9"))
            binding.tabCount.setTextColor(Color.parseColor(if (active) "#515B67" else "#929CAA"))
        }

        private fun moveFocus(delta: Int): Boolean {
            // This returns true even without a RecyclerView parent or at either end, so the key is
            // consumed there. For example, pressing left at position 0 gives -1, which is outside
            // items.indices, so focus stays put.
            val recycler = binding.root.parent as? RecyclerView ?: return true
            val targetPosition = bindingAdapterPosition + delta
            if (targetPosition !in items.indices) return true
            // The target is scrolled in first so that its holder exists. If it is still not laid
            // out after 30 ms, the lookup returns null and focus does not move.
            recycler.scrollToPosition(targetPosition)
            recycler.postDelayed({
                recycler.findViewHolderForAdapterPosition(targetPosition)?.itemView?.requestFocus()
            }, 30)
            return true
        }
    }
}
