/*
 * Hosts the tips editor for one order inside an embedded navigation stack that has cancel and done
 * buttons. setOrder passes the order to the inner TipsFragment, and onCreateView puts that
 * fragment on the navigation stack. Cancel only closes. Done writes the form values into the
 * order, notifies the listener, and then closes.
 */
package com.velmeren.UI.Modules.Register.Subpages.Tips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class TipsContainerFragment extends RegisterSubPageFragment {

    /**
     * Both child fragments are created with the container, so an order given through setOrder
     * reaches the same TipsFragment instance that is later pushed and shown.
     */
    private final NavigationFragment mTipsNavigation = new NavigationFragment();
    private final TipsFragment mTipsFragment = new TipsFragment();

    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onTipsDataDidChange();
    }

    public TipsContainerFragment() {
        setTitleResId(R.string.ic_attach_money);
    }

    /**
     * The cast requires the registered listener to implement this EventListener; a listener of
     * another type throws ClassCastException here.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public void setOrder(DBOrder order) {
        super.setOrder(order);

        mTipsFragment.setOrder(order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.velmeren.R.layout.fragment_order_tips_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(),  null, R.attr.ic_theme_cancelbutton_style);
        Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of these steps matters: the tips are written into the order before the
                // listener is notified, so it sees the new data, and closing comes last.
                mTipsFragment.formToModel();
                notifyTipsDataDidChange();
                notifyListenerOnCloseEvent();
            }
        });

        // The navigation item is configured before the fragment is pushed, so the title and
        // buttons are in place when it first appears.
        mTipsFragment.getNavigationItem().setRightPaddingDimenRes(com.velmeren.R.dimen.zero);
        mTipsFragment.getNavigationItem().setTitle(com.velmeren.R.string.tips);
        mTipsFragment.getNavigationItem().setLeftButton(cancelButton);
        mTipsFragment.getNavigationItem().setRightButton(doneButton);

        mTipsNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        mTipsNavigation.pushFragmentAnimated(mTipsFragment, false);
        // Replacing the contents of tips_container on each view creation keeps only one navigation
        // fragment in the layout.
        getChildFragmentManager().beginTransaction().replace(com.velmeren.R.id.tips_container, mTipsNavigation).commit();

        return view;
    }

    private void notifyTipsDataDidChange() {
        if (getListener() != null) {
            getListener().onTipsDataDidChange();
        }
    }
}
