/*
 * Shows the retail self-ordering product grid, built on InventoryItemsFragment and fed from a
 * database cursor. After the base view is created, search is hidden, and the column count is read
 * from the same setting the restaurant menu uses. Each row inflates the self-ordering product
 * layout. It binds through the restaurant adapter's ViewHolder, so both grids render titles and
 * images the same way.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Retail

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

import com.velmeren.DB.Models.DBProductService
import com.velmeren.Helpers.ICDevice
import com.velmeren.Helpers.Settings
import com.velmeren.R
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment
import com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant.SelfOrderingMenuItemsFragment

class SelfOrderingInventoryItemsFragment : InventoryItemsFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setShowSearch(false)
        // This key is shared with the restaurant self-ordering menu, so one setting sizes both
        // grids.
        mGridView.setNumColumns(Settings.getInt("SELF_ORDERING_MENU_COLUMNS", ICDevice.ScreenLayout.getDefaultColumnCountForOrientation()))
        // Columns stretch to fill the width once the count is fixed.
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH)
        mGridView.invalidate()
    }

    /**
     * Digital tag registration is never offered in self-ordering.
     */
    override fun canRegisterDigitalTags(productService: DBProductService?): Boolean = false

    override fun createItemView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.item_so_product, parent, false)
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // The holder is cached in the view's tag, so findViewById runs only once per recycled
        // view; a tag of any other type makes this cast throw.
        val holder =
            if (view.tag != null) view.tag as SelfOrderingMenuItemsFragment.MenuItemsAdapter.ViewHolder else SelfOrderingMenuItemsFragment.MenuItemsAdapter.ViewHolder(view)
        if (view.tag == null) {
            view.tag = holder
        }

        // A fresh DBProductService is filled from the cursor's current row on every bind.
        val product = DBProductService()
        product.loadFromCursor(cursor)

        val title = product.onlineOrderName ?: product.name
        // Unlike the restaurant adapter, no price is bound here.
        holder.bindTitleAndImage(title, product.ecommerceImageUrl ?: product.imageUrl)
    }
}
