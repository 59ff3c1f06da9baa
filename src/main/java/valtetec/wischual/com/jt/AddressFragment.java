/*
 * Edits one shipping address: it fills five text fields from the given Address (country defaults
 * to "ZA"), lets the user pick a country or state from a SimpleItemListFragment pushed onto the
 * container, and writes the result into the Realm store. Talk with the host activity and the list
 * fragment goes through local broadcasts. onResume/onPause register and unregister the back-stack
 * and list-selection receivers. The nav-button receiver is dropped whenever a list is pushed and
 * registered again once a back-stack broadcast names this fragment as on top. Saving starts from
 * the "Save" nav button or from the dialog canBePopped shows; saveChanges validates, writes in one
 * Realm transaction and broadcasts "AddressUpdated".
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Appuser;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;
import valtetec.wischual.com.jt.Support.SimpleItemListFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The address and user come in through newInstance as plain fields, not fragment arguments. Either
 * may be null: a null address means saving creates a new one, and a null user means nothing is
 * attached.
 */
public class AddressFragment extends Fragment {
    private static final String LOGTAG = "AddressFragment";

    private Appuser appuser;
    private Address address;
    /**
     * Each map is read by the keys "CountryName" and "CountryCode". A position in this list is the
     * index the country picker reports back.
     */
    private ArrayList<LinkedHashMap> countriesArray;
    private ArrayList<String> statesArray;
    /**
     * The code written to the address on save. Only a "Countries" selection changes it, and it
     * also decides whether the state field opens a picker.
     */
    private String selectedCountryCode;

    private EditText addressDetailET;
    private EditText addressCityET;
    private EditText addressPostcodeET;
    private EditText addressCountryET;
    private EditText addressStateET;

    /**
     * Set when the user answers No in the unsaved-changes dialog, so the next onBackPressed passes
     * canBePopped without asking again.
     */
    private boolean ignoreChanges = false;

    public AddressFragment() {
    }

    public static AddressFragment newInstance(Address address, Appuser appuser) {
        AddressFragment fragment = new AddressFragment();
        fragment.address = address;
        fragment.appuser = appuser;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        countriesArray = AppSupport.getInstance().countriesArray();
        // States are always loaded for "ZA", the only country for which the state field opens a
        // picker (see the state touch listener).
        statesArray = AppSupport.getInstance().statesForCountryCode("ZA");
        if (address!= null && address.getCountryCode() != null) {
            selectedCountryCode = address.getCountryCode();
        } else {
            selectedCountryCode = "ZA";
        }
        View rootView = inflater.inflate(R.layout.address, container, false);

        addressCityET = (EditText) rootView.findViewById(R.id.addressCityET);
        addressCityET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        if (address!= null && address.getShippingCity() != null) {
            addressCityET.setText(address.getShippingCity());
        }
        addressCountryET = (EditText) rootView.findViewById(R.id.addressCountryET);
        addressCountryET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        // The field shows the country name for the code, while the code itself is kept in
        // selectedCountryCode.
        addressCountryET.setText(AppSupport.getInstance().countryNameForCountryCode(selectedCountryCode));
        // Returning true for every event consumes the touch, so the field never takes focus for
        // typing; the picker opens only on finger up.
        addressCountryET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    ArrayList<String> countryList = new ArrayList<String>();
                    // Names are added in countriesArray order, so the index the picker sends back
                    // can be used directly on countriesArray.
                    for (LinkedHashMap countryMap : countriesArray) {
                        countryList.add((String)countryMap.get("CountryName"));
                    }
                    SimpleItemListFragment simpleItemListFragment = SimpleItemListFragment.newInstance(countryList, "Countries");
                    FragmentManager fm = getActivity().getFragmentManager();
                    String fragmentName = simpleItemListFragment.getClass().getSimpleName();
                    FragmentTransaction ft = (fm.beginTransaction());
                    ft.add(R.id.container, simpleItemListFragment, fragmentName);
                    ft.addToBackStack(fragmentName);
                    ft.commit();

                    // Delayed 200 ms because commit only schedules the transaction, so the nav bar
                    // is updated after the list fragment is shown.
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            ((MainActivity) getActivity()).updateNavBar(null, false);
                        }
                    }, 200);

                    // Unregisters the nav-button receiver while the list is on top, so a Save tap
                    // there does not save this address; backStackPopChangeReceiver registers it
                    // again after the pop.
                    performOnPauseActions();
                }
                return true;
            }
        });

        addressDetailET = (EditText) rootView.findViewById(R.id.addressDetailET);
        addressDetailET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        if (address!= null && address.getDetail() != null) {
            addressDetailET.setText(address.getDetail());
        }

        addressPostcodeET = (EditText) rootView.findViewById(R.id.addressPostcodeET);
        addressPostcodeET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        if (address!= null && address.getPostCode() != null) {
            addressPostcodeET.setText(address.getPostCode());
        }

        addressStateET = (EditText) rootView.findViewById(R.id.addressStateET);
        addressStateET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        if (address!= null && address.getShippingState() != null) {
            addressStateET.setText(address.getShippingState());
        }
        addressStateET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // For any other country this returns false, so the touch passes through and the
                // field acts as plain editable text.
                if (selectedCountryCode.toUpperCase().equals("ZA")) {
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        SimpleItemListFragment simpleItemListFragment = SimpleItemListFragment.newInstance(statesArray, "States");
                        FragmentManager fm = getActivity().getFragmentManager();
                        String fragmentName = simpleItemListFragment.getClass().getSimpleName();
                        FragmentTransaction ft = (fm.beginTransaction());
                        ft.add(R.id.container, simpleItemListFragment, fragmentName);
                        ft.addToBackStack(fragmentName);
                        ft.commit();

                        new android.os.Handler().postDelayed(new Runnable() {
                            public void run() {
                                ((MainActivity) getActivity()).updateNavBar(null, false);
                            }
                        }, 200);

                        performOnPauseActions();
                    }
                    return true;
                }
                return false;
            }
        });

        return rootView;

    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backStackPopChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(simpleItemListItemSelectedReceiver);
        // Also drops the nav-button receiver and hides the keyboard; onResume registers the
        // receiver again through performOnResumeActions.
        performOnPauseActions();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backStackPopChangeReceiver,
                new IntentFilter("BackStackPopChange"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(simpleItemListItemSelectedReceiver,
                new IntentFilter("SimpleItemListItemSelected"));

        performOnResumeActions();
    }

    /**
     * Returns true to let the host pop this fragment. With unsaved edits it returns false and asks
     * instead. Yes pops again only if saveChanges succeeds; that second check passes because the
     * stored address now matches the fields. On a validation failure the screen stays open. No
     * sets ignoreChanges and pops again.
     */
    public boolean canBePopped() {
        boolean allow = true;
        if (hasChanges() && !ignoreChanges) {
            allow = false;
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(getString(R.string.save_changes));
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (saveChanges()) {
                        ((MainActivity) getActivity()).onBackPressed();
                    }
                }});
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    ignoreChanges = true;
                    ((MainActivity) getActivity()).onBackPressed();
                }});

            alert.create().show();
        }

        return allow;
    }

    /**
     * Compares each text field with its stored value. An empty field whose stored value is null is
     * not a change: stored null and field "" gives false, while stored "A" and field "B" gives
     * true. The country counts only when the stored address already had a code, so for a new
     * address only typed text marks a change.
     */
    private boolean hasChanges() {
        String originalDetail = (address != null) ? address.getDetail() : null;
        String originalCity = (address != null) ? address.getShippingCity() : null;
        String originalPostCode = (address != null) ?address.getPostCode() : null;
        String originalState = (address != null)? address.getShippingState() : null;
        String originalCountry = (address != null) ? address.getCountryCode() : null;
        String newDetail = (addressDetailET.getText() != null) ? addressDetailET.getText().toString() : null;
        String newCity = (addressCityET.getText() != null) ? addressCityET.getText().toString() : null;
        String newPostcode = (addressPostcodeET.getText() != null) ? addressPostcodeET.getText().toString() : null;
        String newState = (addressStateET.getText() != null) ? addressStateET.getText().toString() : null;

        return  (
                originalDetail != null && newDetail != null && !originalDetail.equals(newDetail)
                        || originalDetail == null && newDetail != null && newDetail.length() > 0
                        || originalCity != null && newCity != null && !originalCity.equals(newCity)
                        || originalCity == null && newCity != null && newCity.length() > 0
                        || originalPostCode != null && newPostcode != null && !originalPostCode.equals(newPostcode)
                        || originalPostCode == null && newPostcode != null && newPostcode.length() > 0
                        || originalState != null && newState != null && !originalState.equals(newState)
                        || originalState == null && newState != null && newState.length() > 0
                        || originalCountry != null && !originalCountry.equals(selectedCountryCode)
        );

    }

    /**
     * Besides dropping the nav-button receiver, this hides the soft keyboard from whichever view
     * holds focus. It is needed because the picker fields consume touches and do not clear focus
     * themselves.
     */
    private void performOnPauseActions() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navButtonClickReceiver);
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getActivity().getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    private void performOnResumeActions() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navButtonClickReceiver,
                new IntentFilter("NavButtonClicked"));

    }

    /**
     * The host sends the name of the fragment left on top after a pop. When that is this fragment,
     * its Save button is listened to again.
     */
    private BroadcastReceiver backStackPopChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("TopFragmentName").equals(AddressFragment.class.getSimpleName())) {
                performOnResumeActions();
            }
        }
    };

    private BroadcastReceiver navButtonClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "Save" is acted on, and only when hasChanges finds edits. A successful save
            // then pops through onBackPressed, which canBePopped lets through because nothing
            // differs any more.
            String buttonTag = intent.getStringExtra("Function");
            if (buttonTag == null) {
                return;
            } else if (buttonTag.equals("Save")) {
                if (hasChanges()) {
                    if (saveChanges()) {
                        ((MainActivity) getActivity()).onBackPressed();
                    }
                }
            }
        }
    };

    private BroadcastReceiver simpleItemListItemSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The index defaults to 0 when missing and is used directly on countriesArray, so it
            // relies on the picker keeping the order built in the country touch listener.
            Integer index = intent.getIntExtra("ItemIndex", 0);
            String value = intent.getStringExtra("ItemName");
            String senderTag = intent.getStringExtra("Tag");

            // Both pickers send the same broadcast, and the Tag given to
            // SimpleItemListFragment.newInstance tells them apart.
            if (senderTag.equals("Countries")) {
                addressCountryET.setText(value);
                LinkedHashMap countryMap = countriesArray.get(index);
                selectedCountryCode = (String)countryMap.get("CountryCode");
            } else if (senderTag.equals("States")) {
                addressStateET.setText(value);
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusView = getActivity().getCurrentFocus();
            if (focusView != null) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    };

    /**
     * Returns true only when the address was written. Fields are checked in the order detail,
     * city, postcode, state, and the first empty one picks the message. The host shows that
     * message on the "ShowDialog" broadcast, and nothing is written.
     */
    private boolean saveChanges() {
        // Validate the input; on error ask for a dialog to be shown
        String detail = (addressDetailET.getText() != null) ? addressDetailET.getText().toString() : null;
        String city = (addressCityET.getText() != null) ? addressCityET.getText().toString() : null;
        String postCode = (addressPostcodeET.getText() != null) ? addressPostcodeET.getText().toString() : null;
        String state = (addressStateET.getText() != null) ? addressStateET.getText().toString() : null;

        String errorMessage = null;
        if (detail == null || detail.length() == 0) {
            errorMessage = getString(R.string.address_provide_detail);
        } else if (city == null || city.length() == 0) {
            errorMessage = getString(R.string.address_provide_city);
        } else if (postCode == null || postCode.length() == 0) {
            errorMessage = getString(R.string.address_provide_postcode);
        } else if (state == null || state.length() == 0) {
            errorMessage = getString(R.string.address_provide_province);
        }

        if (errorMessage != null) {
            Intent intent = new Intent("ShowDialog");
            intent.putExtra("Message", errorMessage);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            return false;
        }

        // Store the address and attach it to the user if they have none yet
        DataManager.getInstance().generalRealm.beginTransaction();
        if (address==null) {
            address = DataManager.getInstance().generalRealm.createObject(Address.class);
            address.setId(999999L);
        }
        // After the validation above these values are non-empty, so each setter always runs here.
        if (detail != null) {
            address.setDetail(detail);
        }
        if (city != null) {
            address.setShippingCity(city);
        }
        if (postCode != null) {
            address.setPostCode(postCode);
        }
        if (state != null) {
            address.setShippingState(state);
        }
        address.setCountryCode(selectedCountryCode);
        // The address is linked to the user only when the user has no addresses yet. If they
        // already have some, a newly created address is stored without being added to their list.
        if (appuser != null && appuser.getAddresses().size() == 0) {
            address.setAppuser(appuser);
            appuser.getAddresses().add(address);
        }
        DataManager.getInstance().generalRealm.commitTransaction();

        // Listeners receive the saved address's id and can look the object up again by it.
        Intent intent = new Intent("AddressUpdated");
        intent.putExtra("AddressID", address.getId());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        return true;

    }

}// AddressFragment class
