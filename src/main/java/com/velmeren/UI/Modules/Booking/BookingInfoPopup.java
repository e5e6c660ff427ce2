/*
 * Shows one booking's details, customer and family info, alerts and status buttons in a popup, and
 * sends the chosen actions to a BookingEventListener or to BookingInfoHelper. setBooking stores
 * the booking and calls invalidateView, which rebuilds every section from the booking and the
 * current company. invalidateView does nothing until the view exists, so onViewCreated does the
 * first draw. The receivers attached in observeBroadcasts redraw or reload the booking when notes,
 * bookings or custom icons change, or when a booking download finishes. Clicks on fixed buttons,
 * quick-action buttons and the more-options dialog are routed by action, and many of them dismiss
 * the popup afterwards.
 */
package com.velmeren.UI.Modules.Booking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomIcon;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerCustomIcon;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.CustomIconHelper;
import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.OrderReloadingHelper;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.CustomerNotesSyncManager;
import com.velmeren.UI.Modules.Booking.Print.AppointmentDetailsPopup;
import com.velmeren.UI.Modules.Booking.Questionnaire.CustomerAnswersPopupFragment;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Modules.Orders.Subpages.RefundDialogHelper;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FA6GlyphView;
import com.velmeren.UI.Shared.Controls.FontAwesomeGlyphView;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/**
 * Acts as the click listener for its own fixed buttons and as the more-options dialog's
 * EventListener, so actions picked in that dialog come back through onClickBookingAction and
 * updateBookingStatus.
 */
public class BookingInfoPopup extends PopupFragment implements View.OnClickListener, BookingMoreOptionsDialogFragment.EventListener {

	/**
	 * The booking on screen. It stays null until setBooking is called, and onClick, invalidateView
	 * and performAction all return early while it is null.
	 */
	private DBBooking mBooking;

	/**
	 * Receives the status actions. onClick ignores every click while this is unset, including the
	 * close button.
	 */
	private BookingEventListener mEventListener;
	/**
	 * Holds the last options dialog opened from the more button or the APPOINTMENT_STATUS quick
	 * action, so onClickBookingAction and updateBookingStatus can dismiss it.
	 */
	private BookingMoreOptionsDialog mBookingMoreOptionsDialog;

	/**
	 * Row of quick-action buttons. setupQuickActions treats a null scroll view as a layout that
	 * has no quick-action row and skips that section.
	 */
	private HorizontalScrollView mQuickActionsScrollView;
	private LinearLayout mQuickActionsContainer;

	// region UI Elements

	protected TextView mBookingStartTextView;
	/**
	 * The status text and icon are filled in invalidateButtonsView from the booking's
	 * BookingStatus.
	 */
	protected TextView mBookingStatusTextView;
	protected MaterialGlyphView mBookingStatusMaterialIcon;
	private TextView mBookingEmployeePreferenceTextView;
	private MaterialGlyphView mBookingEmployeePreferenceIcon;
	/**
	 * invalidateView clears this container each time and refills it in order: service row, add-ons
	 * row, then the time, provider, retention, notes, resource and booked-by rows.
	 */
	protected LinearLayout mBookingParametersLayout;
	/**
	 * This container is clickable and opens the answers popup. It is visible only when the booking
	 * hasCustomerAnswers.
	 */
	private LinearLayout mCustomerAnswersContainer;

	private ImageTextPlaceholderView mCustomerIcon;
	private ViewGroup mCustomerInfoLayout;
	/**
	 * Optional in the layout; onCreateView attaches its listener only when the view is found.
	 */
	private MaterialGlyphView mCustomerNotesButton;

	// endregion

	// region Alerts Views
	private AppCompatButton mCancelCheckoutButton;
	/**
	 * Passed to ProgressCallback while customer alerts sync, so it reflects the pending request.
	 */
	private View mAlertsProgress;
	/**
	 * Filled by BookingInfoHelper.buildAlertsView and hidden when the booking has no customer.
	 */
	private LinearLayout mAlertsLayout;
	// endregion

	public void setEventListener(BookingEventListener eventListener) {
		this.mEventListener = eventListener;
	}

	public DBBooking getBooking() {
		return mBooking;
	}

	public void setBooking(DBBooking mBooking) {
		// Setting a booking redraws right away. Before the view exists the redraw returns at once,
		// and onViewCreated draws later.
		this.mBooking = mBooking;
		invalidateView();
	}

	@Override
	protected float getDisplayHeightPercent() {
		// The popup takes 70% of the display height and, below, 70% of its width.
		return .7f;
	}

	@Override
	protected float getDisplayWidthPercent() {
		return .7f;
	}

	@Override
	protected void observeBroadcasts(boolean watch) {
		// The same watch flag goes to the base class and to each registration, so the four
		// receivers here follow the base class's observe and stop-observe calls.
		super.observeBroadcasts(watch);

		BroadcastManager.observeBroadcasts(watch, mNotesChangesReceiver, SyncableEntity.getDataDidChangeEventName(DBCustomerNote.class));
		BroadcastManager.observeBroadcasts(watch, mBookingDataDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBBooking.class));
		// Both download events share one receiver. It reads the server ids of the refreshed
		// bookings from the BOOKING_IDS extra.
		BroadcastManager.observeBroadcasts(watch, mBookingSyncScenarioDidFinishReceiver,
				"BOOKING_DID_DOWNLOAD", "BOOKING_ADDONS_DID_DOWNLOAD");
		BroadcastManager.observeBroadcasts(watch, mCustomIconDataChangeReceiver,
				SyncableEntity.getDataDidChangeEventName(DBCustomIcon.class), SyncableEntity.getDataDidChangeEventName(DBCustomerCustomIcon.class));
	}

	private LinearLayout mSubContactLayout;
	private LinearLayout mTotalLayout;
	/**
	 * Shown only for family bookings that are not blocked time. Its text comes from
	 * BookingInfoHelper.getFamilyAlert.
	 */
	private RelativeLayout mFamilyAlertLayout;
	private TextView mFamilyAlertTextView;
	private FontAwesomeGlyphView mWaiverIcon;
	private LinearLayout mWaiverLayout;
	private TextView mDepositTextView;

	private LinearLayout mCustomIconsLayout;
	private FontAwesomeGlyphView mSendMessageButton;
	private Button mWaiverButton;
	private TextView mSubContactTextView;
	private TextView mParentContactTextView;
	private FA6GlyphView mCustomerUnsubscribeIconView;
	private TextView mCustomerContactTextView;
	private LinearLayout mParentInfoLayout;
	private Button mCustomerNameButton;
	private Button mParentCustomerNameButton;
	private TextView mParentDescriptionTextView;
	private LinearLayout mParentIconsLayout;
	private FA6GlyphView mParentUnsubscribeIconView;
	/**
	 * Visible only for a sub-customer booking that is in service, completed, or has a status with
	 * a notification template.
	 */
	private Button mNotifyParentButton;
	private Button mCancelReasonButton;
	private Button mRefreshButton;
	/**
	 * Each action button's visibility is chosen by the status rules in invalidateButtonsView.
	 * Their clicks go through onClick to the event listener.
	 */
	private View mAcceptButton;
	private View mCheckInButton;
	private View mStartServiceButton;
	private View mResumeCheckoutButton;
	private View mCompleteServiceButton;
	private View mCheckOutNowButton;
	protected View mAddToCartButton;
	private TextView mTotalPriceTextView;
	private View mMoreOptionsButton;
	private Button mAddNotesButton;
	private ProgressBar mRefreshParentProgressBar;

	/**
	 * The left group holds the checkout buttons and the right group holds the status-step buttons.
	 * The divider below is shown whenever either group is visible.
	 */
	private ViewGroup mLeftButtonContainer;
	private ViewGroup mRightButtonContainer;

	private View mButtonsDivider;

	/**
	 * This whole button area is hidden for cancelled bookings, meaning those with non-null
	 * cancelDates.
	 */
	private LinearLayout mButtonsContainer;

	/**
	 * Any customer-note change rebuilds the alerts from local data and then redraws the popup. It
	 * is ignored while no booking is set.
	 */
	private final BroadcastReceiver mNotesChangesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final DBBooking booking = getBooking();
			if (booking == null) {
				return;
			}

			invalidateAlerts(booking.getCustomer());
			invalidateView();
		}
	};

	/**
	 * Matches the changed booking by its local mobileId. A missing extra reads as 0 and is
	 * ignored. For example, a broadcast for mobileId 17 while booking 42 is shown changes nothing,
	 * but one for 42 reloads that row from the local store and swaps it in.
	 */
	private final BroadcastReceiver mBookingDataDidChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long bookingMobileId = intent.getLongExtra("mobileId", 0);
			if (bookingMobileId == 0) {
				return;
			}

			DBBooking booking = SyncableEntity.findByMobileId(DBBooking.class, bookingMobileId);
			if (booking != null && getBooking() != null && getBooking().mobileId == bookingMobileId) {
				setBooking(booking);
				invalidateView();
			}
		}
	};

	/**
	 * Compares the booking's server id with the downloaded ids. For example, with BOOKING_IDS [5,
	 * 9] and a shown booking whose id is 9, the booking is reloaded through getId and redrawn;
	 * with id 3 nothing happens.
	 */
	public BroadcastReceiver mBookingSyncScenarioDidFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final DBBooking booking = getBooking();
			ArrayList<Integer> bookingServerIds = intent.getIntegerArrayListExtra("BOOKING_IDS");
			// Do not reload booking if current booking was not updated
			if (booking == null || bookingServerIds.isEmpty()) {
				return;
			}

			if (bookingServerIds.contains(booking.id)) {
				setBooking(SyncableEntity.load(DBBooking.class, booking.getId()));
				invalidateView();
			}

		}
	};

	/**
	 * Custom icon changes can alter the icon rows for the customer or the parent, so the whole
	 * view is redrawn. invalidateView itself returns if no view or booking is present.
	 */
	private final BroadcastReceiver mCustomIconDataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			invalidateView();
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without attaching to the container, because the fragment framework adds the
		// returned view itself.
		View v = inflater.inflate(R.layout.fragment_booking_info, container, false);

		mBookingStartTextView = v.findViewById(R.id.booking_start_text_view);
		mBookingStatusTextView = v.findViewById(R.id.booking_status_text_view);
		mBookingStatusMaterialIcon = v.findViewById(R.id.booking_status_material_icon);
		mBookingEmployeePreferenceTextView = v.findViewById(R.id.employee_preference_text_view);
		mBookingEmployeePreferenceIcon = v.findViewById(R.id.employee_preference_icon);
		mBookingParametersLayout = v.findViewById(R.id.booking_parameters_layout);
		mCustomerAnswersContainer = v.findViewById(R.id.customer_answers_container);
		mWaiverLayout = v.findViewById(R.id.waiver_layout);
		mParentInfoLayout = v.findViewById(R.id.parent_info_layout);
		mFamilyAlertLayout = v.findViewById(R.id.family_alert_layout);
		mTotalLayout = v.findViewById(R.id.total_layout);
		mFamilyAlertTextView = v.findViewById(R.id.family_alert_text_view);
		mSubContactLayout = v.findViewById(R.id.subcontact_layout);
		mAlertsLayout = v.findViewById(R.id.alerts_layout);
		mWaiverIcon = v.findViewById(R.id.waiver_icon);
		mSendMessageButton = v.findViewById(R.id.send_message_button);
		mWaiverButton = v.findViewById(R.id.waiver_button);
		mCustomerInfoLayout = v.findViewById(R.id.customer_info_layout);
		mCustomerIcon = v.findViewById(R.id.customer_icon);
		mSubContactTextView = v.findViewById(R.id.subcontact_text_view);
		mParentContactTextView = v.findViewById(R.id.parent_contact_text_view);
		mCustomerUnsubscribeIconView = v.findViewById(R.id.customer_unsubscribe_icon_view);
		mParentUnsubscribeIconView = v.findViewById(R.id.parent_unsubscribe_icon_view);
		mCustomerContactTextView = v.findViewById(R.id.customer_contact_text_view);
		mCustomerNameButton = v.findViewById(R.id.customer_name_button);
		mParentCustomerNameButton = v.findViewById(R.id.parent_customer_name_button);
		mNotifyParentButton = v.findViewById(R.id.notify_parent_button);
		mCancelReasonButton = v.findViewById(R.id.cancel_reason_button);
		mCustomerNotesButton = v.findViewById(R.id.customer_notes_button);
		mAddNotesButton = v.findViewById(R.id.add_note_button);
		mAlertsProgress = v.findViewById(R.id.alerts_progress);
		mRefreshButton = v.findViewById(R.id.refresh_button);
		mAcceptButton = v.findViewById(R.id.accept_button);
		mCheckInButton = v.findViewById(R.id.check_in_button);
		mStartServiceButton = v.findViewById(R.id.start_service_button);
		mResumeCheckoutButton = v.findViewById(R.id.resume_checkout_button);
		mCompleteServiceButton = v.findViewById(R.id.complete_service_button);
		mCheckOutNowButton = v.findViewById(R.id.check_out_now_button);
		mAddToCartButton = v.findViewById(R.id.add_to_cart_button);
		mTotalPriceTextView = v.findViewById(R.id.total_price_text_view);
		mDepositTextView = v.findViewById(R.id.deposit_text_view);
		mButtonsContainer = v.findViewById(R.id.buttons_container_layout);
		mRefreshParentProgressBar = v.findViewById(R.id.refresh_parent_progressBar);
		mParentDescriptionTextView = v.findViewById(R.id.parent_description_text_view);

		mCustomIconsLayout = v.findViewById(R.id.custom_icons_layout);
		mParentIconsLayout = v.findViewById(R.id.parent_icons_layout);

		mLeftButtonContainer = v.findViewById(R.id.left_button_container);
		mRightButtonContainer = v.findViewById(R.id.right_button_container);

		mButtonsDivider = v.findViewById(R.id.buttons_divider);

		mQuickActionsScrollView = v.findViewById(R.id.quick_actions_scroll_view);
		mQuickActionsContainer = v.findViewById(R.id.quick_actions_container);

		mCancelCheckoutButton = v.findViewById(R.id.cancel_checkout_button);

		// The close button has no branch in onClick, so it only reaches the final dismiss, and
		// only once a listener and booking are set.
		View closeButton = v.findViewById(R.id.close_button);
		mMoreOptionsButton = v.findViewById(R.id.more_button);

		closeButton.setOnClickListener(this);
		mMoreOptionsButton.setOnClickListener(this);

		mAcceptButton.setOnClickListener(this);
		mCheckInButton.setOnClickListener(this);
		mStartServiceButton.setOnClickListener(this);
		mResumeCheckoutButton.setOnClickListener(this);
		mCompleteServiceButton.setOnClickListener(this);
		mCheckOutNowButton.setOnClickListener(this);
		mAddToCartButton.setOnClickListener(this);
		mCustomerAnswersContainer.setOnClickListener(this);
		mWaiverButton.setOnClickListener(this);
		mSendMessageButton.setOnClickListener(this);
		mRefreshButton.setOnClickListener(this);
		mAddNotesButton.setOnClickListener(this);
		mCancelCheckoutButton.setOnClickListener(this);

		mFamilyAlertTextView.setMovementMethod(new ScrollingMovementMethod()); // scrollable text

		// These three buttons may be absent from the layout. Their handlers call getBooking at
		// click time, so they act on whichever booking is current when tapped.
		if (mNotifyParentButton != null) {
			mNotifyParentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BookingInfoHelper.showPromptToNotifyMainCustomer(getChildFragmentManager(), getBooking(), null);
				}
			});

		}
		if (mCancelReasonButton != null) {
			mCancelReasonButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BookingInfoHelper.showCancelReason(getBooking());
				}
			});
		}

		if (mCustomerNotesButton != null) {
			mCustomerNotesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BookingInfoHelper.showCustomerNotes(getChildFragmentManager(), getBooking());
				}
			});
		}

		// Runs on each view creation, before onViewCreated performs the first invalidateView.
		BookingInfoHelper.refreshPetHealthReportCardData();

		return v;
	}

	/**
	 * Dispatches by comparing the clicked view with each stored view. The buttons are distinct
	 * views, so at most one branch runs. The popup is dismissed afterwards unless that branch
	 * clears shouldDismissDialog.
	 */
	@Override
	public void onClick(View view) {
		final DBBooking booking = getBooking();
		if (mEventListener == null || booking == null) {
			return;
		}

		boolean shouldDismissDialog = true;

		// The options dialog lives in this popup's child fragment manager, so the popup must stay
		// open for the dialog to remain.
		if (view == mMoreOptionsButton) {
			onMoreOptionsShow(booking);
			shouldDismissDialog = false;
		}

		if (view == mAcceptButton) {
			mEventListener.onAccept(booking);
		}

		if (view == mCheckInButton) {
			mEventListener.onCheckIn(booking);
		}

		if (view == mStartServiceButton) {
			mEventListener.onStartService(booking);
		}

		if (view == mResumeCheckoutButton) {
			mEventListener.onResumeCheckout(booking, false);
		}

		if (view == mCompleteServiceButton) {
			mEventListener.onCompleteService(booking);
		}

		if (view == mCheckOutNowButton) {
			mEventListener.onCheckOutNow(booking);
		}

		if (view == mCancelCheckoutButton) {
			mEventListener.onCancelCheckout(booking);
		}

		if (view == mAddToCartButton) {
			mEventListener.onAddToCart(booking);
		}

		// The answers popup is shown through the enclosing fragment manager, not the child one, so
		// the dismiss that follows does not remove it.
		if (view == mCustomerAnswersContainer) {
			CustomerAnswersPopupFragment customerAnswersPopup = new CustomerAnswersPopupFragment();
			customerAnswersPopup.setBooking(getBooking());
			PopupFragment.show(getFragmentManager(), customerAnswersPopup);
		}

		if (view == mWaiverButton) {
			// The waiver request reaches the listener only when the helper's dialog invokes the
			// click lambda. The lambda captures the booking read at the start of onClick.
			BookingInfoHelper.onResendWaiver(getBooking(), (dialog, which) -> mEventListener.requestSignWaiversNow(booking));
		}

		if (view == mSendMessageButton) {
			BookingInfoHelper.onSendMessage(getBooking());
		}

		// The refresh runs the parent reload and the booking reload in parallel on one spinning
		// button. Whichever callback finishes first cancels the spin, and the popup stays open to
		// show the results.
		if (view == mRefreshButton && getBooking() != null) {
			mRefreshButton.startAnimation(OrderReloadingHelper.getRotateAnimation());
			reloadParent();
			reloadBooking();
			shouldDismissDialog = false;
		}

		// The note editor is a child fragment, so the popup stays open.
		if (view == mAddNotesButton) {
			BookingInfoHelper.addNewNotes(getChildFragmentManager(), getBooking());
			shouldDismissDialog = false;
		}

		if (shouldDismissDialog) {
			dismiss();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		invalidateView();
	}

	/**
	 * Rebuilds the whole popup from the current booking. It needs an existing view, a booking and
	 * a current company. If the booking has no customer, the customer and alert sections are
	 * hidden and the method returns before the parent section is touched.
	 */
	public void invalidateView() {
		final DBBooking booking = getBooking();
		final DBCompany company = DBCompany.currentCompany();

		if (getView() == null || booking == null || company == null) {
			return;
		}

		final DBProductService productService = booking.getProductService();
		final DBBooking.BookingStatus bookingStatus = booking.getStatus();
		// Blocked time suppresses the service row, the add-ons row and, later, the retention row
		// and the family alert.
		final boolean isBlockTime = booking.statusId == DBBooking.BookingStatus.Blocked.getId();

		// A null price formats as zero. For example, a service named Haircut with no price gives
		// "Haircut - " followed by the formatted zero amount.
		final double bookingPrice = booking.price == null ? 0 : booking.price;
		String priceString = Money.formatCurrency(bookingPrice);
		String totalPriceString = Money.formatCurrency(booking.getTotalPrice());

		String serviceName = productService != null ? productService.name + " - " + priceString : null;

		// The container must be cleared first, because every row below is appended, and repeated
		// redraws would otherwise stack duplicate rows.
		mBookingParametersLayout.removeAllViews();
		addToBookingAttrsIfNotNull(R.string.service, serviceName, !isBlockTime);

		if (!isBlockTime) {
			invalidateAddonsDescription(booking);
		}
		mTotalPriceTextView.setText(totalPriceString);
		// The deposit text is written only when the booking has a deposit. The localized template
		// receives the formatted depositAmount.
		if (booking.hasDeposit()) {
			String amount = Money.formatCurrency(booking.depositAmount);
			String depositInfo = LocalizationManager.getString(R.string.deposit_amount_info, amount);
			mDepositTextView.setText(depositInfo);
		}

		invalidateBookingAttrsViews(booking);

		// The booked-by row needs both a sales person and a full name. It reads as the name, a
		// space, then the formatted creation date.
		final DBEmployee salesPerson = booking.getSalesPerson();
		if (salesPerson != null && salesPerson.fullName != null) {
			final String createdDate = LocalizationManager.formatDate(booking.creationDate, 131092);
			addToBookingAttrsIfNotNull(R.string.booked_by, String.format("%s %s", salesPerson.fullName, createdDate));
		}

		// The buttons run before the customer section, because the customer section may override
		// the send-message button for sub-customers.
		invalidateButtonsView(booking);
		setupQuickActions(booking);

		// region Employee Preference
		boolean hasEmployeePreference = booking.employeePreference != null;

		// employeePreference is a nullable Boolean. Null hides both views, true shows the filled
		// favorite icon with the preference text, and false shows the outline icon with the
		// no-preference text.
		if (hasEmployeePreference) {
			int bookingEmployeePreferenceIcon;
			int bookingEmployeePreferenceText;
			if (booking.employeePreference) {
				bookingEmployeePreferenceIcon = com.velmeren.isskit.R.string.ic_favorite;
				bookingEmployeePreferenceText = R.string.booking_info_employee_preference;
			} else {
				bookingEmployeePreferenceIcon = com.velmeren.isskit.R.string.ic_favorite_border;
				bookingEmployeePreferenceText = R.string.booking_info_employee_no_preference;
			}
			mBookingEmployeePreferenceIcon.setIcon(bookingEmployeePreferenceIcon);
			mBookingEmployeePreferenceTextView.setText(bookingEmployeePreferenceText);
		}

		mBookingEmployeePreferenceIcon.setVisibility(hasEmployeePreference ? View.VISIBLE : View.GONE);
		mBookingEmployeePreferenceTextView.setVisibility(hasEmployeePreference ? View.VISIBLE : View.GONE);
		// endregion

		// region Questionnaire
		mCustomerAnswersContainer.setVisibility(booking.hasCustomerAnswers() ? View.VISIBLE : View.GONE);
		// endregion

		// region Waivers
		mWaiverIcon.setIcon(com.velmeren.isskit.R.string.icon_exclamation_triangle);
		// Only an explicit false in isInfoCompleted shows the waiver warning. Null and true both
		// hide it.
		mWaiverLayout.setVisibility(booking.isInfoCompleted == Boolean.FALSE ? View.VISIBLE : View.GONE);
		// endregion

		final DBCustomer customer = booking.getCustomer();
		if (customer == null) {
			mCustomerInfoLayout.setVisibility(View.GONE);
			mAlertsLayout.setVisibility(View.GONE);
			return;
		} else {
			mCustomerInfoLayout.setVisibility(View.VISIBLE);
		}

		// region Customer photo
		mCustomerIcon.setPlaceholderText(customer.getInitials());
		// Without an image URL, the placeholder shows the customer's initials.
		if (customer.imageUrl != null) {
			mCustomerIcon.getImageView().setImageUrl(customer.imageUrl, ImageLoadingManager.getImageLoader());
		}

		// When the current user lacks this permission, hidePersonalInfo is passed to every name
		// and contact formatter below.
		final boolean hasAccessViewCustomer = DBEmployee.hasPermissionForCurrentUser(15);
		final boolean hidePersonalInfo = !hasAccessViewCustomer;

		// A new listener captures this redraw's customer, so a tap always opens the customer
		// currently shown.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CustomerDetailPopup.show(getChildFragmentManager(), customer);
			}
		};
		mCustomerIcon.setOnClickListener(onClickListener);
		mCustomerNameButton.setOnClickListener(onClickListener);
		// endregion

		// region Customer notes
		invalidateAlerts(customer);
		requestAlertsUpdate(customer);
		// endregion

		// region Parent/Sub-customer info
		DBCustomer parentCustomer = customer.getParentCustomer();

		boolean hasParentCustomer = parentCustomer != null;

		String customerFullName = customer.getFullName(hidePersonalInfo, false);
		CharSequence customerDescription = buildMembershipStatusSpan(customer);

		// When a membership status exists, the colored status label is appended after the name and
		// a space inside the same button text.
		if (customerDescription != null) {
			SpannableStringBuilder name = new SpannableStringBuilder(customerFullName)
					.append(" ")
					.append(customerDescription);
			mCustomerNameButton.setText(name);
		} else {
			mCustomerNameButton.setText(customerFullName);
		}

		boolean isServiceInProgress = (bookingStatus == DBBooking.BookingStatus.InService);
		boolean isServiceCompleted = (bookingStatus == DBBooking.BookingStatus.ServiceComplete);

		DBBookingStatusAttributes statusAttributes = DBBookingStatusAttributes.getStatusAttributes(booking.getStatus());
		boolean customerHasAutomatedNotifications = (statusAttributes != null) && statusAttributes.hasNotificationTemplate();

		// The notify button applies only to sub-customer bookings, and only when service is under
		// way, completed, or the status has an automated notification template.
		boolean shouldShowNotifyCustomerButton = hasParentCustomer &&
				(isServiceInProgress || isServiceCompleted || customerHasAutomatedNotifications);

		boolean hasParentBooking = booking.isFamilyBooking();

		mCustomerContactTextView.setText(customer.getContactInfo(hidePersonalInfo));
		// A sub-customer's own contact row is hidden, and the parent's contact appears in the
		// parent layout instead.
		mCustomerContactTextView.setVisibility(hasParentCustomer ? View.GONE : View.VISIBLE);
		mParentInfoLayout.setVisibility(hasParentCustomer ? View.VISIBLE : View.GONE);
		mSubContactLayout.setVisibility(hasParentCustomer ? View.VISIBLE : View.GONE);
		mNotifyParentButton.setVisibility(shouldShowNotifyCustomerButton ? View.VISIBLE : View.GONE);
		mCustomerUnsubscribeIconView.setVisibility(customer.automatedMarketingSmsUnsubscribed ? View.VISIBLE : View.GONE);

		// This replaces the plain text set just above, adding the red unsubscribed marker and its
		// tap handler where needed.
		setupContactTextView(mCustomerContactTextView, customer, hidePersonalInfo);

		CustomIconHelper.setupIconsLayout(mCustomIconsLayout, customer);

		if (hasParentBooking) {
			mFamilyAlertTextView.setText(BookingInfoHelper.getFamilyAlert(booking));
		}
		// The family text is written only for family bookings, and the layout is hidden for
		// blocked time even then.
		mFamilyAlertLayout.setVisibility(!isBlockTime && hasParentBooking ? View.VISIBLE : View.GONE);

		// The sub-contact layout was made visible above for every sub-customer and is hidden again
		// here when the child description is empty.
		if (hasParentCustomer) {
			CustomIconHelper.setupIconsLayout(mParentIconsLayout, parentCustomer);
			mParentCustomerNameButton.setText(parentCustomer.getFullName(hidePersonalInfo));
			mParentCustomerNameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CustomerDetailPopup.show(getChildFragmentManager(), parentCustomer);
				}
			});

			setupContactTextView(mParentContactTextView, parentCustomer, hidePersonalInfo);
			CharSequence parentDescription = buildMembershipStatusSpan(parentCustomer);
			mParentDescriptionTextView.setText(parentDescription);
			mParentDescriptionTextView.setVisibility(parentDescription != null ? View.VISIBLE : View.GONE);
			mParentUnsubscribeIconView.setVisibility(parentCustomer.automatedMarketingSmsUnsubscribed ? View.VISIBLE : View.GONE);
			// This overrides the permission-based visibility set in invalidateButtonsView. For
			// sub-customers, the button depends only on the message module and on the parent not
			// being unsubscribed.
			mSendMessageButton.setVisibility(Module.isMessageModuleAvailable() && !parentCustomer.automatedMarketingSmsUnsubscribed ? View.VISIBLE : View.GONE);

			String childDescription = customer.getChildCustomerDescription();
			mSubContactTextView.setText(childDescription);
			mSubContactLayout.setVisibility(TextUtils.isEmpty(childDescription) ? View.GONE : View.VISIBLE);
		}
		// endregion
	}

	/**
	 * Returns null when the customer has no membership status, which lets callers hide or omit the
	 * label. Otherwise it returns the localized status text colored with the status's own color.
	 */
	private CharSequence buildMembershipStatusSpan(DBCustomer customer) {
		DBMembershipInfo.Status customerDescriptionType = DBMembershipInfo.getStatus(customer);
		if (customerDescriptionType == null) {
			return null;
		}

		SpannableStringBuilder descriptionSb = new SpannableStringBuilder();

		String customerStatusText = LocalizationManager.getString(customerDescriptionType.getDescriptionId());
		SpannableKt.appendColoredText(
			descriptionSb,
			customerStatusText,
			customerDescriptionType.getColor(getContext()),
			true,
			"",
			16
		);
		return descriptionSb;
	}

	/**
	 * An unsubscribed customer gets the contact text and the localized unsubscribed word, all in
	 * red. Tapping it reloads that customer's parent data, but only if the customer has no parent.
	 * Otherwise the plain contact is shown and the listener is cleared, so a handler from an
	 * earlier redraw does not linger.
	 */
	private void setupContactTextView(TextView customerContactTextView, DBCustomer customer, boolean hidePersonalInfo) {

		String phoneNumber = customer.getContactInfo(hidePersonalInfo);
		if (customer.automatedMarketingSmsUnsubscribed) {
			SpannableString contactInfoSpan = new SpannableString(String.format("%s %s", phoneNumber,
					LocalizationManager.getString(R.string.unsubscribed))
			);
			contactInfoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, contactInfoSpan.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			customerContactTextView.setText(contactInfoSpan);
			if (!customer.hasParent()) {
				customerContactTextView.setOnClickListener(v -> reloadParent(customer));
			}
		} else {
			customerContactTextView.setText(phoneNumber);
			customerContactTextView.setOnClickListener(null);
		}
	}

	/**
	 * Appends the time and assignment rows in a fixed order. Empty values are skipped by
	 * addToBookingAttrsIfNotNull, so a booking without a resource simply has no resource row.
	 */
	protected void invalidateBookingAttrsViews(DBBooking booking) {
		if (booking == null) {
			return;
		}

		// The original-time row appears only when both original dates exist. In that case, the
		// current time row is titled as service time instead of plain time.
		String originalDateString = booking.originalStartDate != null && booking.originalEndDate != null
				? String.format("%s - %s", LocalizationManager.formatDate(booking.originalStartDate, 1), LocalizationManager.formatDate(booking.originalEndDate, 1))
				: null;
		DBEmployee bookingEmployee = booking.getEmployee();
		DBBookingRetentionType bookingRetentionType = booking.getRetentionType();
		DBBookingResources bookingResources = booking.getResource();
		DBCustomerNote customerNote = booking.getCustomerNote();
		String employeeName = bookingEmployee != null ? bookingEmployee.fullName : null;
		String retentionType = bookingRetentionType != null ? bookingRetentionType.bookingTypeName : null;
		String resourceName = bookingResources != null ? bookingResources.name : null;
		String note = customerNote != null ? customerNote.note : null;
		// statusId is checked for null before comparing, unlike the bare comparison in
		// invalidateView.
		boolean isBlockTime = booking.statusId != null && booking.statusId == DBBooking.BookingStatus.Blocked.getId();

		if (originalDateString != null) {
			addToBookingAttrsIfNotNull(R.string.booking_info_original_time, originalDateString);
		}

		int timeTitleResId = originalDateString != null ? R.string.booking_info_service_time : R.string.booking_info_time;
		// Example row text: the formatted start, " - ", the formatted end, then the duration in
		// parentheses.
		String dateString = String.format("%s - %s (%s)",
				LocalizationManager.formatDate(booking.startDate, 1),
				LocalizationManager.formatDate(booking.endDate, 1),
				booking.getFormattingDuration());
		addToBookingAttrsIfNotNull(timeTitleResId, dateString);

		addToBookingAttrsIfNotNull(R.string.booking_info_service_provider, employeeName);
		addToBookingAttrsIfNotNull(R.string.booking_info_retention_type, retentionType, !isBlockTime);
		addToBookingAttrsIfNotNull(R.string.notes, note);
		addToBookingAttrsIfNotNull(R.string.booking_resource, resourceName);

		final String formatStartDate = LocalizationManager.formatDate(booking.startDate, 23);
		mBookingStartTextView.setText(formatStartDate);
	}

	/**
	 * Decides which status buttons show from the status, the order's hold state, permissions, the
	 * complete-step company flag and a setting. For example, InService with register access and
	 * the complete step off shows Check Out Now and Add to Cart. With the complete step on, it
	 * shows Complete Service instead, and checkout waits for ServiceComplete.
	 */
	protected void invalidateButtonsView(DBBooking booking) {
		DBCompany company = DBCompany.currentCompany();
		if (booking == null || company == null) {
			return;
		}
		DBBooking.BookingStatus bookingStatus = booking.getStatus();
		if (bookingStatus == null) {
			return;
		}
		// An order on hold hides Accept, Check In, Start Service, Complete Service and the
		// checkout buttons. Resume Checkout replaces them when the booking is eligible for
		// checkout.
		DBOrder order = booking.getOrRestoreOrder();
		boolean isOrderOnHold = order != null && order.isOnHold();

		boolean isServiceInProgress = (bookingStatus == DBBooking.BookingStatus.InService);
		boolean isBlockTime = (bookingStatus == DBBooking.BookingStatus.Blocked);
		boolean isServiceCompleted = (bookingStatus == DBBooking.BookingStatus.ServiceComplete);
		boolean isQuickCheckoutVisible = booking.isEligibleForCheckOut();
		boolean isCancelled = booking.cancelDates != null;
		boolean isNoShow = bookingStatus == DBBooking.BookingStatus.NoShow;
		boolean isCheckingOut = bookingStatus == DBBooking.BookingStatus.CheckingOut;
		boolean isAcceptButtonVisible = bookingStatus == DBBooking.BookingStatus.RequiresApproval && !isOrderOnHold;

		mBookingStatusMaterialIcon.setIcon(bookingStatus.getIconId());
		mBookingStatusTextView.setText(bookingStatus.toString());

		// Check in is hidden once the booking is checked in or further along, awaits approval, is a no-show, blocked time or on hold
		boolean isCheckInEnabled = ((bookingStatus != DBBooking.BookingStatus.CheckedIn &&
				bookingStatus != DBBooking.BookingStatus.CheckedOut &&
				bookingStatus != DBBooking.BookingStatus.RequiresApproval &&
				!isNoShow && !isCheckingOut && !isServiceInProgress &&
				!isServiceCompleted && !isBlockTime && !isOrderOnHold));
		boolean hasAccessToRegister = DBEmployee.hasPermissionForCurrentUser(68);
		boolean hasAccessToMessages = DBEmployee.hasPermissionForCurrentUser(374);
		boolean isStartServiceVisible = bookingStatus == DBBooking.BookingStatus.CheckedIn && !isOrderOnHold;
		boolean isCompleteServiceStatusAvailable = company.isCompleteStepForAppointmentEnabled;

		boolean isCheckoutNowVisible = (isServiceInProgress || isServiceCompleted) && !isOrderOnHold && hasAccessToRegister;
		boolean isCompleteServiceVisible = false;

		// The setting adds Check Out Now for every status except checked out, canceled, no-show,
		// blocked and checking out, and for no booking on hold. This path does not consult the
		// register permission.
		boolean alwaysShowCheckOut = Settings.getBool("ALWAYS_SHOW_CHECKOUT_NOW");
		boolean isAlwaysShowCheckoutNowVisible = alwaysShowCheckOut && bookingStatus != DBBooking.BookingStatus.CheckedOut &&
				bookingStatus != DBBooking.BookingStatus.Canceled &&
				!isNoShow && !isBlockTime && !isCheckingOut && !isOrderOnHold;

		// With the complete step enabled, in-service bookings must pass through Complete Service
		// before checkout is offered.
		if (isCompleteServiceStatusAvailable) {
			isCheckoutNowVisible = isServiceCompleted && !isOrderOnHold && hasAccessToRegister;
			isCompleteServiceVisible = isServiceInProgress && !isOrderOnHold;
		}

		boolean isLeftButtonContainerVisible = isAlwaysShowCheckoutNowVisible || isCheckoutNowVisible || isCheckingOut;
		boolean isRightButtonContainerVisible = isCompleteServiceVisible || isCheckoutNowVisible ||
				  isAcceptButtonVisible || isCheckInEnabled || isStartServiceVisible ||
				  (isOrderOnHold && isQuickCheckoutVisible);

		if (isCheckingOut) {
			// While checking out, the same button reads as removal from checkout when no order
			// exists, and as cancel checkout when one does.
			String buttonText = LocalizationManager.getString(order == null ? R.string.booking_remove_from_checkout : R.string.cancel_checkout);
			mCancelCheckoutButton.setText(buttonText);
		}

		// visibility group
		// left buttons group
		mLeftButtonContainer.setVisibility(isLeftButtonContainerVisible ? View.VISIBLE : View.GONE);
		// right buttons group
		mRightButtonContainer.setVisibility(isRightButtonContainerVisible ? View.VISIBLE : View.GONE);
		// divider between groups
		mButtonsDivider.setVisibility(isLeftButtonContainerVisible || isRightButtonContainerVisible ? View.VISIBLE : View.GONE);

		mCheckOutNowButton.setVisibility(isAlwaysShowCheckoutNowVisible || isCheckoutNowVisible ? View.VISIBLE : View.GONE);
		mCancelCheckoutButton.setVisibility(isCheckingOut ? View.VISIBLE : View.GONE);
		mCompleteServiceButton.setVisibility(isCompleteServiceVisible ? View.VISIBLE : View.GONE);
		// Add to Cart follows only the normal checkout rule, not the always-show setting.
		mAddToCartButton.setVisibility(isCheckoutNowVisible ? View.VISIBLE : View.GONE);
		mAcceptButton.setVisibility(isAcceptButtonVisible ? View.VISIBLE : View.GONE);
		mCheckInButton.setVisibility(isCheckInEnabled ? View.VISIBLE : View.GONE);
		mStartServiceButton.setVisibility(isStartServiceVisible ? View.VISIBLE : View.GONE);
		mResumeCheckoutButton.setVisibility(isOrderOnHold && isQuickCheckoutVisible ? View.VISIBLE : View.GONE);
		mTotalLayout.setVisibility(isBlockTime ? View.GONE : View.VISIBLE);

		// invalidateView may later override this for sub-customers.
		mSendMessageButton.setVisibility(hasAccessToMessages ? View.VISIBLE : View.GONE);


		mCancelReasonButton.setVisibility(isCancelled ? View.VISIBLE : View.GONE);
		// Cancelled booking doesn't have additional actions to perform, hide them
		mButtonsContainer.setVisibility(isCancelled ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows a row of short-named action buttons only on tablets, for bookings that are not
	 * cancelled, and while the quick-action setting is on (it defaults to true). The buttons are
	 * rebuilt on every redraw, and each one calls performAction with its own action.
	 */
	void setupQuickActions(@Nullable DBBooking booking) {
		if (mQuickActionsScrollView == null) {
			return;
		}

		boolean isEnabled = booking != null
				&& booking.cancelDates == null
				&& ICDevice.isTablet()
				&& Settings.getBool(
						"ENABLE_BOOKING_QUICK_ACTION",
						true
				);

		if (!isEnabled) {
			mQuickActionsScrollView.setVisibility(View.GONE);
			return;
		}

		List<BaseBookingFragment.BookingAction> actions = BookingInfoHelper.getBookingActions(
				booking,
				DBBooking.getCheckOutBookings(),
				true
		);
		// An empty action list hides the row instead of leaving an empty strip.
		if (actions.isEmpty()) {
			mQuickActionsScrollView.setVisibility(View.GONE);
			return;
		}

		// Old buttons are removed before new ones are added, so repeated redraws do not duplicate
		// them.
		mQuickActionsContainer.removeAllViews();
		mQuickActionsScrollView.setVisibility(View.VISIBLE);

		LayoutInflater inflater = LayoutInflater.from(getContext());

		for (BaseBookingFragment.BookingAction action : actions) {
			AppCompatButton button = (AppCompatButton) inflater.inflate(
					R.layout.item_quick_action_button,
					mQuickActionsContainer,
					false
			);

			button.setText(action.getShortName());
			button.setOnClickListener(v -> {
				performAction(action);
			});

			mQuickActionsContainer.addView(button);
		}
	}

	/**
	 * Runs a quick action on the current booking and then dismisses the popup. APPOINTMENT_STATUS
	 * and ADD_NOTE open child dialogs, so they keep the popup open. Actions not listed also leave
	 * it open and do nothing.
	 */
	private void performAction(BaseBookingFragment.BookingAction action) {
		DBBooking booking = getBooking();
		if (booking == null) {
			return;
		}

		boolean shouldDismiss = true;

		switch (action) {
			case EDIT:
				handleEditAppointment(booking, () -> mEventListener.onEditAppointment(booking));
				break;
			case REBOOK:
				mEventListener.onRebook(booking);
				break;
			case APPOINTMENT_STATUS:
				shouldDismiss = false;

				// The status choice reuses the options dialog with the full action list. Its picks
				// return through onClickBookingAction or updateBookingStatus.
				List<BaseBookingFragment.BookingAction> actions = BookingInfoHelper.getBookingActions(booking, DBBooking.getCheckOutBookings());
				mBookingMoreOptionsDialog = new BookingMoreOptionsDialog();
				mBookingMoreOptionsDialog.show(getChildFragmentManager(), booking, actions, this, true);
				break;
			case CHARGE_DEPOSIT:
				booking.chargeDeposit();
				break;
			case ADD_NOTE:
				shouldDismiss = false;
				BookingInfoHelper.addNewNotes(getChildFragmentManager(), booking);
				break;
			case CANCEL:
			case CANCEL_AND_REFUND:
				onCancelAppointment(booking);
				break;
			case REFUND:
				showRefundDialogForOrder(booking);
				break;
			default:
				shouldDismiss = false;
				break;
		}

		if (shouldDismiss) {
			dismiss();
		}
	}

	/**
	 * When the booking's order is on hold, edits are redirected to resuming checkout with forEdit
	 * set to true, and the given action is skipped. A null action is allowed and means nothing
	 * else runs.
	 */
	private void handleEditAppointment(DBBooking booking, Runnable actionIfNotOnHold) {
		DBOrder order = booking.getOrRestoreOrder();
		boolean isOrderOnHold = order != null && order.isOnHold();

		if (isOrderOnHold) {
			mEventListener.onResumeCheckout(booking, true);
			return;
		}

		if (actionIfNotOnHold != null) {
			actionIfNotOnHold.run();
		}
	}

	/**
	 * Appends the add-ons row right after the service row. Its add button edits through
	 * handleEditAppointment, so on-hold orders resume checkout instead. The button is hidden once
	 * the booking is checking out, checked out or cancelled. The label is hidden when the
	 * description is empty.
	 */
	private void invalidateAddonsDescription(final DBBooking booking) {
		String addonsDescription = booking.getAddonsDescription(false);

		// Inflated with no parent, so the XML root's layout parameters are not applied before the
		// row is added.
		View addonsLayout = LayoutInflater.from(getActivity()).inflate(R.layout.item_booking_addons, null);
		TextView addonsTextView = addonsLayout.findViewById(R.id.addons_label);
		Button addAddonButton = addonsLayout.findViewById(R.id.add_addon_button);

		if (addAddonButton != null) {
			addAddonButton.setOnClickListener(v -> {
				handleEditAppointment(booking, () -> BookingInfoHelper.onShowAddons(getChildFragmentManager(), booking));
			});

			final DBBooking.BookingStatus bookingStatus = booking.getStatus();
			boolean isBookingEditable = bookingStatus != DBBooking.BookingStatus.CheckedOut
					&& bookingStatus != DBBooking.BookingStatus.CheckingOut
					&& booking.cancelDates == null;
			addAddonButton.setVisibility(isBookingEditable ? View.VISIBLE : View.GONE);
		}

		addonsTextView.setVisibility(TextUtils.isEmpty(addonsDescription) ? View.GONE : View.VISIBLE);
		addonsTextView.setText(addonsDescription);


		mBookingParametersLayout.addView(addonsLayout);
	}

	/**
	 * Syncs this customer's alerts in the background. On success it redraws the alert views from
	 * the new data, and on failure it reports the error. The wrapper passes mAlertsProgress to
	 * ProgressCallback while the request runs.
	 */
	private void requestAlertsUpdate(DBCustomer customer) {
		Callback<Unit> callback = new Callback<Unit>() {
			@Override
			public void onSuccess(Unit data) {
				invalidateAlerts(customer);
			}

			@Override
			public void onError(Exception e) {
				ICAlertDialog.reportException(e);
			}
		};

		ProgressCallback<Unit> progressCallback = new ProgressCallback<>(callback, mAlertsProgress);
		CustomerNotesSyncManager.Companion.syncCustomerAlerts(customer, progressCallback);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the shared customer notes sync manager when this popup is destroyed.
		CustomerNotesSyncManager.Companion.getCustomerNotesSyncManager().stop();
	}

	/**
	 * Pairs the current booking with the given customer, which the receivers and the sync callback
	 * pass in.
	 */
	private void invalidateAlerts(DBCustomer customer) {
		BookingInfoHelper.buildAlertsView(getBooking(), customer, getChildFragmentManager(), getActivity(), mAlertsLayout);
	}

	/**
	 * The row is shown whenever the text is non-empty. The three-argument form below adds an extra
	 * condition that must also hold.
	 */
	protected void addToBookingAttrsIfNotNull(int titleId, String attributeText) {
		addToBookingAttrsIfNotNull(LocalizationManager.getString(titleId), attributeText, false, true, null, null, null);
	}

	private void addToBookingAttrsIfNotNull(int titleId, String attributeText, boolean condition) {
		addToBookingAttrsIfNotNull(LocalizationManager.getString(titleId), attributeText, false, condition, null, null, null);
	}

	private void addToBookingAttrsIfNotNull(String title, String attributeText, boolean forceShow, boolean condition,
											Integer titleColor, Integer textColor, Integer titleStyle) {
		// A row is added only when the condition holds and either forceShow is set or the text is
		// non-empty. Both overloads above pass forceShow as false, so empty values never make a
		// row from this class.
		if ((forceShow || !TextUtils.isEmpty(attributeText)) && condition) {
			View infoItemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_booking_attirute, null);
			TextView titleTextView = infoItemView.findViewById(R.id.title_text_view);
			TextView attributeTextView = infoItemView.findViewById(R.id.attribute_text_view);

			// The colon is added only when a value follows. For example, the title Notes with text
			// "Call first" gives "Notes:".
			titleTextView.setText(title + (!TextUtils.isEmpty(attributeText) ? ":" : ""));
			if (titleColor != null) {
				titleTextView.setTextColor(titleColor);
			}
			if (titleStyle != null) {
				// A null typeface with a style applies that style to the default typeface.
				titleTextView.setTypeface(null, titleStyle);
			}

			attributeTextView.setVisibility(!TextUtils.isEmpty(attributeText) ? View.VISIBLE : View.GONE);
			attributeTextView.setText(attributeText);
			if (textColor != null) {
				attributeTextView.setTextColor(textColor);
			}

			mBookingParametersLayout.addView(infoItemView);
		}
	}

	/**
	 * Reloads the booking through the helper. On success it loads the stored row by id and calls
	 * setBooking, which redraws. The view check skips all UI work if the popup's view is already
	 * gone when the callback arrives.
	 */
	private void reloadBooking() {
		final DBBooking booking = getBooking();
		if (booking == null) {
			stopAnimation(mRefreshButton);
			return;
		}
		BookingInfoHelper.onReloadBooking(getBooking(), new Callback<Void>() {
			@Override
			public void onSuccess(Void data) {
				if (getView() == null) {
					return;
				}

				setBooking(SyncableEntity.load(DBBooking.class, booking.getId()));
				stopAnimation(mRefreshButton);
			}

			@Override
			public void onError(Exception e) {
				if (getView() == null) {
					return;
				}

				ICAlertDialog.reportException(e);
				stopAnimation(mRefreshButton);
			}
		});
	}

	private void reloadParent() {
		reloadParent(null);
	}

	/**
	 * A null customer comes from the refresh button, and a specific customer comes from tapping an
	 * unsubscribed contact. The helper receives both the booking and that customer.
	 */
	private void reloadParent(DBCustomer customer) {
		Callback<Void> syncCallback = new Callback<Void>() {
			@Override
			public void onSuccess(Void data) {
				// The customer-change broadcast is sent before the view check, so other screens
				// still hear about the reload after this popup has closed.
				IntentBuilder.dataDidChange(DBCustomer.class).broadcast();
				if (getView() == null) {
					return;
				}
				stopAnimation(mRefreshButton);
				invalidateView();
			}

			@Override
			public void onError(Exception e) {
				if (getView() == null) {
					return;
				}
				stopAnimation(mRefreshButton);
				ICAlertDialog.reportException(e);
			}
		};
		// The spin starts here as well, so the contact-tap path also animates the refresh button.
		mRefreshButton.startAnimation(OrderReloadingHelper.getRotateAnimation());
		BookingInfoHelper.onReloadParent(getBooking(), customer, syncCallback);
	}

	/**
	 * Cancels only a running animation. A button with no animation is left alone.
	 */
	private void stopAnimation(Button target) {
		if (target != null && target.getAnimation() != null) {
			target.getAnimation().cancel();
		}
	}

	/**
	 * Opens the options dialog as a child of this popup, with this popup as its listener, listing
	 * the actions the helper allows for the booking given the bookings in checkout.
	 */
	private void onMoreOptionsShow(DBBooking booking) {
		mBookingMoreOptionsDialog = new BookingMoreOptionsDialog();
		mBookingMoreOptionsDialog.show(getChildFragmentManager(), booking,
				BookingInfoHelper.getBookingActions(booking,
						DBBooking.getCheckOutBookings()), this);
	}

	/**
	 * Closes the options dialog and this popup before acting. The dialogs opened below use the
	 * parent fragment manager, so they outlive this popup. Actions without a case do nothing.
	 */
	@Override
	public void onClickBookingAction(DBBooking booking, BaseBookingFragment.BookingAction action) {
		if (mBookingMoreOptionsDialog != null) {
			mBookingMoreOptionsDialog.dismiss();
			dismiss();
		}

		switch (action) {
			case EDIT:
				handleEditAppointment(booking, () -> mEventListener.onEditAppointment(booking));
				break;
			case REBOOK:
				mEventListener.onRebook(booking);
				break;
			case CANCEL:
			case CANCEL_AND_REFUND:
				onCancelAppointment(booking);
				break;
			case REFUND:
				showRefundDialogForOrder(booking);
				break;
			case EDIT_AS_FAMILY:
				mEventListener.onEditAppointmentAsFamily(booking);
				break;
			case APPOINTMENT_HISTORY:
				BookingInfoHelper.showAppointmentHistory(getParentFragmentManager(), booking);
				break;
			case WAIVER:
				BookingInfoHelper.showWaiverDialog(getParentFragmentManager(), booking, false);
				break;
			case WAIVER_ON_DEMAND:
				BookingInfoHelper.showWaiverDialog(getParentFragmentManager(), booking, true);
				break;
			case PRINT_APPOINTMENT_SLIP:
				AppointmentDetailsPopup.printAppointments(
					getParentFragmentManager(),
					Collections.singletonList(booking),
					AppointmentDetailsPopup.Type.Customer
				);
				break;
			case COMPLETE_PET_REPORT_CARD:
			case VIEW_PET_REPORT_CARD:
				// Report cards need a server id. A booking not yet synced has a null id and gets
				// an error toast instead.
				if (booking.id == null) {
					ICAlertDialog.toastError(LocalizationManager.getString(R.string.pet_health_booking_not_synced));
				} else {
					// The third argument is true only for the view action, which separates viewing
					// from completing a report card.
					BookingInfoHelper.showPetHealthReportCard(
						getParentFragmentManager(),
						booking,
						action == BaseBookingFragment.BookingAction.VIEW_PET_REPORT_CARD,
						false
					);
				}
				break;
		}
	}

	private void showRefundDialogForOrder(final DBBooking booking) {
		RefundDialogHelper.showRefundDialogForOrder(getParentFragmentManager(), booking);
	}

	/**
	 * Users without this permission get a warning and no cancel dialog.
	 */
	private void onCancelAppointment(final DBBooking booking) {
		boolean hasRightToCancel = DBEmployee.hasPermissionForCurrentUser(8);
		if (!hasRightToCancel) {
			ICAlertDialog.warning(R.string.check_access_cancel_appointments);
			return;
		}

		BookingInfoHelper.onCancelAppointmentDialog(getParentFragmentManager(), booking);
	}

	/**
	 * Dismisses the options dialog but keeps this popup open, then applies the chosen status to
	 * the booking.
	 */
	@Override
	public void updateBookingStatus(DBBooking booking, DBBooking.BookingStatus bookingStatus) {
		if (mBookingMoreOptionsDialog != null) {
			mBookingMoreOptionsDialog.dismiss();
		}

		booking.processBookingStatus(bookingStatus);
	}

	/**
	 * Actions this popup hands back to its host. onResumeCheckout gets forEdit true from the edit
	 * and add-on paths when the order is on hold, and false from the Resume Checkout button.
	 */
	public interface BookingEventListener {
		void onAccept(DBBooking booking);

		void onCheckIn(DBBooking booking);

		void onStartService(DBBooking booking);

		void onCompleteService(DBBooking booking);

		void onCheckOutNow(DBBooking booking);

		void onCancelCheckout(DBBooking booking);

		void onAddToCart(DBBooking booking);

		void requestSignWaiversNow(DBBooking booking);

		void onEditAppointment(DBBooking booking);

		void onRebook(DBBooking booking);

		void onEditAppointmentAsFamily(DBBooking booking);

		void onResumeCheckout(DBBooking booking, boolean forEdit);
	}

}
