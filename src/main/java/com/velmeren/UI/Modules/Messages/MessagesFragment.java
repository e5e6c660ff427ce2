package com.velmeren.UI.Modules.Messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.Intents.ModuleBadgeCountChangedIntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.Messages.MessagesDetailFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.ModuleListFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Messages module: the customers' conversations (pinned first, then the latest activity) on
 * the left, the selected one on the right. Opened with a "customer", it shows that customer's
 * conversation. The module badge shows the unread message count.
 */
public class MessagesFragment extends ModuleDetailFragment {
    private final MessagesDetailFragment mDetailFragment = new MessagesDetailFragment();
    private final List<DBConversation> mConversations = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    /** Sets the module list's badge of this module to the unread message count. */
    public static void invalidateModuleBadge() {
        new ModuleBadgeCountChangedIntentBuilder(Module.Type.MESSAGES, DBConversation.getUnreadMessagesCount())
                .putExtra(ModuleListFragment.IS_INCREMENTAL, false)
                .broadcast();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        getNavigationItem().setTitle(R.string.app_name_messages);
        ListView listView = view.findViewById(R.id.conversations_list_view);
        mAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_activated_1, new ArrayList<>());
        listView.setAdapter(mAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((parent, v, position, id) ->
                mDetailFragment.setConversation(mConversations.get(position).id, true));
        getChildFragmentManager().beginTransaction()
                .replace(R.id.message_detail_container, mDetailFragment)
                .commit();
        reloadConversations();
        return view;
    }

    @Override
    public void processInfoForPage(Map<String, Object> infoForPage) {
        super.processInfoForPage(infoForPage);
        Object customer = infoForPage.get("customer");
        if (!(customer instanceof DBCustomer)) return;
        Integer customerId = ((DBCustomer) customer).getParentOrSelf().id;
        List<DBConversation> conversations = DBConversation.getConversations(customerId, "isDeleted = 0");
        // A conversation has its customer's id: one not here yet comes from the server with its messages.
        mDetailFragment.setConversation(conversations.isEmpty() ? customerId : conversations.get(0).id, false);
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);
        BroadcastManager.observeBroadcasts(enable, mConversationsChangedReceiver,
                DBConversation.CONVERSATION_DID_SYNC, DBConversation.CONVERSATION_UPDATED, DBConversation.CONVERSATION_PIN_CHANGED);
    }

    private final BroadcastReceiver mConversationsChangedReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            reloadConversations();
            invalidateModuleBadge();
        }
    };

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private void reloadConversations() {
        if (mAdapter == null) return;
        mConversations.clear();
        mConversations.addAll(DBConversation.getConversations(null, "isDeleted = 0"));
        // Pinned first, then the latest activity (sortable date strings; none last)
        mConversations.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1)
                : nonNull(b.lastActivityDt).compareTo(nonNull(a.lastActivityDt)));
        mAdapter.clear();
        for (DBConversation conversation : mConversations) {
            String name = conversation.contactName != null ? conversation.contactName : conversation.contactPhone;
            int unread = conversation.unreadMessages == null ? 0 : conversation.unreadMessages;
            mAdapter.add(unread > 0 ? String.format("%s (%s)", name, DBConversation.formatUnreadMessagesCount(unread)) : name);
        }
    }
}
