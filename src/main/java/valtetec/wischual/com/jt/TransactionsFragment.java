/*
 * Lists all stored transactions in a ListView, each row showing date, total and summary, and opens
 * a CartFragment for a tapped row. onCreateView copies the query results into items, which both
 * the row adapter and the click listener index by row position. The cart is added on top of the
 * activity's container with a back-stack entry, and the nav bar is refreshed shortly after.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import valtetec.wischual.com.jt.Realm.Transaction;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmResults;
import io.realm.Sort;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class TransactionsFragment extends Fragment {

    private static final String LOGTAG = TransactionsFragment.class.getSimpleName();

    public String tag;

    /**
     * Snapshot of the query results built in onCreateView; row positions in the list match indices
     * here.
     */
    private ArrayList<Transaction> items;

    public static TransactionsFragment newInstance() {
        return new TransactionsFragment();
    }

    /*************************************************
     * FRAGMENT METHODS
     *************************************************/
    // Main
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sort the transactions by createdDate in descending order.
        RealmResults transactions = DataManager.getInstance().resultsForRealmQuery(null, "Transaction", "id", null);
        transactions.sort("createdDate", Sort.DESCENDING);
        this.items = new ArrayList<Transaction>();
        // Copies each result into a plain list so rows can be read by position.
        for(Iterator<Transaction> it = transactions.iterator(); it.hasNext();) {
            this.items.add(it.next());
        }

        // Display the main view and the listview.
        View view = inflater.inflate(R.layout.transactions, container, false);
        TextView noResultsTV = (TextView)view.findViewById(R.id.transactionsNoResultsTV);
        // An empty list shows the no-results text instead of an empty screen.
        if(items.size() == 0) {
            noResultsTV.setVisibility(View.VISIBLE);
        } else {
            noResultsTV.setVisibility(View.GONE);
        }
        ListView lv = (ListView)view.findViewById(R.id.transactionsLV);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes this fragment's simple class name along with the tapped transaction.
                CartFragment cartFragment = CartFragment.newInstance(items.get(position),  TransactionsFragment.class.getSimpleName());
                String fragmentTag = cartFragment.getClass().getSimpleName();
                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                // Added rather than replaced, so this list stays underneath and Back removes the
                // cart through its back-stack entry.
                fragmentTransaction.add(R.id.container, cartFragment, fragmentTag).addToBackStack(fragmentTag).commit();
                // The nav bar update runs 200 ms later, since the fragment transaction commit is
                // asynchronous.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).updateNavBar(null, false);
                    }
                }, 200);
            }
        });
        lv.setAdapter(new TransactionLA(getActivity()));
        return view;
    }

    /*************************************************
     * TRANSACTION LIST-VIEW ADAPTER
     *************************************************/
    private class TransactionLA extends BaseAdapter {

        private Context context;

        /*************************************************
         * INITIALIZATION / LIFECYCLE
         *************************************************/
        public TransactionLA(Context context) {
            this.context = context;
        }

        /*************************************************
         * TABLE VIEW DATA SOURCE
         *************************************************/
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int i) {
            // Rows are read straight from items in getView, so this returns null.
            return null;
        }
        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TransactionLA.ViewHolder holder;
            // A recycled row already carries its holder and fonts, so only new rows are inflated
            // and set up.
            if (view == null) {
                // Get a reference to the inflater layout and attach a new view (with its view holder).
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.transaction_row, null);
                holder = new TransactionLA.ViewHolder();

                // Handle general setup for row components.
                holder.dateTV = (TextView) view.findViewById(R.id.transactionDateTV);
                // Fonts are set once per row view, as recycling keeps them.
                holder.dateTV.setTypeface(AppSupport.getInstance().fontSFTextMedium);
                holder.totalTV = (TextView) view.findViewById(R.id.transactionTotalTV);
                holder.totalTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                holder.summaryTV = (TextView) view.findViewById(R.id.transactionSummaryTV);
                holder.summaryTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                view.setTag(holder);
            } else {
                // View holder already exists.
                holder = (TransactionLA.ViewHolder)view.getTag();
            }

            // Set the data.
            Transaction transaction = items.get(i);
            // Date format follows the device's default locale.
            String dateString = DateFormat.getDateInstance().format(transaction.getCreatedDate());
            holder.dateTV.setText(dateString);
            // Symbol plus amount at two decimals, e.g. "$" and 12.5 give "$12.50"; the decimal
            // separator follows the default locale.
            String totalString = transaction.getCurrencySymbol() +
                    String.format("%.2f", transaction.getTransactionTotal());
            holder.totalTV.setText(totalString);
            holder.summaryTV.setText(transaction.getSummary());

            return view;
        }

        // Inner class = view holder
        private class ViewHolder {
            TextView dateTV;
            TextView totalTV;
            TextView summaryTV;
        }
    }
}
