/*
 * Shows one chat message bubble, inflating a received-style or sent-style layout depending on the
 * constructor flag. It then holds references to its text fields, a media container and three
 * rounded image views. Outside code fills the bubble through the text setters and the media
 * visibility switch. The image list and the file label are handed out as they are, so the caller
 * fills those views itself; the bubble loads nothing on its own.
 */
package com.velmeren.UI.Modules.Customers.Detail.Messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.RoundedCornersImageView;

import java.util.ArrayList;
import java.util.List;

public class MessageItem extends LinearLayout {

    private final TextView mMessageTextView;
    private final TextView mStatusTextView;
    private final TextView mDateTextView;
    private final TextView mMessageTypeTextView;
    private final TextView mFileTextView;
    private final View mMediaLayout;
    /**
     * Filled in the constructor with three views in the order networkImageView1, 2, 3; callers get
     * this same list, so any change they make to it affects this item.
     */
    private final List<RoundedCornersImageView> mImageList = new ArrayList<>();

    public MessageItem(Context context, boolean isReceive) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's children children of this
        // LinearLayout, which is why the findViewById calls below can be made on this view.
        inflater.inflate((isReceive ? R.layout.item_message_recive : R.layout.item_message_send), this, true);
        mMessageTextView = (TextView) findViewById(R.id.message_text_view);
        mStatusTextView = (TextView) findViewById(R.id.status_text_view);
        mDateTextView = (TextView) findViewById(R.id.date_text_view);
        mMessageTypeTextView = (TextView) findViewById(R.id.message_type_text_view);
        mFileTextView = (TextView) findViewById(R.id.file_text_view);
        mMediaLayout = findViewById(R.id.media_layout);
        // Both layouts must declare these ids as RoundedCornersImageView; findViewById returns
        // null for an id a layout lacks, and that null would go into the list.
        RoundedCornersImageView networkImageView1 = (RoundedCornersImageView) findViewById(R.id.networkImageView1);
        RoundedCornersImageView networkImageView2 = (RoundedCornersImageView) findViewById(R.id.networkImageView2);
        RoundedCornersImageView networkImageView3 = (RoundedCornersImageView) findViewById(R.id.networkImageView3);
        mImageList.add(networkImageView1);
        mImageList.add(networkImageView2);
        mImageList.add(networkImageView3);

        // Making the text focusable, long-clickable and selectable lets the user select and copy
        // the message text inside the bubble.
        mMessageTextView.setFocusable(true);
        mMessageTextView.setFocusableInTouchMode(true);
        mMessageTextView.setLongClickable(true);
        mMessageTextView.setTextIsSelectable(true);
    }

    /**
     * Returns the field itself rather than a copy, with the images in layout order 1, 2, 3.
     */
    public List<RoundedCornersImageView> getImageList() {
        return mImageList;
    }

    public void setMessageText(String messageText) {
        mMessageTextView.setText(messageText);
    }

    public TextView getFileTextView() {
        return mFileTextView;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden media area takes up no space in the bubble.
     */
    public void setMediaLayoutVisible(boolean isVisible) {
        mMediaLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setMessageStatus(String status) {
        mStatusTextView.setText(status);
    }

    public void setMessageDate(String date) {
        mDateTextView.setText(date);
    }

    public void setMessageType(String messageType) {
        mMessageTypeTextView.setText(messageType);
    }
}
