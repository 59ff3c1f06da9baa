package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.WebServicesManager;

/**
 * Settings screen: opens the FAQ and the agent screens.
 */
public class SettingsFragment extends Fragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pass false here, because the FragmentManager attaches the returned view itself.
        // Attaching it here too would give the view a second parent.
        View view = inflater.inflate(R.layout.settings, container, false);

        // The FAQ screen lists what is stored, so fetch it here, as the profile screen does.
        WebServicesManager.getInstance().getFAQ();

        View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment;
                // Every id other than the FAQ row's opens the agents screen; only the two rows
                // below use this listener.
                if (v.getId() == R.id.settingsFaqTV)
                    fragment = FAQFragment.newInstance();
                else
                    fragment = AgentsFragment.newInstance();

                // One tag serves both the fragment and its back stack entry. Opening the same
                // screen twice gives two entries with that tag.
                String fragmentTag = fragment.getClass().getSimpleName();
                // Using add keeps the settings fragment and its view beneath the new one; Back
                // pops only the new one.
                getFragmentManager().beginTransaction()
                        .add(R.id.container, fragment, fragmentTag)
                        .addToBackStack(fragmentTag)
                        .commit();

                // The commit runs asynchronously; the delay lets the new entry reach the back
                // stack before updateNavBar reads its name.
                new Handler().postDelayed(new Runnable() {
                    // The host must be MainActivity, or this cast throws.
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).updateNavBar(null, false);
                    }
                }, 200);
            }
        };

        TextView faqTV = (TextView) view.findViewById(R.id.settingsFaqTV);
        faqTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        faqTV.setOnClickListener(rowClickListener);

        TextView agentsTV = (TextView) view.findViewById(R.id.settingsAgentsTV);
        agentsTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        agentsTV.setOnClickListener(rowClickListener);

        return view;
    }
}
