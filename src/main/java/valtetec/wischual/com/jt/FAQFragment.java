/*
 * Lists every FAQ entry from Realm, sorted by question, one row per entry showing the question and
 * its answer. The query results are copied into faqArray, which the adapter receives at
 * construction and reads by position when binding rows.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import valtetec.wischual.com.jt.Realm.FAQ;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * FAQ Fragment
 */
public class FAQFragment extends Fragment {

    /** FAQ array */
    private ArrayList<FAQ> faqArray;

    public static FAQFragment newInstance() {

        return new FAQFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.faq, container, false);

        // Realm
        RealmResults<FAQ> realmResults = DataManager.getInstance()
                .resultsForRealmQuery(null, "FAQ", null, null);
        // Orders the entries by their "question" field before they are copied.
        realmResults.sort("question");

        // Copied into a plain list that backs the adapter; it must be filled before the adapter is
        // created.
        faqArray = new ArrayList<>();
        for (FAQ faq : realmResults)
            faqArray.add(faq);

        ListView listView = (ListView) rootView.findViewById(R.id.faqLV);
        FAQAdapter adapter = new FAQAdapter(getActivity());
        listView.setAdapter(adapter);

        return rootView;
    }

    /// FAQ adapter
    private class FAQAdapter extends ArrayAdapter {

        /** Context */
        private Context context;

        public FAQAdapter(Context context) {
            super(context, R.layout.companies_row, faqArray);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled row keeps its old text, so both text views are always set on bind, with
            // "" when the question or answer is null.
            if (convertView == null) {

                // Inflate the row layout
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.faq_row, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.questionTV = (TextView) convertView.findViewById(R.id.faqQuestionTV);
                holder.questionTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                holder.answerTV = (TextView) convertView.findViewById(R.id.faqAnswerTV);
                holder.answerTV.setTypeface(AppSupport.getInstance().fontSFTextLight);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Setup cell

            FAQ faq = faqArray.get(position);

            // Question
            if (faq.getQuestion() != null)
                holder.questionTV.setText(faq.getQuestion());
            else
                holder.questionTV.setText("");

            // Answer
            if (faq.getAnswer() != null)
                holder.answerTV.setText(faq.getAnswer());
            else
                holder.answerTV.setText("");

            return convertView;
        }

        /** View holder */
        private class ViewHolder {

            /** Question text view */
            TextView questionTV;

            /** Answer text view */
            TextView answerTV;
        }
    }
}
