package valtetec.wischual.com.jt;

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

import valtetec.wischual.com.jt.Realm.ShippingOption;
import valtetec.wischual.com.jt.Realm.ShippingOptionRange;
import valtetec.wischual.com.jt.Support.AppSupport;

import java.util.ArrayList;

/**
 * Lists the shipping options with their cost for the cart, reports the tapped one by the local
 * broadcast "ShippingOptionSelected", then closes itself.
 */
public class ShippingOptionsFragment extends Fragment {

    /**
     * Set only through newInstance. After the system recreates the fragment without it, this is
     * null and onCreateView falls back to an empty list.
     */
    private ArrayList<ShippingOption> shippingOptions;

    /**
     * Works out each option's cost for the cart and stores it on the option, where the shipping
     * and payment screens read it.
     */
    public static ShippingOptionsFragment newInstance(ArrayList<ShippingOption> shippingOptions, float costForCartItems, float weightKGForCartItems) {
        ShippingOptionsFragment fragment = new ShippingOptionsFragment();
        // The caller's list is held and not copied, and the loop below sets each option's cost in
        // place, so the caller sees the costs too.
        fragment.shippingOptions = shippingOptions;
        // Keeps this instance across configuration changes, since the options are not in the
        // arguments Bundle.
        fragment.setRetainInstance(true);

        for (ShippingOption shippingOption : shippingOptions) {
            shippingOption.setCalculatedCostForItemsInCart(costForItems(shippingOption, costForCartItems, weightKGForCartItems));
        }

        return fragment;
    }

    /**
     * Free when the cart cost reaches the option's free threshold (the test ShippingFragment uses to
     * pick a free option); otherwise the weight range holding the cart's weight gives the price,
     * free from its own threshold; the option's price applies when no range holds the weight.
     */
    private static float costForItems(ShippingOption shippingOption, float costForCartItems, float weightKGForCartItems) {
        // This test comes before the ranges, so it wins over a range price. With a threshold of
        // 50, a cart costing 60 ships free. A threshold of 0 makes every non-negative cart free.
        if (costForCartItems >= shippingOption.getFreeThreshold()) return 0;

        // Both bounds are inclusive and the first match wins. For a 5 kg cart with ranges 0–5 and
        // 5–10, the range listed first gives the price.
        for (ShippingOptionRange range : shippingOption.getShippingOptionRanges()) {
            if ((weightKGForCartItems >= range.getFromKg()) && (weightKGForCartItems <= range.getToKg())) {
                return costForCartItems >= range.getFreeThreshold() ? 0 : (float) range.getPrice();
            }
        }

        // Reached when no range holds the weight, including when the option has no ranges.
        return (float) shippingOption.getPrice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shipping_options, container, false);
        if (shippingOptions == null) shippingOptions = new ArrayList<ShippingOption>();

        ListView optionsLV = (ListView) view.findViewById(R.id.shippingOptionsLV);
        TextView noResultsTV = (TextView) view.findViewById(R.id.shippingOptionsNoResultsTV);
        noResultsTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        optionsLV.setEmptyView(noResultsTV);

        optionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Receivers match on this exact action and read the id by the "ShippingOptionID"
                // key, so renaming either one breaks the match.
                Intent intent = new Intent("ShippingOptionSelected");
                // The position indexes shippingOptions directly, because the adapter shows the
                // list in its own order.
                intent.putExtra("ShippingOptionID", shippingOptions.get(position).getId());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        optionsLV.setAdapter(new ShippingOptionsLA(getActivity()));

        return view;
    }

    private class ShippingOptionsLA extends BaseAdapter {

        private Context context;

        public ShippingOptionsLA(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return shippingOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return shippingOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across list changes; the click
            // handler reads by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView titleTV;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.simple_item_list_row, parent, false);
                titleTV = (TextView) convertView.findViewById(R.id.simpleItemListTitleTV);
                titleTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                // The row's TextView is kept in the tag so that recycled rows skip findViewById.
                convertView.setTag(titleTV);
            } else {
                titleTV = (TextView) convertView.getTag();
            }

            // Same form as the shipping option field of the shipping screen.
            ShippingOption shippingOption = shippingOptions.get(position);
            // String.format uses the default locale. Cost 4.5 shows as "Express (4.50)", or
            // "Express (4,50)" where the decimal mark is a comma.
            titleTV.setText(shippingOption.getTitle() + " (" + String.format("%.2f", shippingOption.getCalculatedCostForItemsInCart()) + ")");

            return convertView;
        }
    }
}
