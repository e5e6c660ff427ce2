/*
 * Shows the self-ordering menu as a grid, built on MenuItemsFragment with its own item loading,
 * column layout and adapter. Setting searchQuery reloads the grid, and loadMenuItems then fetches
 * products for the parent menu filtered by that query. The column count comes from a stored
 * setting and falls back to the orientation default. The nested adapter binds each product's title
 * and image, and shows its price only when one is set. Long-press is turned off.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velmeren.DB.Models.Menu.DBMenu
import com.velmeren.DB.Models.Menu.DBMenuProduct
import com.velmeren.Helpers.ICDevice
import com.velmeren.Helpers.Money
import com.velmeren.Helpers.Settings
import com.velmeren.R
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.BaseMenuItemsAdapter
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.MenuItemsFragment
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter

class SelfOrderingMenuItemsFragment : MenuItemsFragment() {
    var searchQuery: String? = null
        set(value) {
            field = value
            // Every assignment reloads at once, including setting null, and loadMenuItems reads
            // this field during the reload.
            reloadGrid()
        }

    override fun updateItemImagesVisibility(): Boolean {
        // Images are always turned on here, whatever the base class would decide.
        mShowImages = true
        return false
    }

    override fun createAdapter(items: List<DBMenuProduct.MenuProductItem>): MenuItemsAdapter = MenuItemsAdapter(
        activity,
        items
    )

    override fun getColumnWidth(): Int {
        val padding = resources.getDimensionPixelOffset(R.dimen.page_content_padding)
        val maxSize = resources.getDimensionPixelSize(R.dimen.self_ordering_product_size)
        // For example, 16px of padding and a 200px product size give a column width of 16 * 2 +
        // 200 = 232px.
        return padding * 2 + maxSize // We have left and right padding
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        // A stored count of zero falls back to the orientation default, so the grid never gets
        // zero columns from that case.
        val columnCount = if (numberOfColumns == 0) ICDevice.ScreenLayout.getDefaultColumnCountForOrientation() else numberOfColumns
        return GridLayoutManager(activity, columnCount)
    }

    override fun getNumberOfColumns(): Int {
        // The retail self-ordering grid reads this same key, so both grids share one column
        // setting.
        return Settings.getInt("SELF_ORDERING_MENU_COLUMNS", ICDevice.ScreenLayout.getDefaultColumnCountForOrientation())
    }

    override fun loadMenuItems(parentMenu: DBMenu?): MutableList<DBMenuProduct.MenuProductItem> {
        // The parent id is null when there is no parent menu, and the current search query goes in
        // as the filter.
        return DBMenuProduct.getMenuProductItems(
            parentMenu?.id,
            null,
            searchQuery
        )
    }

    /**
     * Holding an item does nothing on this screen.
     */
    override fun onHoldItemAtIndexPath(indexPath: SectionedGridRecyclerViewAdapter.IndexPath?) {}

    class MenuItemsAdapter(context: Context?, items: List<DBMenuProduct.MenuProductItem>?) : BaseMenuItemsAdapter<MenuItemsAdapter.ViewHolder, DBMenuProduct.MenuProductItem>(context, items) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_so_product, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Null entries are skipped without binding.
            val menuItem = mItems[position] ?: return

            // The online-order name and the ecommerce image win when present; otherwise the plain
            // name and image are used.
            val title = menuItem.onlineOrderName ?: menuItem.name
            holder.bindTitleAndImage(title, menuItem.ecommerceImageUrl ?: menuItem.imageUrl)

            val price = menuItem.price
            holder.priceTextView?.also {
                // A null price hides the view entirely (GONE), while a zero price is still
                // formatted and shown.
                it.text = if (price != null) Money.formatCurrency(price) else null
                it.visibility = if (price != null) View.VISIBLE else View.GONE
            }
        }

        class ViewHolder(view: View) : BaseMenuItemsAdapter.ViewHolder(view) {
            /**
             * Nullable because findViewById returns null when the inflated layout has no such
             * view.
             */
            val priceTextView: TextView? = view.findViewById(R.id.priceTextView)
        }
    }
}
