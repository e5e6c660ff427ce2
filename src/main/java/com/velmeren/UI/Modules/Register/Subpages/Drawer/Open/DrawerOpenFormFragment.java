/*
 * Opening form for the cash drawer: it shows the starting total and a button that asks the
 * listener to open the drawer. The total can be edited only when the current user holds the
 * permission checked in onCreateView. Values flow both ways: setTotalInDrawer writes the stored
 * total into the number item, and edits to that item are copied back through setTotalInDrawer.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Open;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerFormFragment;
import com.velmeren.UI.Shared.Components.Listeners.OnSingleClickListener;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DrawerOpenFormFragment extends DrawerFormFragment {

    private NumberInputFormItem mDrawerTotalItem;
    private Button mOpenDrawerButton;
    /**
     * Does nothing when no listener is set; getListener casts the listener to this class's
     * EventListener, so any listener must implement that interface.
     */
    private View.OnClickListener onOpenDrawerButtonClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (getListener() != null) getListener().onOpenDrawer();
        }
    };

    /**
     * DrawerOpenFragment implements this and registers itself, so a button click runs its opening
     * steps.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOpenDrawer();
    }

    @Override
    public DrawerOpenFormFragment.EventListener getListener() {
        return (DrawerOpenFormFragment.EventListener)super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_open_form, container, false);

        mDrawerTotalItem = view.findViewById(R.id.drawerTotal);
        mOpenDrawerButton = view.findViewById(R.id.openDrawerButton);

        mDrawerTotalItem.setFragmentManager(getFragmentManager());
        mOpenDrawerButton.setOnClickListener(onOpenDrawerButtonClickListener);

        // permission id required to edit the drawer total
        mDrawerTotalItem.setInEditableState(DBEmployee.hasPermissionForCurrentUser(1131));

        return view;
    }

    @Override
    public void reloadData() {
        // static form, no need to reload data
    }

    @Override
    public void setTotalInDrawer(Double totalInDrawer) {
        super.setTotalInDrawer(totalInDrawer);

        // After the base class call, the value is copied into the visible item.
        mDrawerTotalItem.setValue(totalInDrawer);
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        if (formItem == mDrawerTotalItem) {
            Double newTotal = mDrawerTotalItem.getValue().doubleValue();

            // setTotalInDrawer writes the value back into this same item, so an unchanged total is
            // skipped rather than written again.
            if (Double.compare(newTotal, getTotalInDrawer()) == 0) {
                return;
            }

            setTotalInDrawer(newTotal);
        }
    }
}
