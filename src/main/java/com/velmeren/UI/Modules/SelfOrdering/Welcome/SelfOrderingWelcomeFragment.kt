/*
 * Shows the self-ordering welcome screen. It has an auto-sliding background built from up to three
 * image URLs and an optional title, both taken from the current self-checkout record.
 * invalidateView fills the screen, once in onCreateView after the lateinit views are assigned, and
 * again whenever a DBSelfCheckout data-change broadcast arrives. A tap anywhere on the screen goes
 * to the host through EventListener.
 */
package com.velmeren.UI.Modules.SelfOrdering.Welcome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velmeren.DB.Models.DBSelfCheckout
import com.velmeren.R
import com.velmeren.UI.Shared.Controls.ImageAutoSlider
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

class SelfOrderingWelcomeFragment : ICFragment() {
    private lateinit var imageSlider: ImageAutoSlider
    private lateinit var welcomeTitle: TextView

    /**
     * Refreshes the screen when self-checkout data changes; it relies on the lateinit views
     * already being assigned.
     */
    private val mSelfCheckoutDataDidChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            invalidateView()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_so_welcome, container, false) ?: return null

        imageSlider = view.findViewById(R.id.selfOrderingWelcomeBackground)
        welcomeTitle = view.findViewById(R.id.welcomeTitle)

        // Hides the enclosing navigation fragment's divider when there is one.
        navigationFragment?.showDivider(false)
        invalidateView()
        // The listener is on the root view, so a tap anywhere counts.
        view.setOnClickListener {
            listener?.onWelcomeScreenClicked()
        }
        return view
    }

    @Deprecated("Deprecated in Java")
    override fun onDetach() {
        // Slides are cleared before detaching.
        imageSlider.clearSlides()
        super.onDetach()
    }

    private fun invalidateView() {
        // With no current self-checkout, the views keep whatever they last showed.
        val activeConfig = DBSelfCheckout.currentSelfCheckout() ?: return
        val imageUrls = arrayListOf(activeConfig.imageUrl1, activeConfig.imageUrl2, activeConfig.imageUrl3)
        // For example, ["a.png", null, ""] becomes ["a.png"], so only one slide is shown.
        imageUrls.removeAll { it.isNullOrEmpty() }

        imageSlider.setSlides(ImageAutoSlider.toSlides(imageUrls.toTypedArray()))

        val welcomeText = activeConfig.buttonTitle
        // A null or empty title hides the label instead of showing it blank.
        welcomeTitle.visibility = if (welcomeText.isNullOrEmpty()) View.GONE else View.VISIBLE
        welcomeTitle.text = welcomeText
    }

    override fun observeBroadcasts(isObserving: Boolean) {
        // Registers or unregisters the receiver according to isObserving, using the change-event
        // name derived from the DBSelfCheckout class.
        BroadcastManager.observeBroadcast(
            isObserving,
            SyncableEntity.getDataDidChangeEventName(DBSelfCheckout::class.java),
            mSelfCheckoutDataDidChangeReceiver
        )
    }

    override fun getListener(): EventListener? {
        // A non-null listener that does not implement this EventListener makes the cast throw.
        return super.getListener() as EventListener?
    }

    /**
     * The host implements this to leave the welcome screen when it is tapped.
     */
    interface EventListener : ICFragment.EventListener {
        fun onWelcomeScreenClicked()
    }
}
