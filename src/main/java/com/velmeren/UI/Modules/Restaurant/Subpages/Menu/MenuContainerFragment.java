/*
 * Register subpage that hosts a MenuFragment inside an embedded NavigationFragment and gives it a
 * cancel button that raises this page's close event. The inner fragments are created once with
 * this fragment, so each onCreateView reattaches the same instances; the push guard keeps the menu
 * from stacking twice. Listeners set here go straight to the inner MenuFragment.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class MenuContainerFragment extends RegisterSubPageFragment {
    private NavigationFragment mMenuNavigation = new NavigationFragment();
    private MenuFragment mMenuFragment = new MenuFragment();
    /**
     * Guards the push so a recreated view does not put the same MenuFragment on the navigation
     * stack again.
     */
    private boolean mMenuFragmentPushed = false;

    public MenuContainerFragment() {
        setTitleResId(R.string.ic_search);
    }

    /**
     * Works before the view exists, because the inner MenuFragment is created with this fragment.
     */
    public void setMenuFragmentListener(MenuFragment.EventListener listener) {
        mMenuFragment.setEventListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.velmeren.R.layout.fragment_search_inventory_container, container, false);

        // The kit theme attribute styles the button as a cancel button.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuContainerFragment.this.notifyListenerOnCloseEvent();
            }
        });

        mMenuFragment.getNavigationItem().setTitle(com.velmeren.R.string.register_subpage_menu);
        mMenuFragment.getNavigationItem().setLeftButton(cancelButton);
        mMenuNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        if (!mMenuFragmentPushed) {
            mMenuNavigation.pushFragmentAnimated(mMenuFragment, false);
            mMenuFragmentPushed = true;
        }

        // Runs on every view creation, attaching the same navigation instance to the new
        // search_container.
        getChildFragmentManager().beginTransaction()
                .replace(com.velmeren.R.id.search_container, mMenuNavigation)
                .commit();

        return view;
    }

    @Override
    protected void notifyListenerOnCloseEvent() {
        super.notifyListenerOnCloseEvent();
    }
}
