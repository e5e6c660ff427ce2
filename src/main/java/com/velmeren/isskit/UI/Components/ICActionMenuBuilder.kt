/*
 * Shows string items in an AlertDialog pinned to the screen's top end, optionally beside an anchor
 * view. The map and list overloads feed the array overload, which routes taps to a listener and
 * gets the dialog from createActionsMenuDialog; a dismiss listener must be set before a menu is
 * shown to apply to it.
 */
package com.velmeren.isskit.UI.Components

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.WindowManager

open class ICActionMenuBuilder(protected val context: Context) {
    interface ActionMenuListener {
        fun onMenuItemSelected(menuItem: String)
    }

    private var dismissListener: DialogInterface.OnDismissListener? = null

    fun setDismissListener(
        dismissListener: DialogInterface.OnDismissListener?
    ) {
        this.dismissListener = dismissListener
    }

    fun showActionsMenu(
        anchorView: View?, itemsToActions: Map<String, Runnable>
    ) {
        // Labels are the map keys, so the tapped label always finds its Runnable.
        val items = itemsToActions.keys.toTypedArray()

        showActionsMenu(anchorView, items, object : ActionMenuListener {
            override fun onMenuItemSelected(menuItem: String) {
                val runnable = itemsToActions[menuItem]
                runnable?.run()
            }
        })
    }

    fun showActionsMenu(
        anchorView: View?,
        items: List<String>,
        actionMenuListener: ActionMenuListener?
    ) {
        showActionsMenu(anchorView, items.toTypedArray(), actionMenuListener)
    }

    fun showActionsMenu(
        anchorView: View?,
        items: Array<String>,
        actionMenuListener: ActionMenuListener?
    ) {
        val builder = AlertDialog.Builder(context)
        // which is the tapped row index in items, so the listener gets that label; with a null
        // listener a tap only closes the dialog.
        builder.setItems(items) { _: DialogInterface?, which: Int ->
            val selectedItem = items[which]
            actionMenuListener?.onMenuItemSelected(selectedItem)
        }

        val menuDialog = createActionsMenuDialog(anchorView, builder)
        menuDialog.show()
    }

    protected fun createActionsMenuDialog(
        anchorView: View?,
        builder: AlertDialog.Builder
    ): AlertDialog {
        val menuDialog = builder.create()

        val menuWindow = menuDialog.window
        if (menuWindow != null) {
            val params = menuWindow.attributes
            if (params != null) {
                // With END gravity, x is measured from the right edge, so it becomes the gap
                // between the anchor's right side and the screen's right edge.
                params.gravity = Gravity.TOP or Gravity.END
                if (anchorView != null) {
                    val location = IntArray(2)

                    val screenSize = Point()
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                    if (windowManager != null) {
                        val display = windowManager.defaultDisplay
                        if (display != null) {
                            display.getSize(screenSize)
                        }
                    }

                    anchorView.getLocationOnScreen(location)
                    params.y = location[1]
                    // E.g. screen 1080 wide, anchor at x 900 and 100 wide: x = 1080 - 900 - 100 =
                    // 80.
                    params.x = screenSize.x - location[0] - anchorView.width
                    params.verticalMargin = 0f
                    params.horizontalMargin = 0f
                }
            }
            menuWindow.attributes = params
        }
        // The listener is read at creation time, so a later setDismissListener call does not
        // change a dialog already built.
        menuDialog.setOnDismissListener(dismissListener)

        return menuDialog
    }
}
