/*
 * Shows a product's details in a dialog. The details fragment sits inside a navigation fragment,
 * and the dialog is sized fullscreen or as a smaller popup from a saved style setting. The caller
 * assigns productDetailsFragment before the view is created. onViewCreated then makes this popup
 * its listener and pushes it onto the navigation stack. Touches inside the container are passed on
 * as user actions. Adding to cart validates the form, builds and totals an order item, hands it to
 * the listener and dismisses.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velmeren.DB.Models.DBOrderItem
import com.velmeren.Helpers.ICDevice
import com.velmeren.Helpers.Settings
import com.velmeren.R
import com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant.SelfOrderingMealProductModifiersFragment
import com.velmeren.UI.Shared.Components.PopupFragment
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment

class SelfOrderingItemDetailsPopup : PopupFragment(), BaseProductDetailsFragment.EventListener, UserInterceptFrameLayout.UserActionListener {
    interface EventListener {
        fun onAddItemToCart(orderItem: DBOrderItem?)
        fun onUserAction()
    }

    var listener: EventListener? = null
    /**
     * Must be set before onViewCreated for any content to appear; setOrderItem throws while it is
     * null.
     */
    var productDetailsFragment: BaseProductDetailsFragment? = null
    /**
     * If set to null, onViewCreated attaches no child fragment and the popup stays empty.
     */
    var navigationFragment: NavigationFragment? = NavigationFragment()

    private fun isFullscreenLayout(): Boolean {
        // The meal modifiers fragment is always shown fullscreen, whatever style is saved.
        return PopupType.isFullscreenSelected() || productDetailsFragment is SelfOrderingMealProductModifiersFragment
    }

    override fun getDisplayWidthPercent(): Float {
        // Width fraction: 1 when fullscreen, 0.9 in portrait self-ordering layout, 0.7 otherwise.
        return when {
            isFullscreenLayout() ->
                1f
            ICDevice.ScreenLayout.isPortraitLayoutForSelfOrdering() ->
                0.9f
            else ->
                0.7f
        }
    }

    override fun getDisplayHeightValue(): Int? {
        // Non-tablets count as portrait whatever the screen layout.
        val isPortraitMode = !ICDevice.isTablet() || ICDevice.ScreenLayout.isPortraitLayoutForSelfOrdering()
        // Height wraps its content only in portrait when not fullscreen; every other case returns
        // null.
        return if (isPortraitMode && !isFullscreenLayout()) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            null
        }
    }

    override fun getDisplayHeightPercent(): Float {
        return if (isFullscreenLayout()) {
            1.0f
        } else {
            0.95f
        }
    }

    override fun onStart() {
        super.onStart()

        // Only fullscreen popups replace the window background.
        if (!isFullscreenLayout()) {
            return
        }

        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.user_action_popup_container, container, false)
        val contentView = view.findViewById<UserInterceptFrameLayout>(R.id.container)

        // Every user action the container intercepts reaches onUserAction here.
        contentView.setUserActionListener(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Makes the close and add-to-cart events of the details fragment arrive at this popup.
        productDetailsFragment?.setListener(this)

        navigationFragment?.let { navigationFragment ->
            productDetailsFragment?.let {
                // Pushed without animation so the details are the first page when the navigation
                // fragment appears.
                navigationFragment.pushFragmentAnimated(it, false)
            }

            // The navigation fragment goes into the intercepting container, so touches on its
            // content are reported too.
            childFragmentManager.beginTransaction()
                .replace(R.id.container, navigationFragment)
                .commit()
        }
    }

    // region BaseProductDetailsFragment Events

    override fun onCloseButtonClick() {
        dismiss()
    }

    override fun onAddToCart(modifiersFragment: BaseProductDetailsFragment) {
        modifiersFragment.let {
            // Invalid values keep the popup open and send nothing.
            if (!it.validateItemValues()) {
                return
            }

            val orderItem = it.formToModel()
            // The total is recalculated before handing the item over; a null item is still passed
            // to the listener.
            orderItem?.recalculateTotal(true)

            listener?.onAddItemToCart(orderItem)

            // The window animation is set before dismissing so the exit uses this style.
            dialog?.window?.setWindowAnimations(R.style.CustomDialogAnimation)
            // Dismissal is queued on the view when one exists, otherwise it runs at once.
            view?.post { dismiss() } ?: dismiss()
        }
    }

    // endregion

    // region UserInterceptFrameLayout.UserActionListener

    override fun onUserAction() {
        listener?.onUserAction()
    }

    // endregion

    fun setOrderItem(orderItem: DBOrderItem?) {
        productDetailsFragment!!.setOrderItem(orderItem)
    }

    enum class PopupType (val id: Int, private val titleResId: Int) {
        /**
         * The id is the value stored in Settings; toString returns the localized title.
         */
        Fullscreen(1, R.string.self_ordering_fullscreen_popup_style),
        Popup(2, R.string.self_ordering_general_popup_style);

        override fun toString(): String {
            val title = LocalizationManager.getString(titleResId)
            return title
        }

        companion object {
            private const val SELF_ORDERING_POPUP_STYLE_KEY = "SELF_ORDERING_POPUP_STYLE_KEY"

            fun fromId(id: Int?): PopupType {
                return id?.let {
                    // Null or unknown ids fall back to Fullscreen: fromId(2) gives Popup,
                    // fromId(5) gives Fullscreen.
                    values().firstOrNull { it.id == id } ?: Fullscreen
                } ?: Fullscreen
            }
            fun getAll(): List<PopupType> = values().asList()

            fun save(type: PopupType?) {
                // Saving null stores Fullscreen's id, 1.
                Settings.putInt(SELF_ORDERING_POPUP_STYLE_KEY, type?.id ?: Fullscreen.id)
            }

            fun getSelected(): PopupType {
                // With no saved value, Fullscreen is selected.
                return fromId(Settings.getInt(SELF_ORDERING_POPUP_STYLE_KEY, Fullscreen.id))
            }

            fun isFullscreenSelected(): Boolean {
                return getSelected() == Fullscreen
            }
        }
    }
}
