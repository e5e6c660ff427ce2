/*
 * Shows the current company's currency denominations in a list that can be reordered by drag, sums
 * each row's count times face value into a cash total, and saves a new drag order back to the
 * database. Rows are queried off the main thread after the view is laid out and handed to the
 * adapter with submitList. The lambda given to the adapter calls updateTotalCash, and the
 * totalCash setter passes each new total to the listener. During a drag the adapter reorders rows,
 * and the final order is written once the drag ends.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.activeandroid.query.Select
import com.activeandroid.query.Update
import com.velmeren.DB.Models.DBCompany
import com.velmeren.DB.Models.DBCurrencyDenomination
import com.velmeren.Helpers.Money
import com.velmeren.Helpers.ThreadsHelper
import com.velmeren.R
import com.velmeren.UI.Shared.Forms.FormFragment
import com.velmeren.isskit.Helpers.LogManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CurrencyDenominationFragment : FormFragment() {

    interface EventListener {
        fun onDenominationFormDidUpdateTotalAmount(total: Double?)
    }

    /**
     * Every assignment notifies the listener, even when the value is unchanged, so each
     * recalculation is reported.
     */
    private var totalCash: Double = 0.0
        set(value) {
            field = value
            notifyListenerTotalChanged()
        }

    private val adapter: DenominationAdapter by lazy {
        DenominationAdapter(childFragmentManager) { updateTotalCash() }
    }

    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * notifyListenerTotalChanged reads the stored listener back with a cast to EventListener, so
     * totals arrive only if the object also implements ICFragment.EventListener; otherwise the
     * cast here passes null.
     */
    fun setListener(listener: EventListener) {
        super.setListener(listener as? ICFragment.EventListener)
    }

    /**
     * Serializes the adapter's current rows, including the counts the user entered.
     */
    fun getDenominationDetailsJson(): String = SHARED_GSON.toJson(adapter.currentList)

    private fun notifyListenerTotalChanged() {
        (listener as? EventListener)?.onDenominationFormDidUpdateTotalAmount(totalCash)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_currency_denomination, container, false)
    }

    override fun shouldSetFocusOnForm(): Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.denomination_recycler_view)
        val layoutManager = LinearLayoutManager(view.context).apply {
            initialPrefetchItemCount = 4
        }

        recyclerView.apply {
            this.layoutManager = layoutManager
            setHasFixedSize(true)
            setItemViewCacheSize(20)
            recycledViewPool.setMaxRecycledViews(0, 20)
            itemAnimator = null
        }

        recyclerView.adapter = adapter
        getItemTouchHelper(adapter).attachToRecyclerView(recyclerView)

        // Posting defers the load until the view is attached and laid out.
        view.post {
            loadDenominations()
        }
    }

    private fun loadDenominations() {
        // With no current company the list stays empty and the total stays 0.0.
        val company = DBCompany.currentCompany() ?: return

        // Load denominations on background thread
        ThreadsHelper.runOnBackground {
            val denominations = Select().from(DBCurrencyDenomination::class.java)
                .where("currencyId = ?", company.currencyId)
                .orderBy("displayOrder ASC")
                .execute<DBCurrencyDenomination>()

            // Every row starts with a count of zero, whatever was entered before.
            val items = denominations.map {
                DenominationItem(
                    id = it.id.toInt(),
                    name = it.name.toString(),
                    value = it.value,
                    amount = 0
                )
            }

            // Update UI on main thread
            view?.post {
                // The fragment can be removed while the query runs, so the list is only submitted
                // while it is still added and attached.
                if (isAdded && !isDetached) {
                    adapter.submitList(items)
                }
            }
        }
    }

    fun updateTotalCash() {
        // Each row is rounded to cents before it is added, so float error cannot build up across
        // rows; for example, 3 × 0.1 and 2 × 20.0 give 0.30 + 40.00 = 40.30. An empty list gives
        // 0.0.
        totalCash = adapter.currentList.fold(0.0) { acc, item ->
            acc + Money.roundToCents(item.amount * item.value)
        }
    }

    private fun getItemTouchHelper(adapter: DenominationAdapter): ItemTouchHelper {
        // Only up and down drags are allowed, and the swipe flags are 0, so onSwiped never has
        // work to do.
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

            private var displayOrderChanged = false
            private var newDenominationsOrder = listOf<DenominationItem>()

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition

                // NO_POSITION occurs while a holder is waiting for layout, and moving a row onto
                // its own position changes nothing.
                if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION && fromPosition != toPosition) {
                    val wasMoved = adapter.moveItem(fromPosition, toPosition)
                    if (wasMoved) {
                        newDenominationsOrder = adapter.getDisplayedItems()
                        displayOrderChanged = true
                    }
                    return wasMoved
                }

                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)

                // finishDrag runs on both paths so the adapter always leaves its drag state; only
                // a changed order uses the list it returns.
                if (!displayOrderChanged) {
                    adapter.finishDrag()
                    return
                }

                newDenominationsOrder = adapter.finishDrag()
                displayOrderChanged = false

                // The writes run on the IO dispatcher with 1-based positions, so the top row gets
                // displayOrder 1. An exception stops the loop, leaving the rows already written in
                // their new order.
                uiScope.launch(Dispatchers.IO) {
                    try {
                        newDenominationsOrder.forEachIndexed { index, denomination ->
                            Update(DBCurrencyDenomination::class.java)
                                .set("displayOrder = ?", index + 1)
                                .where("id = ?", denomination.id)
                                .execute()
                        }
                    } catch (e: Exception) {
                        LogManager.log(e)
                    }
                }
            }
        })
    }
}
