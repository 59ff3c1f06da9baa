/*
 * Shows a list of strings and reports the tapped one to the rest of the app. The tap handler sends
 * a local SimpleItemListItemSelected broadcast with the item name, its index and the caller's tag,
 * then backs out of the screen through the activity. The inner adapter reads the fragment's items
 * list directly, so the list and tag must be set, by newInstance or from the arguments, before the
 * view is built.
 */
package valtetec.wischual.com.jt.Support;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import valtetec.wischual.com.jt.MainActivity;
import valtetec.wischual.com.jt.R;

import java.util.ArrayList;

public class SimpleItemListFragment extends Fragment {

    private static final String LOGTAG = SimpleItemListFragment.class.getSimpleName();

    private ArrayList<String> items;
    /**
     * Echoed in every selection broadcast so a receiver can tell which list the pick came from.
     */
    public String tag;

    /**
     * Items and tag are kept in the arguments too, so a fragment recreated by the system gets
     * them back.
     */
    public static SimpleItemListFragment newInstance(ArrayList<String> items, String tag) {
        SimpleItemListFragment f = new SimpleItemListFragment();
        f.items = items;
        f.tag = tag;
        Bundle args = new Bundle();
        args.putStringArrayList("items", items);
        args.putString("tag", tag);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment rebuilt by the system has empty fields but keeps its arguments, so both
        // values are read back from there.
        if (items == null && getArguments() != null) {
            items = getArguments().getStringArrayList("items");
            tag = getArguments().getString("tag");
        }
        View v = inflater.inflate(R.layout.simple_item_list, container, false);

        ListView itemLV = (ListView) v.findViewById(R.id.itemListLV);

        itemLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String itemName = items.get(position);
                Intent intent = new Intent("SimpleItemListItemSelected");
                intent.putExtra("ItemName", itemName);
                intent.putExtra("Tag", tag);
                // Example: tapping the third row of [a, b, c] sends ItemName c and ItemIndex 2
                // along with the tag.
                intent.putExtra("ItemIndex", position);
                // LocalBroadcastManager delivers on the main thread after this handler returns, so
                // the back navigation below runs before receivers see the pick.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        itemLV.setAdapter(new ItemsLA(getActivity()));

        return v;
    }

    /**
     * Row count and row text come from the enclosing fragment's items, and item ids are simply the
     * row positions.
     */
    private class ItemsLA extends BaseAdapter {

        private Context context;

        public ItemsLA(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse their cached ViewHolder, so the inflate, lookup and font setup
            // happen only for new rows.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.simple_item_list_row, null);

                viewHolder = new ViewHolder();

                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.simpleItemListTitleTV);

                viewHolder.titleTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String itemName = items.get(position);

            viewHolder.titleTV.setText(itemName);

            return convertView;
        }

        private class ViewHolder {
            TextView titleTV;
        }
    }
}
