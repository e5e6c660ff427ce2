/*
 * Shows a read-only list of question-and-answer pairs that a caller passes in through
 * setCustomerAnswers. The list has no choice mode and is disabled, so rows cannot be selected. The
 * adapter reads mCustomerAnswers on each call, so the answers must be set before the list first
 * asks for its count.
 */
package com.velmeren.UI.Modules.Booking.Questionnaire;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class CustomerAnswersFragment extends ICFragment {

    private ListView mListView;
    private List<DBQuestionnaireAnswer.CustomerAnswer> mCustomerAnswers;

    /**
     * Kept by reference; the adapter reads this list directly rather than a copy.
     */
    public void setCustomerAnswers(List<DBQuestionnaireAnswer.CustomerAnswer> customerAnswers) {
        mCustomerAnswers = customerAnswers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        mListView = (ListView)view.findViewById(R.id.listView);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // Disabling the list stops taps and selection; it is display only.
        mListView.setEnabled(false);
        mListView.setAdapter(new CustomerAnswersAdapter());

        return view;
    }

    private class CustomerAnswersAdapter extends BaseAdapter {
        public CustomerAnswersAdapter() {
        }

        @Override
        public int getCount() {
            return mCustomerAnswers.size();
        }

        @Override
        public DBQuestionnaireAnswer.CustomerAnswer getItem(int position) {
            return mCustomerAnswers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each answer's id as an int; hasStableIds returning true relies on
            // those ids.
            return getItem(position).id.intValue();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; a new row gets its ViewHolder once, stored as the view's tag, and
            // later calls only rebind text.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();
            DBQuestionnaireAnswer.CustomerAnswer customerAnswer = getItem(position);

            holder.itemQuestion.setText(customerAnswer.question);
            holder.itemAnswer.setText(customerAnswer.answer);

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View convertView = inflater.inflate(R.layout.item_customer_answer, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.itemQuestion = (TextView)convertView.findViewById(R.id.itemQuestion);
            holder.itemAnswer = (TextView)convertView.findViewById(R.id.itemAnswer);

            convertView.setTag(holder);

            return convertView;
        }

        protected class ViewHolder {
            public TextView itemQuestion;
            public TextView itemAnswer;
        }
    }
}
