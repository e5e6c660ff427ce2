/*
 * Shows one customer conversation: setConversation loads its messages from the server into the
 * local database through ConversationMessageGetTask, and the task callback either rebuilds the
 * MessageItem list or inserts an older page under the load-more button. New messages carry text
 * plus up to three camera photos held in mPhotoPickerMap. They are shown at once as an undelivered
 * item and then sent through SendMessageTask. PickerId values act as activity request codes and as
 * the ids of the wrapping picker views, which ties camera results and deletions back to the right
 * picker. Three receivers refresh the list on sync, resume a deferred camera launch after a
 * permission grant, and show the customer's chat status. Long-pressing any message opens a new
 * customer note prefilled with its text and images.
 */
package com.velmeren.UI.Modules.Customers.Detail.Messages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.collect.ImmutableList;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBConversationMessageMedia;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Input.InputFilterHelper;
import com.velmeren.Helpers.Input.MessageInputHelper;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.TextWatcher.BaseTextWatcher;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.CustomerSyncManager;
import com.velmeren.Syncronization.Specific.ConversationMessageGetTask;
import com.velmeren.Syncronization.Specific.SendMessageTask;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Modules.Customers.CustomerNotesPopup;
import com.velmeren.UI.Modules.Messages.MessagesFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Controls.FontAwesomeGlyphView;
import com.velmeren.UI.Shared.Controls.FranposCamera;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Controls.PhotoPicker;
import com.velmeren.UI.Shared.Controls.RoundedCornersImageView;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Images.ViewImagesDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Acts as the listener for both the template dialog and the message-type form item.
 * observeBroadcasts passes its flag straight to every registration, so the one method both
 * subscribes and unsubscribes all three receivers.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class MessagesDetailFragment extends ICFragment implements
        MessageTemplatesDialog.EventListener, FormItem.EventListener {
    // Inflated again on each renderMessagesList call and null until the first render, so every use
    // below checks it for null.
    private View mLoadMoreButton;
    private Button mCustomerNameButton;
    private TextView mUnsubscribedTextView;
    private TextView mChatStatusTextView;
    private ViewGroup mMessagesLayout;
    private OptionFormItem mMessageType;
    private MaterialGlyphButton mTemplateButton;
    private TextInputEditText mInputText;
    private TextInputLayout mInputTextLayout;
    // Non-null only while a viewer is open. showMediaViewerDialog refuses to open a second one,
    // and the dismiss listener clears it.
    private ViewImagesDialog mMediaViewerDialog;

    // True from loadOlderMessages until its reply arrives. It routes the fetch callback to
    // onOlderMessagesLoaded instead of a full re-render. It is cleared on failure, on detach, by
    // the new-message receiver and by setConversation.
    private boolean mIsLoadingOlderMessages;
    // Set when an older-page fetch yields nothing. It keeps the load-more button hidden across
    // re-renders until setConversation resets it.
    private boolean mReachedBeginningOfHistory;
    // Oldest message time captured before a paging request. onOlderMessagesLoaded passes it to the
    // database lookup to pick out the fetched page.
    private Date mOldestLoadedMessageTimeBeforeFetch;

    private TextView mMessageInfoTextView;
    private TextView mMessageHelperTextView;
    private TextView mMessageCounterTextView;
    private FontAwesomeGlyphView mPinButton;

    private ViewGroup mPickersLayout;
    // A HashMap, so sendMessage and getParamFromPickerId see the pickers in hash iteration order,
    // not on-screen order. It never holds more than three entries, because addPhotoPicker stops at
    // three.
    Map<PickerId, PhotoPicker> mPhotoPickerMap = new HashMap<>();

    private DBConversation mConversation;
    public DBConversation getConversation() { return mConversation; }

    // Holds the conversation that was hidden by setConversation(null). If that same conversation
    // comes back, invalidateView skips its rebuild once, which keeps the existing pickers and
    // header bindings.
    private DBConversation mSuspendConversation;

    // At most one fetch and one send are tracked. Starting a new one stops the one already
    // running.
    private ConversationMessageGetTask mConversationMessageGetTask = null;
    private SendMessageTask mConversationMessageSendTask = null;

    @Override
    protected void observeBroadcasts(boolean observe) {
        BroadcastManager.observeBroadcasts(observe, newMessageReceiver, "CONVERSATION_DID_SYNC");
        // Registered as sticky. The receiver clears the sticky broadcast once it has matched the
        // camera request id, so the same grant is not handled twice.
        BroadcastManager.observeStickyBroadcast(observe, "RUNTIME_PERMISSION_GRANTED", permissionGrantedReceiver);

        BroadcastManager.observeBroadcasts(observe, mCustomerChatStatusReceiver, "CUSTOMER_CHAT_STATUS_RECEIVED");
    }

    // A camera launch deferred until the permission arrives. permissionGrantedReceiver runs it,
    // and it nulls itself before launching.
    private Runnable mPendingRequestAction = null;

    // The ids 0, 1 and 2 are used as startActivityForResult request codes and as the view id of
    // each picker's LinearLayout. This lets onActivityResult and deletePhotoPicker find the
    // matching picker.
    public enum PickerId {
        Picker1(0),
        Picker2(1),
        Picker3(2);

        private final int id;

        PickerId(int id) {
            this.id = id;
        }

        /**
         * Returns null for any other code, such as results for unrelated requests, and
         * onActivityResult then ignores them.
         */
        public static PickerId getById(int id) {
            for(PickerId pickerId: values()) {
                if (pickerId.id == id) {
                    return pickerId;
                }
            }
            return null;
        }
    }

    // Formats the given date, or one year before now when the date is null, in the server send
    // format used as the fetch window bound.
    public String getStartDate(Date date) {
        date = date == null ? DateUtil.addYearsToDate(DateUtil.now(), -1) : date;
        return SyncableEntity.getSendDateFormatter().format(date);
    }

    // A null id hides the view. Reselecting the shown conversation by the user does not refetch.
    // Any other case fetches the last 10 messages and shows a blocking progress dialog that the
    // fetch callback dismisses.
    public void setConversation(Integer conversationId, boolean isSelectionTriggeredByUser) {
        DBConversation conversation = conversationId == null ? null : DBConversation.findById(DBConversation.class, conversationId);
        // Compares by mobileId, so two separately loaded instances of the same row count as equal.
        boolean isEqual = mConversation != null && conversation != null && mConversation.mobileId.equals(conversation.mobileId);
        if (conversationId == null && mConversation != null) {
            mSuspendConversation = mConversation;
        }

        mConversation = conversation;

        // Reset pagination state
        mReachedBeginningOfHistory = false;
        mIsLoadingOlderMessages = false;
        if (mLoadMoreButton != null) {
            mLoadMoreButton.setVisibility(View.VISIBLE);
            mLoadMoreButton.setEnabled(true);
        }

        // Example: the user taps the conversation already open, so isEqual and
        // isSelectionTriggeredByUser are both true and nothing is fetched. The same id set
        // programmatically still refetches.
        if (conversationId != null && (!isEqual || !isSelectionTriggeredByUser)) {
            Date lastModifiedTime = DBConversationMessage.getLastModifiedTime(conversationId);
            // Starts from the newest locally modified message, or from one year back when the
            // conversation has no local messages yet.
            String startDate = lastModifiedTime == null ? getStartDate(null) : getStartDate(lastModifiedTime);

            ICProgressDialog.loading();
            requestConversationMessage(conversationId, startDate, null, 10);
        }
        else if (conversationId == null) {
            // With no conversation id, no conversation is shown, and invalidateView hides the root view.
            mConversation = null;
            invalidateView();
        }
    }

    // Colours the pin glyph with the accent colour when pinned and the primary colour when not. It
    // rebinds the click listener to the current conversation each time, so a toggle always acts on
    // the shown conversation.
    public void invalidateConversationPinning() {
        final DBConversation conversation = getConversation();
        if (conversation == null) {
            return;
        }

        int primaryColor = ContextCompat.getColor(
                mPinButton.getContext(),
                conversation.pinned ? com.velmeren.isskit.R.color.ic_theme_accent_color : com.velmeren.isskit.R.color.ic_theme_primary_color);

        mPinButton.setTextColor(primaryColor);

        mPinButton.setOnClickListener(v -> changeConversationPinning(conversation));
    }

    // Reapplies the input filter from the UNICODE_MESSAGE_FORMAT setting, then recomputes the SMS
    // info for the text already in the field. It is a no-op before the view exists.
    public void updateInputFilter() {

        if (mInputText == null) {
            return;
        }

        InputFilterHelper.updateInputFilter(mInputText, Settings.getBool("UNICODE_MESSAGE_FORMAT"));
        updateSmsMessageInfo(mInputText.getText());
    }

    // Binds the views and their listeners only. Conversation content is filled later by
    // invalidateView and renderMessagesList.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_messages, container, false);

        mMessagesLayout = view.findViewById(R.id.messages_layout);
        mPickersLayout = view.findViewById(R.id.pickers_layout);
        mCustomerNameButton = view.findViewById(R.id.customer_name_button);
        mUnsubscribedTextView = view.findViewById(R.id.unsubscribe_textView);
        mChatStatusTextView = view.findViewById(R.id.chat_status_textView);
        mMessageType = view.findViewById(R.id.message_type_item);
        mTemplateButton = view.findViewById(R.id.materialGlyphSmsTemplateButton);
        mInputText = view.findViewById(R.id.message_Input_Text);
        mInputTextLayout = view.findViewById(R.id.text_input_layout);
        MaterialGlyphButton sendButton = view.findViewById(R.id.materialGlyphSendButton);
        mMessageInfoTextView = view.findViewById(R.id.message_info_text_view);
        mMessageHelperTextView = view.findViewById(R.id.message_helper_text);
        mMessageCounterTextView = view.findViewById(R.id.message_character_counter);
        mPinButton = view.findViewById(R.id.pin_button);

        // Every edit recounts characters and segments through updateSmsMessageInfo.
        mInputText.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSmsMessageInfo(s);
            }
        });


        mInputText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideKeyboard();
            }
        });

        mTemplateButton.setOnClickListener(v -> {
            // With no message templates stored, shows a warning instead of an empty dialog.
            if (DBMessageTemplates.getAll(DBMessageTemplates.Type.Messages).isEmpty()) {
                ICAlertDialog.warning(R.string.message_templates_empty);
            } else {
                MessageTemplatesDialog messageTemplatesDialog = new MessageTemplatesDialog();
                messageTemplatesDialog.setListener(this);
                messageTemplatesDialog.show(getChildFragmentManager(), messageTemplatesDialog.getTag());
            }
        });

        // Tapping the unsubscribed label downloads the customer again. The success callback then
        // reruns invalidateView, so the label follows the fresh flag.
        mUnsubscribedTextView.setOnClickListener(v -> reloadCustomer());

        sendButton.setOnClickListener(v -> {
            if (mInputText.getText() != null) {
                sendMessage(mInputText.getText().toString());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateInputFilter();
        invalidateView();

        mMessageType.setListener(this);
        mMessageType.setOptionsModels(List.of(DBConversationMessage.MessageType.values()));
        mMessageType.setValue(DBConversationMessage.MessageType.Sms, true, true, false);

        // Pressing the type selector hides the keyboard first. Only ACTION_UP triggers
        // performClick, and all other touch events are consumed because the listener returns true
        // for them.
        mMessageType.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard();
            }
            return event.getAction() != MotionEvent.ACTION_UP || v.performClick();
        });

        setupVisibilityMessageInfo();
    }

    // Non-SMS types hide both info rows and make the counter INVISIBLE, so it keeps its space. For
    // SMS, tablets show the helper row and phones show the info row.
    private void setupVisibilityMessageInfo() {
        final DBConversationMessage.MessageType messageType = (DBConversationMessage.MessageType) mMessageType.getValue();
        final boolean isSMSMessageType = messageType == DBConversationMessage.MessageType.Sms;

        if (!isSMSMessageType) {
            mMessageInfoTextView.setVisibility(View.GONE);
            mMessageHelperTextView.setVisibility(View.GONE);
            mMessageCounterTextView.setVisibility(View.INVISIBLE);
        } else {
            final boolean isTablet = ICDevice.isTablet();
            mMessageInfoTextView.setVisibility(isTablet ? View.GONE : View.VISIBLE);
            mMessageHelperTextView.setVisibility(isTablet ? View.VISIBLE : View.GONE);
            mMessageCounterTextView.setVisibility(View.VISIBLE);
        }
    }

    private void updateSmsMessageInfo() {
        updateSmsMessageInfo(mInputText.getText());
    }

    // Counts only pickers that hold an image path, because the trailing empty picker has none, and
    // passes that count with the text to the SMS info and counter helpers.
    private void updateSmsMessageInfo(CharSequence text) {
        int pickersCount = 0;
        for (PhotoPicker photoPicker : mPhotoPickerMap.values()) {
            if (photoPicker.getImagePath() != null) {
                pickersCount++;
            }
        }

        MessageInputHelper.setSmsMessageInfo(text, pickersCount, new TextView[]{mMessageInfoTextView, mMessageHelperTextView});
        MessageInputHelper.setCounterValue(text, mMessageCounterTextView, MessageInputHelper.CounterType.Counter);
    }

    // Hides the root view when no conversation is set. Otherwise it rebuilds the header, clears
    // the message views and resets the pickers. renderMessagesList refills the messages
    // afterwards.
    private void invalidateView() {
        View view = getView();
        if (view == null) {
            return;
        }

        DBConversation conversation = getConversation();
        view.setVisibility(conversation != null ? View.VISIBLE : View.GONE);

        if (conversation == null) {
            return;
        }


        // A returning suspended conversation skips the rebuild once, so photos already picked
        // survive hiding and reshowing the same conversation.
        if (mSuspendConversation != null && mSuspendConversation.id.equals(conversation.id)) {
            mSuspendConversation = null;
            return;
        }
        mSuspendConversation = null;

        mMessagesLayout.removeAllViews();

        refreshPhotoPickers();

        // The customer is captured here, so the name button opens the customer loaded by this
        // refresh.
        final DBCustomer customer = conversation.getCustomer();
        mCustomerNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerDetailPopup.show(MessagesDetailFragment.this.getChildFragmentManager(), customer);
            }
        });


        mCustomerNameButton.setText(conversation.contactName);
        mUnsubscribedTextView.setVisibility(
                customer.automatedMarketingSmsUnsubscribed ? View.VISIBLE : View.GONE);


        invalidateConversationPinning();
    }

    // Downloads this conversation's customer again and refreshes the header. It stops early with a
    // toast when anyChangedFamilyMembers(false) reports changes.
    private void reloadCustomer() {

        DBConversation conversation = getConversation();
        if (conversation == null) {
            return;
        }

        DBCustomer customer = conversation.getCustomer();
        if (customer == null) {
            return;
        }

        if (customer.anyChangedFamilyMembers(false)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.error_customer_is_updated));
            return;
        }

        // The data-change broadcast goes out even if the view is gone. The progress dialog and
        // view updates happen only while the view still exists.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onSuccess(Void _void) {
                IntentBuilder.dataDidChange(DBCustomer.class).broadcast();

                if (getView() == null) {
                    return;
                }

                ICProgressDialog.dismiss();
                invalidateView();
            }

            @Override
            public void onError(Exception e) {
                if (getView() == null) {
                    return;
                }

                ICProgressDialog.dismiss();
                ICAlertDialog.reportException(e);
            }
        };

        ICProgressDialog.loading();
        CustomerSyncManager.downloadCustomers(ImmutableList.of(customer.id), callback);
    }

    // Flips pinned, saves the conversation without its relations, broadcasts
    // CONVERSATION_PIN_CHANGED and repaints the pin glyph.
    private void changeConversationPinning(DBConversation conversation) {
        conversation.pinned = !conversation.pinned;
        conversation.saveWithoutRelations();

        Intent intent = new Intent("CONVERSATION_PIN_CHANGED");
        BroadcastManager.sendBroadcast(intent);

        invalidateConversationPinning();
    }

    // With a null id, it picks the first free PickerId in enum order. Example: the map holds
    // Picker1 and Picker3, so Picker2 is chosen. It does nothing once three pickers exist.
    private void addPhotoPicker(PickerId pickerId) {

        if (mPhotoPickerMap.size() == 3) {
            return;
        }

        if (pickerId == null) {
            PickerId[] pickerIds = PickerId.values();
            for (PickerId item : pickerIds) {
                if (!mPhotoPickerMap.containsKey(item)) {
                    pickerId = item;
                    break;
                }
            }

            if (pickerId == null) {
                return;
            }
        }

        final PhotoPicker photoPicker = new PhotoPicker(getActivity(),  null);
        Drawable shapeDrawable = getResources().getDrawable(com.velmeren.isskit.R.drawable.shape_rect_background_rounded_r5);
        photoPicker.getStartPhotoPickerButton().setTextSize(28);
        photoPicker.getStartPhotoPickerButton().setBackground(shapeDrawable);
        photoPicker.getRoundedCornersImageView().setCornerRadius(AssetManager.dpToPx(5));
        photoPicker.getPaddingLayout().setPaddingRelative(0,  AssetManager.dpToPx(10),  AssetManager.dpToPx(10), 0);
        photoPicker.getClearPhotoPickerButton().setWidth(AssetManager.dpToPx(20));
        photoPicker.getClearPhotoPickerButton().setHeight(AssetManager.dpToPx(20));
        photoPicker.getClearPhotoPickerButton().setTextSize(20);

        // A final copy, so every listener below refers to this picker's own id.
        final PickerId finalPickerId = pickerId;

        photoPicker.getStartPhotoPickerButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoPicker(finalPickerId);
            }
        });

        photoPicker.getRoundedCornersImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog(getParamFromPickerId(finalPickerId));
            }
        });

        photoPicker.getClearPhotoPickerButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePhotoPicker(finalPickerId);
            }
        });

        // The map entry is added before the view, so a click on the picker always finds its entry.
        mPhotoPickerMap.put(finalPickerId, photoPicker);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setGravity(4);
        // Picker ids 0 to 2 become the layout ids that deletePhotoPicker looks up with
        // findViewById.
        linearLayout.setId(finalPickerId.id);
        linearLayout.setLayoutParams(
                new ViewGroup.LayoutParams(AssetManager.dpToPx(50), AssetManager.dpToPx(50)));

        // Inserting at index 0 puts the newest picker first in the row.
        mPickersLayout.addView(linearLayout, 0);


        linearLayout.addView(photoPicker);
    }

    // Lists every picker's path in map iteration order, including the null path of the empty
    // picker. It returns the tapped picker's position in that list. Example: the tapped picker is
    // second in iteration, so the index is 1.
    private Pair<Integer, List<String>> getParamFromPickerId(PickerId pickerId) {
        List<String> imagePathList = new ArrayList<>();
        int idx = 0;
        Iterator<Map.Entry<PickerId, PhotoPicker>> iterator = mPhotoPickerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PickerId, PhotoPicker> item = iterator.next();
            imagePathList.add(item.getValue().getImagePath());
            if (item.getKey() == pickerId) {
                idx = imagePathList.size() - 1;
            }
        }
        return new Pair<>(idx, imagePathList);
    }

    private void showImageDialog(Pair<Integer, List<String>> param) {
        showMediaViewerDialog(
                LocalizationManager.getString(R.string.app_name_imaages),
                param.second,
                param.first,
                null
        );
    }

    private void showPdfDialog(String url, String name) {
        showMediaViewerDialog(name, null, 0, url);
    }

    // Only one viewer at a time. A PDF URL takes precedence over the image list and its start
    // index.
    private void showMediaViewerDialog(
            String title,
            List<String> images,
            int imageIndex,
            String pdfUrl
    ) {
        if (mMediaViewerDialog != null) {
            return;
        }

        mMediaViewerDialog = new ViewImagesDialog();
        mMediaViewerDialog.setTitle(title);
        if (pdfUrl != null) {
            mMediaViewerDialog.setPdfUrl(pdfUrl);
        } else {
            mMediaViewerDialog.setImages(images);
            mMediaViewerDialog.setImageIndex(imageIndex);
        }
        mMediaViewerDialog.setDismissListener(dialog -> mMediaViewerDialog = null);
        mMediaViewerDialog.show(getChildFragmentManager(), "MEDIA_VIEW_DIALOG");
    }

    // Removes the picker's entry and view. If exactly two pickers remain and both hold a bitmap,
    // it re-adds an empty picker under the freed id, so a slot to add a photo is always left.
    private void deletePhotoPicker(PickerId pickerId) {
        Iterator<Map.Entry<PickerId, PhotoPicker>> iterator = mPhotoPickerMap.entrySet().iterator();
        while (iterator.hasNext()) {

            if (iterator.next().getKey().equals((pickerId))) {
                iterator.remove();
            }
        }

        LinearLayout linearLayout = mPickersLayout.findViewById(pickerId.id);
        mPickersLayout.removeView(linearLayout);

        // Example: three pickers all holding photos, because addPhotoPicker adds no fourth.
        // Deleting one leaves two full pickers, so an empty picker is added again. With one photo
        // and one empty picker left, nothing is added.
        boolean isContainsImageEmpty = false;
        for (Map.Entry<PickerId, PhotoPicker> item : mPhotoPickerMap.entrySet()) {
            if (item.getValue().getImage() != null) {
                continue;
            }
            isContainsImageEmpty = true;
        }

        if (mPhotoPickerMap.size() == 2 && !isContainsImageEmpty) {
            addPhotoPicker(pickerId);
        }

        updateSmsMessageInfo();
    }


    // Validates the input, shows the message at once as an undelivered MessageItem with the picked
    // images, clears the input and pickers, and then starts the send task.
    private void sendMessage(String data) {
        if (mConversation == null) {
            ICAlertDialog.warning(R.string.error_missing_conversation);
            return ;
        }

        // Empty text with a single picker means only the empty placeholder exists after a reset,
        // so there is nothing to send. With one photo there are two pickers, so text-free photo
        // messages still go out.
        if (TextUtils.isEmpty(data) && mPhotoPickerMap.size() == 1) {
            return;
        }

        // The limit is checked before any view is added, so rejected text stays in the input.
        if (data.length() > 400) {
            ICAlertDialog.error(LocalizationManager.getString(R.string.message_limit_error, 400));
            return;
        }

        String date = LocalizationManager.getFormattedDate();
        final DBConversationMessage.MessageType messageType = (DBConversationMessage.MessageType) mMessageType.getValue();
        MessageItem messageItem = new MessageItem(getActivity(), false);
        messageItem.setMessageText(data);
        messageItem.setMessageStatus("Undelivered");
        messageItem.setMessageDate(date);
        messageItem.setMessageType(messageType.toString());
        List<String> imageUrlList = new ArrayList<>();
        JSONObject mediaObject = new JSONObject();

        // idx counts only pickers with images, so the item's image views fill from slot 0 with no
        // gaps.
        int idx = 0;
        Iterator<Map.Entry<PickerId, PhotoPicker>> iterator = mPhotoPickerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PickerId, PhotoPicker> item = iterator.next();
            String imageUrl = item.getValue().getImagePath();
            if (imageUrl != null) {

                RoundedCornersImageView imageView = messageItem.getImageList().get(idx);
                imageView.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
                imageView.setVisibility(View.VISIBLE);
                imageView.setCornerRadius(5);
                imageUrlList.add((imageUrl));

                try {
                    // The media key is the text after the last slash of the path, and the value is
                    // the Base64 of the picker's bitmap. A failure is only logged, and the message
                    // is still sent without that entry.
                    String fileName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
                    String base64Image = AssetManager.toBase64(item.getValue().getImage());
                    mediaObject.put(fileName, base64Image);
                } catch (Exception ex) {
                    LogManager.log("Failed put mediaObject: %s", ex.getMessage());
                }

                idx++;
            }
        }
        messageItem.setMediaLayoutVisible(!imageUrlList.isEmpty());

        // Each thumbnail opens the viewer at its own position in the list of sent paths.
        for (int i = 0; i < imageUrlList.size(); i++) {
            RoundedCornersImageView imageView = messageItem.getImageList().get(i);
            int finalPosition = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageDialog(new Pair<>(finalPosition, imageUrlList));
                }
            });
        }

        mInputText.setText("");

        // Long-pressing the new item starts a note from its text and the local image paths.
        messageItem.setOnLongClickListener(v -> {
            addNewNote(data, imageUrlList);
            return true;
        });

        mMessagesLayout.addView(messageItem);

        // The pickers are reset only after their paths were copied into imageUrlList and
        // mediaObject.
        refreshPhotoPickers();

        scrollToLastMessage();

        hideKeyboard();

        startSendMessageTask(mConversation, data, messageType, mediaObject);
    }

    // Does nothing without a conversation or customer. Notes without images open at once, and
    // those with images wait for the images to load.
    private void addNewNote(String data, List<String> imageUrlList) {
        DBConversation conversation = getConversation();
        if (conversation == null) {
            return;
        }

        DBCustomer customer = conversation.getCustomer();
        if (customer == null) {
            return;
        }

        DBCustomerNote customerNote = createCustomerNote(customer, data);

        if (imageUrlList.isEmpty()) {
            showCustomerNotePopup(customerNote);
            return;
        }

        loadImagesAndPopulateNote(customerNote, imageUrlList);
    }

    // Sets the default note type only when one exists. The note is linked to the customer and
    // carries the message text.
    private DBCustomerNote createCustomerNote(DBCustomer customer, String data) {
        DBCustomerNote customerNote = new DBCustomerNote();
        DBCustomerNoteType defaultNoteType = DBCustomerNoteType.getDefaultNoteType();
        if (defaultNoteType != null) {
            customerNote.setType(defaultNoteType);
        }
        customerNote.note = data;
        customerNote.setCustomer(customer);
        return customerNote;
    }

    // Requests every URL and opens the note popup once, after every image has answered with either
    // a bitmap or an error. Volley's ImageLoader may first call onResponse with a null bitmap
    // while loading, and those calls are skipped so each image counts once.
    private void loadImagesAndPopulateNote(DBCustomerNote customerNote, List<String> imageUrlList) {
        List<Bitmap> bitmapList = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger bitmapIndex = new AtomicInteger(0);
        int totalImages = imageUrlList.size();
        final Object imageSyncLock = new Object();

        for (int i = 0; i < totalImages; i++) {
            String url = imageUrlList.get(i);
            final int index = i;

            ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap == null) {
                        return;
                    }

                    synchronized (imageSyncLock) {
                        assignImageToNote(customerNote, index, url, bitmap);
                        bitmapList.add(bitmap);

                        // Example: with two URLs, where one loads and one fails, the counter
                        // reaches 2 on the last callback. The popup then opens with only the
                        // loaded image assigned.
                        if (bitmapIndex.incrementAndGet() == totalImages) {
                            showCustomerNotePopup(customerNote);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    synchronized (imageSyncLock) {
                        if (bitmapIndex.incrementAndGet() == totalImages) {
                            showCustomerNotePopup(customerNote);
                        }
                    }
                }
            };

            ImageLoadingManager.getImageLoader().get(url, imageListener);
        }
    }

    // Index 0 to 2 fills note image slot 1 to 3 with the URL and Base64 data. Any higher index is
    // ignored.
    private void assignImageToNote(DBCustomerNote customerNote, int index, String url, Bitmap bitmap) {
        String imageData = AssetManager.toBase64(bitmap);
        switch (index) {
            case 0:
                customerNote.imageUrl1 = url;
                customerNote.imageData1 = imageData;
                break;
            case 1:
                customerNote.imageUrl2 = url;
                customerNote.imageData2 = imageData;
                break;
            case 2:
                customerNote.imageUrl3 = url;
                customerNote.imageData3 = imageData;
                break;
        }
    }

    private void showCustomerNotePopup(DBCustomerNote customerNote) {
        CustomerNotesPopup.show(getChildFragmentManager(), customerNote, R.string.new_note);
    }

    // Asks the scroll parent to bring the last child into view through requestChildFocus. It then
    // gives focus back to the view that had it, so typing is not interrupted.
    private void scrollToLastMessage() {

        View view = getView();
        if (view == null) {
            return;
        }

        View currentFocus = view.findFocus();
        final int childCount = mMessagesLayout.getChildCount();
        final View lastMessageView = mMessagesLayout.getChildAt(childCount - 1);

        mMessagesLayout.getParent().requestChildFocus(lastMessageView, lastMessageView);

        if (currentFocus != null) {
            currentFocus.requestFocus();
        }
    }

    // Drops every picker and starts over with a single empty one.
    private void refreshPhotoPickers() {
        mPickersLayout.removeAllViews();
        mPhotoPickerMap.clear();
        addPhotoPicker(null);
        updateSmsMessageInfo();
    }

    // Launches the camera with the picker id as request code. Without the permission, the launch
    // is stored in mPendingRequestAction and the permission is requested instead.
    private void startPhotoPicker(PickerId pickerId) {
        if (!FranposCamera.isAvailable(getActivity())) {
            ICAlertDialog.toastMessage(R.string.camera_not_available);
            return;
        }

        final Intent intent = PhotoPicker.getIntentPhotoPicker();
        if (FranposCamera.hasCameraPermission(getActivity())) {
            try {
                startActivityForResult(intent, pickerId.id);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else {
            mPendingRequestAction = new Runnable() {
                @Override
                public void run() {
                    mPendingRequestAction = null;
                    startActivityForResult(intent, pickerId.id);
                }
            };
            FranposCamera.requestCameraPermission(getActivity());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PickerId pickerId = PickerId.getById(requestCode);
        if (pickerId == null) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Bitmap selectedBitmap = null;
        try {
            // A failed resize is only logged. The picker still gets the path, but its bitmap stays
            // null.
            selectedBitmap = PhotoPicker.getResizeBitmapWithDate();
        } catch (IOException e) {
            LogManager.log(e);
        }

        String imagePath = "file://" + PhotoPicker.getPhotoPath();
        // Ignored if the picker was removed from the map while the camera was open, for example by
        // refreshPhotoPickers.
        if (mPhotoPickerMap.get(pickerId) == null) {
            return;
        }
        setImagePicker(Objects.requireNonNull(mPhotoPickerMap.get(pickerId)), imagePath);
        Objects.requireNonNull(mPhotoPickerMap.get(pickerId)).setImage(selectedBitmap);
        Objects.requireNonNull(mPhotoPickerMap.get(pickerId)).setImagePath(imagePath);
        // This appends the next empty picker, and it does nothing once three pickers exist.
        addPhotoPicker(null);
    }

    private void setImagePicker(PhotoPicker picker, String imagePath) {
        picker.getRoundedCornersImageView().setImageUrl(imagePath, ImageLoadingManager.getImageLoader());
        picker.getRoundedCornersImageView().setVisibility(View.VISIBLE);
        picker.getStartPhotoPickerButton().setVisibility(View.GONE);
        picker.getClearPhotoPickerButton().setVisibility(View.VISIBLE);
        // The recount runs again 500 ms later because the caller sets the image path after this
        // method returns. A count made now would miss the new photo.
        new Handler(Looper.getMainLooper()).postDelayed(this::updateSmsMessageInfo, 500);
    }

    // Stops any fetch in flight, then starts a new one. The callback dismisses the progress dialog
    // and either renders an older page or rebuilds the whole list.
    public void requestConversationMessage(Integer conversationId, final String sinceDate, final String untilDate, final int lastN) {
        if (mConversationMessageGetTask != null) {
            mConversationMessageGetTask.stop();
            mConversationMessageGetTask = null;
        }

        mConversationMessageGetTask = new ConversationMessageGetTask(conversationId, sinceDate, untilDate, lastN, (task, success, errorMessage, customerId) -> {
            // When detached or paused, it only clears the task and paging state and dismisses the
            // dialog. Nothing is rendered.
            if (getView() == null || !isResumed()) {
                mConversationMessageGetTask = null;
                mIsLoadingOlderMessages = false;
                if (mLoadMoreButton != null) {
                    mLoadMoreButton.setEnabled(true);
                }
                ICProgressDialog.dismiss();
                return;
            }
            mConversationMessageGetTask = null;
            ICProgressDialog.dismiss();
            // A failure shows the task's message, or a generic error, and re-enables paging if an
            // older page was pending.
            if (!success) {
                ICAlertDialog.error(errorMessage != null ? errorMessage : LocaleHelper.ERROR);
                ICProgressDialog.dismiss();
                // Reset loading state if we failed while loading older messages
                if (mIsLoadingOlderMessages) {
                    mIsLoadingOlderMessages = false;
                    if (mLoadMoreButton != null) {
                        mLoadMoreButton.setEnabled(true);
                    }
                }
                return;
            }
            // The conversation is reloaded from the database by the id the task returns. With no
            // id it becomes null, and invalidateView then hides the view.
            mConversation = (customerId != null) ? DBConversation.findById(DBConversation.class, Integer.parseInt(customerId)) : null;
            if (mIsLoadingOlderMessages) {
                onOlderMessagesLoaded();
            } else {
                invalidateView();
                renderMessagesList();
            }
            // The update broadcast and badge refresh run after both full and paged loads.
            updateConversation(customerId);
        });
        mConversationMessageGetTask.execute();
    }


    // Attaches the id only when it is not empty, then refreshes the messages module badge.
    private void updateConversation(String customerId) {
        Intent intent = new Intent("CONVERSATION_UPDATED");
        if (!TextUtils.isEmpty(customerId)) {
            intent.putExtra("CONVERSATION_ID_EXTRAS", customerId);
        }
        BroadcastManager.sendBroadcast(intent);
        MessagesFragment.invalidateModuleBadge();
    }

    // Keeps one send in flight and shows a progress dialog that the completion callback dismisses.
    public void startSendMessageTask(
            DBConversation conversation,
            String message,
            DBConversationMessage.MessageType type,
            JSONObject mediaObject
    ) {
        if (mConversationMessageSendTask != null) {
            mConversationMessageSendTask.stop();
            mConversationMessageSendTask = null;
        }

        ICProgressDialog.loading();
        mConversationMessageSendTask = new SendMessageTask(conversation, message, type, mediaObject, new TaskWithResultCompletionListener<SendMessageTask.MessageSendResult>() {
            @Override
            public void onCompleted(final ICJsonTask task, boolean success, String errorMessage, SendMessageTask.MessageSendResult taskResult) {
                // Once detached or paused, the completion is ignored.
                if (getView() == null || !isResumed()) {
                    return;
                }

                mConversationMessageSendTask = null;
                ICProgressDialog.dismiss();
                if (success) {
                    return;
                }
                // When the server allows a forced send, the user confirms with the server's
                // message. forceSend returns a new task, which becomes the tracked send task and
                // runs.
                if (taskResult != null && taskResult.canForceSend) {
                    ICAlertDialog.confirm(LocalizationManager.getString(R.string.app_general_please_confirm),
                            LocalizationManager.getString(R.string.server_response, taskResult.errorMessage),
                            R.string.send_anyway,
                            R.string.app_general_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mConversationMessageSendTask = ((SendMessageTask) task).forceSend();
                                    mConversationMessageSendTask.execute();
                                }
                            }, null);
                } else {
                    // Errors about unsubscribed customers drop the "Server error: " prefix before
                    // they are shown.
                    if (errorMessage != null && errorMessage.contains("unsubscribed")) {
                        errorMessage = errorMessage.replace("Server error: ", "");
                    }

                    ICAlertDialog.warning(errorMessage != null ? errorMessage : LocaleHelper.ERROR);
                }
            }
        });

        mConversationMessageSendTask.execute();
    }

    // Fully rebuilds the list from the database: the load-more button first, then the messages in
    // the order returned, then a scroll to the bottom. An empty result leaves the current views
    // untouched.
    public void renderMessagesList() {
        DBConversation conversation = getConversation();
        if (conversation == null) {
            return;
        }

        List<DBConversationMessage> messageList = DBConversationMessage.getMessagesByCustomerId(conversation.customerId);
        if (messageList == null || mMessagesLayout == null  || messageList.isEmpty()) {
            return;
        }

        mMessagesLayout.removeAllViews();

        // "Load more" button at the top of the message list
        mLoadMoreButton = LayoutInflater.from(getContext())
                .inflate(R.layout.item_load_more_messages, mMessagesLayout, false);
        mLoadMoreButton.setOnClickListener(v -> loadOlderMessages());
        mLoadMoreButton.setVisibility(mReachedBeginningOfHistory ? View.GONE : View.VISIBLE);
        mMessagesLayout.addView(mLoadMoreButton);

        for (DBConversationMessage message: messageList) {
            mMessagesLayout.addView(buildMessageItem(message));
        }

        scrollToLastMessage();
    }

    // Builds one MessageItem. Images fill at most three thumbnails, and only the first non-image
    // attachment is shown as a file link that opens the PDF viewer.
    private MessageItem buildMessageItem(DBConversationMessage message) {
        List<String> imageUrlList = new ArrayList<>();

        MessageItem messageItem = new MessageItem(getActivity(), message.isReceived);
        messageItem.setMessageText(message.text);
        messageItem.setMessageStatus(message.statusText);
        messageItem.setMessageDate(LocalizationManager.getFormattedDate(message.createdTime));
        messageItem.setMessageType(message.messageType);

        // Render media
        List<DBConversationMessageMedia> mediaList = DBConversationMessageMedia.getMediaByMessageId(message.messageId);
        DBConversationMessageMedia fileMedia = null;

        if (mediaList != null) {
            // Example: media of image, file A, image, file B gives two thumbnails, and file A
            // becomes the file link.
            for (DBConversationMessageMedia media: mediaList) {
                if (media.isImage) {
                    imageUrlList.add(media.url);
                    continue;
                }

                if (fileMedia == null) {
                    fileMedia = media;
                }
            }

            for (int i = 0; i < imageUrlList.size() && i < 3; i++) {
                RoundedCornersImageView imageView = messageItem.getImageList().get(i);
                imageView.setImageUrl(imageUrlList.get(i), ImageLoadingManager.getImageLoader());
                imageView.setVisibility(View.VISIBLE);
                imageView.setCornerRadius(5);

                final int finalPosition = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImageDialog(new Pair<>(finalPosition, imageUrlList));
                    }
                });
            }
        }

        final TextView fileTextView = messageItem.getFileTextView();
        if (fileMedia != null) {
            fileTextView.setText(LocalizationManager.getString(R.string.message_file_attachment, fileMedia.name));
            fileTextView.setVisibility(View.VISIBLE);
            final DBConversationMessageMedia finalFileMedia = fileMedia;
            fileTextView.setOnClickListener(v -> showPdfDialog(finalFileMedia.url, finalFileMedia.name));
        } else {
            fileTextView.setVisibility(View.GONE);
        }

        messageItem.setMediaLayoutVisible(!imageUrlList.isEmpty() || fileMedia != null);

        // Long press starts a note from the stored text and the remote image URLs.
        messageItem.setOnLongClickListener(v -> {
            addNewNote(message.text, imageUrlList);
            return true;
        });
        return messageItem;
    }

    // Ignored while a page is pending or when no local message exists. It requests the last 10
    // messages from one year before the oldest local message up to that message's time.
    private void loadOlderMessages() {
        DBConversation conversation = getConversation();
        if (conversation == null || mIsLoadingOlderMessages) {
            return;
        }

        Date oldestCreatedTime = DBConversationMessage.getOldestCreatedTime(conversation.customerId);
        if (oldestCreatedTime == null) {
            return;
        }

        mOldestLoadedMessageTimeBeforeFetch = oldestCreatedTime;
        mIsLoadingOlderMessages = true;
        if (mLoadMoreButton != null) {
            mLoadMoreButton.setEnabled(false);
        }

        // Example: oldest message at time T, so until is T and since is T minus one year.
        String untilDate = SyncableEntity.getSendDateFormatter().format(oldestCreatedTime);
        // Request the year before the oldest loaded message
        String sinceDate = getStartDate(DateUtil.addYearsToDate(oldestCreatedTime, -1));
        requestConversationMessage(
                conversation.customerId,
                sinceDate,
                untilDate,
                10);
    }

    // Clears the paging flag first so a new page can be requested. An empty result marks the
    // beginning of history and hides the button.
    private void onOlderMessagesLoaded() {
        mIsLoadingOlderMessages = false;

        DBConversation conversation = getConversation();
        if (conversation == null || mMessagesLayout == null || mOldestLoadedMessageTimeBeforeFetch == null) {
            return;
        }
        // Older messages are inserted right after the "load more" button, in list order
        List<DBConversationMessage> olderMessages = DBConversationMessage
                .getMessagesByCustomerId(conversation.customerId, mOldestLoadedMessageTimeBeforeFetch);

        if (olderMessages == null || olderMessages.isEmpty()) {
            mReachedBeginningOfHistory = true;
            if (mLoadMoreButton != null) {
                mLoadMoreButton.setVisibility(View.GONE);
            }
            return;
        }

        if (mLoadMoreButton != null) {
            mLoadMoreButton.setEnabled(true);
        }

        // Preserve the current scroll position across layout changes
        final ScrollView scrollView = (ScrollView) mMessagesLayout.getParent();
        final int scrollYBefore = scrollView.getScrollY();

        final int newCount = olderMessages.size();
        for (int i = 0; i < newCount; i++) {
            // Offset by one so the load-more button stays at index 0 above the inserted messages.
            mMessagesLayout.addView(buildMessageItem(olderMessages.get(i)), i + 1);
        }

        // Heights are only known after layout, so the scroll is corrected just before the next
        // draw. The listener removes itself so it runs once. Example: scrollY 200 and inserted
        // heights 80 and 120 give scrollTo(0, 400), which keeps the same message in view.
        mMessagesLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mMessagesLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        int insertedPx = 0;
                        for (int i = 0; i < newCount; i++) {
                            insertedPx += mMessagesLayout.getChildAt(i + 1).getHeight();
                        }
                        scrollView.scrollTo(0, scrollYBefore + insertedPx);
                        return true;
                    }
                });
    }

    // Fills template placeholders from the customer, runs the result through the input filter and
    // replaces the current input text.
    @Override
    public void onMessageTemplateSelected(DBMessageTemplates template) {
        if (template == null) {
            return;
        }

        DBConversation conversation = getConversation();
        if (conversation == null) {
            return;
        }

        DBCustomer customer = conversation.getCustomer();
        if (customer == null) {
            return;
        }

        String noticationText = DBBookingStatusAttributes.parseNotificationText(customer, template.content);
        String value = InputFilterHelper.validateValue(mInputText, noticationText);
        mInputText.setText(value);
    }

    // Form item events
    public void onFormItemValueChanged(FormItem item, Object value) {
        if (item == mMessageType) {
            setupVisibilityMessageInfo();
        }
    }

    public void onFormItemStartEditing(FormItem item) {}
    public void onFormItemEndEditing(FormItem item) {}
    public void onFormItemVisibilityChanged(FormItem item, boolean visible) {}

    // A missing extra reads as offline. Online shows in the positive colour and offline in the
    // warning colour.
    private final BroadcastReceiver mCustomerChatStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mChatStatusTextView == null) {
                return;
            }
            final boolean online = intent.getBooleanExtra("CUSTOMER_CHAT_STATUS", false);
            final String statusText = online ? LocalizationManager.getString(R.string.online) : LocalizationManager.getString(R.string.offline);
            final int colorId = online
                    ? com.velmeren.isskit.R.color.ic_theme_positive_green_color
                    : com.velmeren.isskit.R.color.ic_theme_default_warning_color;

            mChatStatusTextView.setText(statusText);
            mChatStatusTextView.setTextColor(ContextCompat.getColor(mChatStatusTextView.getContext(), colorId));


        }
    };
    // Acts only while the fragment is visible, has a deferred launch and the broadcast is for the
    // camera request. One granted result is enough to run the launch.
    private final BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() == null || !isVisible() || mPendingRequestAction == null) {
                return;
            }

            // A missing intent or extra yields 0, which is then compared with the camera request
            // id.
            int requestId = intent != null ? intent.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0) : 0;
            if (requestId != FranposCamera.REQUEST_CAMERA_PERMISSION_ID) {
                return;
            }

            BroadcastManager.clearStickyBroadcast("RUNTIME_PERMISSION_GRANTED");
            int[] grantResults = intent.getIntArrayExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS");
            if (grantResults == null) {
                return;
            }

            boolean hasPermission = false;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                    break;
                }
            }

            if (hasPermission) {
                mPendingRequestAction.run();
            } else {
                ICAlertDialog.toastMessage(R.string.camera_permission_not_granted);
            }
        }
    };
    // On every conversation sync, refetches from the newest modified message. Any pending
    // older-page load is abandoned, because requestConversationMessage stops it. Clearing the flag
    // makes the new reply render as a full list. The list is also redrawn at once from the
    // database, before the fetch returns.
    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mConversation == null) {
                return;
            }

            Date lastModifiedTime = DBConversationMessage.getLastModifiedTime(mConversation.id);
            String startDate = lastModifiedTime == null ? getStartDate(null) : getStartDate(lastModifiedTime);

            if (mIsLoadingOlderMessages) {
                mIsLoadingOlderMessages = false;
                if (mLoadMoreButton != null) {
                    mLoadMoreButton.setEnabled(true);
                }
            }

            requestConversationMessage(
                    mConversation.id,
                    startDate,
                    null,
                    10
            );

            invalidateView();
            renderMessagesList();
        }
    };


}
