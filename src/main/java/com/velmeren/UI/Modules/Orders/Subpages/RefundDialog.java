/*
 * Shows a refund picker in a dialog: a navigation container inside the dialog hosts a
 * RefundFragment, and the dialog turns that fragment's selections into a broadcast that activates
 * the register module. The order must be set, through show or setOrder, before the view is
 * created, because onCreateView hands it to the fragment only once; deposit orders are optional.
 * The done button sends the items, tips, taxes and service-fee choice checked in the fragment. The
 * refund-all button sends every item and tip with both flags true. Either button then dismisses
 * the dialog.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class RefundDialog extends ICDialogFragment implements ICFragment.EventListener {
	private DBOrder mOrder;

	/**
	 * Created once with the dialog; the button listeners read its checked state only when clicked,
	 * not when they are attached.
	 */
	private final RefundFragment mRefundFragment = new RefundFragment();
	/**
	 * Stays null unless setDepositOrdersIds is called, and is then sent as the "depositOrders"
	 * extra just as it is.
	 */
	private List<DBOrder> mDepositOrders = null;

	public DBOrder getOrder() {
		return mOrder;
	}

	public void setOrder(DBOrder order) { mOrder = order; }

	public void setDepositOrdersIds(List<DBOrder> depositOrders) {
		mDepositOrders = depositOrders;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		// The no-title feature has to be requested before the dialog's content is set, so it is
		// done right after the base dialog is built.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The height becomes 80% of the display height in pixels, truncated; a 1920 px display
		// gives a 1536 px dialog, and the width is left unchanged.
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		lp.height = (int)(height * 0.80);
		getDialog().getWindow().setAttributes(lp);
	}

	/**
	 * The order is stored even when fragmentManager is null; in that case the dialog is simply not
	 * shown.
	 */
	public void show(FragmentManager fragmentManager, DBOrder orderInfo) {
		setOrder(orderInfo);

		if (fragmentManager == null) {
			return;
		}

		show(fragmentManager, getTag());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_refund_dialog, container, false);

		NavigationFragment orderDetailsNavigation = new NavigationFragment();
		FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
		doneButton.setText(R.string.register_refund);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefund(mRefundFragment.getCheckedOrderItems(), mRefundFragment.getTipsForRefund(), mRefundFragment.getOrderTaxesForRefund(), mRefundFragment.isServiceFeeSelected());
				dismiss();
			}
		});

		Button refundAllButton = view.findViewById(R.id.refund_all_button);
		refundAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two true arguments include the fixed order tax and the service fee.
				onRefund(mRefundFragment.getAllItemsForRefund(), mRefundFragment.getAllTipsForRefund(), true, true);
				dismiss();
			}
		});

		mRefundFragment.getNavigationItem().setLeftButton(cancelButton);
		mRefundFragment.getNavigationItem().setRightButton(doneButton);
		mRefundFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
		mRefundFragment.getNavigationItem().setTitle(R.string.order_refund_return);
		mRefundFragment.setOrder(getOrder());
		mRefundFragment.setListener(this);

		// The navigation container fills refund_container, and the refund fragment is pushed onto
		// it without animation as its first screen.
		getChildFragmentManager().beginTransaction().replace(R.id.refund_container, orderDetailsNavigation).commit();
		orderDetailsNavigation.pushFragmentAnimated(mRefundFragment, false);

		return view;
	}

	public void onRefund(List<DBOrderItem> orderItems, List<DBTip> tipsForRefund, boolean includeOrderFixedTax, boolean includeServiceFee) {
		// A warning is shown and nothing is broadcast only when both lists are empty; tax and
		// service-fee flags alone do not count, so no items, no tips and includeServiceFee true
		// still gives the warning.
		if (orderItems.isEmpty() && tipsForRefund.isEmpty()) {
			ICAlertDialog.warning(LocalizationManager.getString(R.string.no_items_were_included_to_refund));
		} else {
			// The order is identified by its id under "refundOrderMobileId"; the receiver of the
			// broadcast reads the extras by these exact keys.
			IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
					.putUserInfo("refundOrderMobileId", getOrder().getId())
					.putUserInfo("orderItemsForRefund", orderItems)
					.putUserInfo("orderTipsForRefund", tipsForRefund)
					.putUserInfo("includeOrderFixedTax", includeOrderFixedTax)
					.putUserInfo("includeServiceFee", includeServiceFee)
					.putUserInfo("depositOrders", mDepositOrders)
					.broadcast();
		}
	}
}
