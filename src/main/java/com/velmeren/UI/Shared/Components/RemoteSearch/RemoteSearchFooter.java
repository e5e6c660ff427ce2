/*
 * Footer view that inflates footer_remote_search into itself, keeps its child views in public
 * fields for the owning fragment to show, hide and fill, and forwards both of its buttons to one
 * listener callback. The main button reports withOptions as false and the options button reports
 * it as true.
 */
package com.velmeren.UI.Shared.Components.RemoteSearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velmeren.R;

public class RemoteSearchFooter extends RelativeLayout {
    /**
     * Implemented by RemoteSearchCursorFragment, which registers itself when it creates the
     * footer.
     */
    protected interface EventListener {
        void onSearchButtonPressed(boolean withOptions);
    }

    private EventListener mListener;
    public EventListener getListener() {
        return mListener;
    }
    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    public Button button;
    public Button optionsButton;
    public View buttonContainer;
    public TextView infoTextView;
    public View emptyResultView;
    public TextView emptyResultTextView;
    public ProgressBar progressBar;
    public TextView searchDescriptionTextView;

    public RemoteSearchFooter(Context context) {
        this(context, null);
    }

    public RemoteSearchFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation runs inside the constructor, so every public view field is set once
        // construction returns.
        this.instanceInitialize();
    }

    protected void instanceInitialize() {
        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout becomes this view's children and the findViewById
        // calls below search them.
        inflater.inflate(R.layout.footer_remote_search, this, true);

        this.button = (Button) this.findViewById(R.id.search_button);
        this.optionsButton = (Button) this.findViewById(R.id.options_search_button);
        this.buttonContainer = this.findViewById(R.id.search_button_container);
        this.infoTextView = (TextView) this.findViewById(R.id.info_message_text_view);
        this.emptyResultView = this.findViewById(R.id.empty_result_view);
        this.emptyResultTextView = (TextView) this.findViewById(R.id.empty_result_text_view);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
        this.searchDescriptionTextView = (TextView) this.findViewById(R.id.search_description);

        this.button.setOnClickListener(view -> RemoteSearchFooter.this.onSearch(false));
        this.optionsButton.setOnClickListener(view -> RemoteSearchFooter.this.onSearch(true));
    }

    /**
     * Presses made before a listener is set are dropped silently.
     */
    private void onSearch(boolean withOptions) {
        if (getListener() != null) {
            getListener().onSearchButtonPressed(withOptions);
        }
    }

    public void setupButtonBackground(boolean showOptions) {
        // With options shown, the main button uses the app's
        // selector_pay_work_flow_button_without_right_shadow; otherwise it uses the library's
        // selector_pay_work_flow_button. Both are loaded through ContextCompat for the button's
        // own context.
        int drawable = showOptions ? R.drawable.selector_pay_work_flow_button_without_right_shadow : com.velmeren.isskit.R.drawable.selector_pay_work_flow_button;
        this.button.setBackground(ContextCompat.getDrawable(this.button.getContext(), drawable));
    }
}
