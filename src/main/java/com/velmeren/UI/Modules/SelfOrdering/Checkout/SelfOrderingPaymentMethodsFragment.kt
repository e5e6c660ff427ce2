/*
 * Shows the payment-method choice step of self-ordering checkout. It reuses the self-checkout
 * payments screen with its own page and item layouts. The list keeps only the methods that open
 * one of four payment fragments, and the customer is greeted by name when one is known. A
 * SelfOrderingSubPage helper is bound to the created view and gets the same listener the base
 * class receives, so the host must implement both listener types.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velmeren.Configuration.PaymentMethod
import com.velmeren.R
import com.velmeren.UI.Modules.Register.Payments.Subpages.EMoneyPaymentFragment
import com.velmeren.UI.Modules.Register.Payments.Subpages.SwipePaymentFragment
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentsFragment
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

class SelfOrderingPaymentMethodsFragment : PaymentsFragment() {
    private val subPage = SelfOrderingSubPage()
    private lateinit var welcomeTextView: TextView

    override fun getLayoutResId(): Int = R.layout.fragment_so_payment_methods
    override fun getItemLayoutResId(): Int = R.layout.item_so_payment_method

    /**
     * Combines both listener contracts so a single host object can pass the cast in setListener
     * and still serve the base class.
     */
    interface EventListener : SelfOrderingSubPage.EventListener, PaymentsFragment.EventListener

    @Deprecated("Deprecated in Java")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        // The welcome view is looked up only when the base class inflated a view; otherwise the
        // lateinit stays unset and invalidateView does nothing.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            welcomeTextView = view.findViewById(R.id.welcome_text)
        }
        return view
    }

    @Deprecated("Deprecated in Java")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subPage.init(view)
    }

    override fun invalidateView() {
        // invalidateView can run before the view exists, so it returns until both views are ready.
        if (!::welcomeTextView.isInitialized)
            return
        if (mPaymentMethodsView == null)
            return

        // Methods available for self checkout whose fragmentClass is not one of these four are
        // left out of the list.
        val allowedFragments = listOf(
            SelfOrderingGiftCardPaymentFragment::class.java,
            SwipePaymentFragment::class.java,
            SelfOrderingPinPadFragment::class.java,
            EMoneyPaymentFragment::class.java)

        // The !! throws if no method list is returned for the order.
        val paymentMethods = PaymentMethod.getMethodsAvailableForSelfCheckout(mOrder)!!
            .filter { allowedFragments.contains(it.fragmentClass) }

        // A new adapter is built on every call, so the list always matches the current order.
        mPaymentMethodsView.adapter = PaymentMethodsAdapter(paymentMethods, itemLayoutResId)

        var showWelcomeMessage = false
        // With a full name the text becomes the localized welcome string, a comma and space, then
        // the name; with no customer or no name the view is hidden.
        mOrder.customer?.fullName?.let {
            this.welcomeTextView.text = String.format("%s, %s",
                LocalizationManager.getString(R.string.customer_display_welcome), it)
            showWelcomeMessage = true
        }

        welcomeTextView.visibility = if(showWelcomeMessage) View.VISIBLE else View.GONE
    }

    override fun setListener(listener: ICFragment.EventListener) {
        super.setListener(listener)
        // Throws ClassCastException unless the listener also implements
        // SelfOrderingSubPage.EventListener.
        subPage.listener = listener as SelfOrderingSubPage.EventListener
    }
}
