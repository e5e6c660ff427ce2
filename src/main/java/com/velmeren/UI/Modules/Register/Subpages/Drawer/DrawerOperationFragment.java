/*
 * Base of the drawer open and close pages. It places a denomination counter beside the subclass's
 * form, relays the counted total into the form and back onto its own total label, and shows a
 * waiting overlay in the Waiting state. Subclasses supply the title, the form class, initialSetup
 * and the operation itself. They copy the counted denominations into the form with
 * harvestDenominations and finish with notifyListenerAboutFinish.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A drawer operation page: the counting of the denominations beside the operation's form, a
 * waiting overlay while data is prepared, and the result told to the listener.
 */
public abstract class DrawerOperationFragment extends ICFragment
        implements CurrencyDenominationFragment.EventListener, ICFragment.EventListener {

    public enum State {
        Default,
        Waiting
    }

    public interface EventListener extends ICFragment.EventListener {
        void onDrawerOperationFinished(DrawerOperationFragment fragment, boolean success);
    }

    /**
     * Created lazily and then kept, so the attached form, the total and the harvested
     * denominations all belong to one instance.
     */
    private DrawerFormFragment mOperationFormFragment;
    private final CurrencyDenominationFragment mDenominationFragment = new CurrencyDenominationFragment();

    private View mWaitingView;
    private TextView mLoadingTextView;
    private TextView mTotalTextView;
    private State mState = State.Default;
    protected Integer mLoadingMessage;

    protected abstract int getTitleId();

    protected abstract Class<? extends DrawerFormFragment> getOperationFormFragmentClass();

    /**
     * Called once the form is in place.
     */
    protected abstract void initialSetup();

    protected abstract void processCashDrawerOperation();

    public DrawerFormFragment getOperationFormFragment() {
        if (mOperationFormFragment == null) {
            try {
                // The form class needs a public no-argument constructor; any failure to create it
                // is rethrown as an unchecked exception.
                mOperationFormFragment = getOperationFormFragmentClass().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return mOperationFormFragment;
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_operation, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        titleTextView.setText(getTitleId());
        mWaitingView = view.findViewById(R.id.waiting_view);
        mLoadingTextView = view.findViewById(R.id.loading_text_view);
        mTotalTextView = view.findViewById(R.id.total_text_view);

        // The denominations form tells its total only to a listener that is also an
        // ICFragment.EventListener.
        mDenominationFragment.setListener((CurrencyDenominationFragment.EventListener) this);
        // Both children go in one transaction under this fragment's child manager. That makes this
        // page the form's parent, which is where DrawerFormFragment reports its total.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.denominations_container, mDenominationFragment)
                .replace(R.id.form_container, getOperationFormFragment())
                .commit();

        return view;
    }

    /**
     * The form and the denominations are attached after this, so the form finds its listener set
     * here when its view is ready.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the current state to the overlay now that its view exists.
        invalidateView();
        initialSetup();
    }

    protected void setState(State state) {
        mState = state;
        invalidateView();
    }

    protected State getState() {
        return mState;
    }

    protected void setLoadingMessage(int messageResId) {
        mLoadingMessage = messageResId;
        // The id is stored in any case; the label is only updated once the view exists.
        if (mLoadingTextView != null) {
            mLoadingTextView.setText(messageResId);
        }
    }

    private void invalidateView() {
        // setState may run before the view is made; the overlay then catches up in onViewCreated.
        if (mWaitingView != null) {
            mWaitingView.setVisibility(mState == State.Waiting ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Copies the counted denominations into the form, before the form is written to the register.
     */
    protected void harvestDenominations() {
        getOperationFormFragment().setDrawerDenominations(mDenominationFragment.getDenominationDetailsJson());
    }

    /**
     * Called by the form after it stores a new total. For example, 152.5 from the counter shows as
     * that amount in currency format.
     */
    void onFormTotalInDrawerChanged(double totalInDrawer) {
        if (mTotalTextView != null) {
            mTotalTextView.setText(Money.formatCurrency(totalInDrawer));
        }
    }

    @Override
    public void onDenominationFormDidUpdateTotalAmount(Double total) {
        // A null total counts as zero, so neither the form nor the label ever holds an empty
        // amount. The form then calls back onFormTotalInDrawerChanged.
        getOperationFormFragment().setTotalInDrawer(total == null ? 0.0 : total);
    }

    protected void notifyListenerAboutFinish(boolean success) {
        LogManager.log("Drawer operation %s finished: %s", getClass().getSimpleName(), success);
        if (getListener() != null) {
            getListener().onDrawerOperationFinished(this, success);
        }
    }
}
