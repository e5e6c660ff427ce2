/*
 * Shows the message-template list as a dialog, inside a navigation container with a close button
 * in the list's title bar. The dialog is the bridge between that list and the caller. It registers
 * itself as the list's listener, and when a template is tapped it passes the template to its own
 * listener and then dismisses itself. The list fragment is created once with the dialog. The
 * navigation container is created anew each time the view is built. If no listener is set, a
 * selection just closes the dialog.
 */
package com.velmeren.UI.Modules.Customers.Detail.Messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class MessageTemplatesDialog extends ICDialogFragment implements MessageTemplatesFragment.EventListener {

    public interface EventListener {
        void onMessageTemplateSelected(DBMessageTemplates template);
    }

    private final MessageTemplatesFragment mMessageTemplatesFragment = new MessageTemplatesFragment();
    /**
     * Optional; a selection made while this is null is dropped and the dialog still closes.
     */
    private EventListener listener;

    public EventListener getListener() {
        return listener;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the height is changed, to wrap content, so the dialog is as tall as the template
        // list. If the window or its attributes are missing, the window is left as it is.
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        if (params == null) {
            return;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_templates_dialog, container, false);
        // A new navigation container is made each time the view is created, while the template
        // fragment is reused from the field.
        final NavigationFragment navigationFragment = new NavigationFragment();
        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_closebutton_style);
        // Closing this way dismisses without calling the listener, so the caller sees no
        // selection.
        closeButton.setOnClickListener(v -> dismiss());
        mMessageTemplatesFragment.getNavigationItem().setTitle(R.string.message_templates);
        mMessageTemplatesFragment.getNavigationItem().setLeftButton(closeButton);
        // This registration routes a tapped template from the list into onTemplateSelected below.
        mMessageTemplatesFragment.setListener(this);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.templates_navigation_container, navigationFragment)
                .commit();
        // Pushed without animation, so the template list is shown as the first screen with no
        // transition.
        navigationFragment.pushFragmentAnimated(mMessageTemplatesFragment, false);
        return rootView;
    }

    private void notifyListenerTemplatePressed(DBMessageTemplates mailTemplate) {
        if (getListener() != null) {
            getListener().onMessageTemplateSelected(mailTemplate);
        }
    }

    @Override
    public void onTemplateSelected(DBMessageTemplates template) {
        // The listener is told before dismiss, so it gets the template while the dialog still
        // exists.
        notifyListenerTemplatePressed(template);
        dismiss();

    }
}
