package com.velmeren.UI.Modules.Register.Subpages.Drawer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.velmeren.R

/** The one Gson the drawer pages write their JSON with (the denomination counts of a drawer count). */
val SHARED_GSON: Gson = Gson()

/** A bill or coin of the company's currency and how many of it were counted. */
data class DenominationItem(
    val id: Int,
    val name: String,
    val value: Double,
    var amount: Int
)

/**
 * The denominations of a drawer count, one row each with its count (minus and plus change it).
 * Rows can be dragged into another order: moveItem moves them on screen only, finishDrag makes the
 * shown order the list's. onTotalChanged runs after every count change.
 */
class DenominationAdapter(
    private val fragmentManager: FragmentManager,
    private val onTotalChanged: () -> Unit
) : ListAdapter<DenominationItem, DenominationAdapter.ViewHolder>(DIFF) {

    private var displayedItems: MutableList<DenominationItem>? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.denomination_name)
        val amountTextView: TextView = itemView.findViewById(R.id.denomination_amount)
        val minusButton: Button = itemView.findViewById(R.id.denomination_minus_button)
        val plusButton: Button = itemView.findViewById(R.id.denomination_plus_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_currency_denomination, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemAt(position)
        holder.nameTextView.text = item.name
        holder.amountTextView.text = item.amount.toString()
        // A count never goes below zero.
        holder.minusButton.setOnClickListener { changeAmount(holder, -1) }
        holder.plusButton.setOnClickListener { changeAmount(holder, 1) }
    }

    override fun getItemCount(): Int = displayedItems?.size ?: super.getItemCount()

    private fun itemAt(position: Int): DenominationItem = displayedItems?.get(position) ?: getItem(position)

    private fun changeAmount(holder: ViewHolder, delta: Int) {
        val position = holder.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        val item = itemAt(position)
        item.amount = maxOf(0, item.amount + delta)
        notifyItemChanged(position)
        onTotalChanged()
    }

    /** Moves a row on screen while it is dragged; false when a position is outside the list. */
    fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
        val items = displayedItems ?: currentList.toMutableList().also { displayedItems = it }
        if (fromPosition !in items.indices || toPosition !in items.indices) return false
        items.add(toPosition, items.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    fun getDisplayedItems(): List<DenominationItem> = displayedItems?.toList() ?: currentList

    /** Ends a drag: the shown order becomes the list's order, which is returned. */
    fun finishDrag(): List<DenominationItem> {
        val items = displayedItems?.toList() ?: return currentList
        // The rows are shown again from the list, which takes the moved order as a whole.
        displayedItems = null
        submitList(null)
        submitList(items)
        return items
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<DenominationItem>() {
            override fun areItemsTheSame(oldItem: DenominationItem, newItem: DenominationItem) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: DenominationItem, newItem: DenominationItem) = oldItem == newItem
        }
    }
}
