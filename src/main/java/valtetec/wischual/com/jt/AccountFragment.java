/*
 * Builds and runs an account screen that lists the user's personal details as editable rows and
 * their liked interests as removable rows, backed by Realm records. onCreateView reads the first
 * Appuser row and all Subcategory rows into fields and a list of row maps, then gives that one
 * list to the inner adapter, which draws and edits it in place. Text edits update the fragment's
 * fields; the changes are written back to Realm and sent to the server in performOnPauseActions.
 * In checkout mode a "Next" broadcast checks the details and then opens the shipping screen on top
 * of this one.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import valtetec.wischual.com.jt.Realm.Appuser;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;
import valtetec.wischual.com.jt.Support.WebServicesManager;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class AccountFragment extends Fragment {
	private static final String LOGTAG = "AccountFragment";
  /**
   * Row type codes stored under the "Type" key of each row map; the adapter maps them to view
   * types 0 and 1.
   */
  private static final int MENU_TYPE_ITEM = 100;
  private static final int MENU_TYPE_DIVIDER = 101;
  /**
   * Set only through newInstance; it controls whether the header text and spacer are shown.
   */
  public boolean checkoutMode;
	/**
	 * Title code from 1 to 5, in the order used by the title dialog and descriptionForTitle; any
	 * other value is shown as an empty string.
	 */
	private int title;
	/**
	 * Working copies of the user's details. They stay null when no Appuser row exists, and are
	 * otherwise loaded with null replaced by an empty string.
	 */
	private String name;
	private String surname;
	private String email;
  private String telephone;
  /**
   * The same list object is held by the adapter, so inserting or removing rows here followed by
   * notifyDataSetChanged is how the screen is updated. Each map uses the keys Type, Name,
   * LastRowInSection, ShowDeleteButton, IsEditRow, IsAddButton, Heading and Subcategory.
   */
  ArrayList<LinkedHashMap> menuItems;
  private AccountsLA accountsLA;
  /**
   * Every Subcategory row. The liked flag on these objects is the stored state of the interests
   * section.
   */
  private RealmResults<Subcategory> subcategories;
  private ArrayList cartItems;
  private Appuser appuser;
    
  /**
   * The two values are set straight on the new instance's fields rather than passed through an
   * arguments bundle.
   */
  public static AccountFragment newInstance(boolean checkoutMode, ArrayList cartItems) {
    AccountFragment accountFragment = new AccountFragment();
    accountFragment.checkoutMode = checkoutMode;
    accountFragment.cartItems = cartItems;
    
    return accountFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.account, container, false);

    // Starts the FAQ request; nothing in this fragment reads its result.
    WebServicesManager.getInstance().getFAQ();

    // Only the first Appuser row is used. With no rows, appuser stays null and
    // performOnPauseActions saves nothing.
    RealmResults<Appuser> appuserList = DataManager.getInstance().resultsForRealmQuery(null, "Appuser", null, null);
    if (appuserList.size() > 0) {
      appuser = appuserList.get(0);
      title = appuser.getTitle();
      name = appuser.getName() == null ? "" : appuser.getName();
      surname = appuser.getSurname() == null ? "" : appuser.getSurname();
      email = appuser.getEmail() == null ? "" : appuser.getEmail();
      telephone = appuser.getTelephone() == null ? "" : appuser.getTelephone();
    }

    // Construct menu data
    menuItems = new ArrayList<LinkedHashMap>();

    // Final row order is: divider, five personal rows, divider, liked interests, add button. The
    // click and delete code relies on the second divider to find where the interests section
    // starts.
    LinkedHashMap topDrawerHeaderMap = new LinkedHashMap();
    topDrawerHeaderMap.put("Type", MENU_TYPE_DIVIDER);
    menuItems.add(topDrawerHeaderMap);

        // Personal info section
        LinkedHashMap personalInfoSectionTitleMap = new LinkedHashMap();
        // Marked as an edit row but shown as a plain label. Tapping it opens a dialog instead of
        // an EditText.
        personalInfoSectionTitleMap.put("Type", MENU_TYPE_ITEM);
        personalInfoSectionTitleMap.put("Name", getString(R.string.title));
        personalInfoSectionTitleMap.put("LastRowInSection", false);
        personalInfoSectionTitleMap.put("ShowDeleteButton", false);
        personalInfoSectionTitleMap.put("IsEditRow", true);
        personalInfoSectionTitleMap.put("Heading", getString(R.string.personal_details));
        menuItems.add(personalInfoSectionTitleMap);

        LinkedHashMap personalInfoSectionNameMap = new LinkedHashMap();
        personalInfoSectionNameMap.put("Type", MENU_TYPE_ITEM);
        personalInfoSectionNameMap.put("Name", getString(R.string.name));
        personalInfoSectionNameMap.put("LastRowInSection", false);
        personalInfoSectionNameMap.put("ShowDeleteButton", false);
        personalInfoSectionNameMap.put("IsEditRow", true);
        menuItems.add(personalInfoSectionNameMap);

        LinkedHashMap personalInfoSectionSurnameMap = new LinkedHashMap();
        personalInfoSectionSurnameMap.put("Type", MENU_TYPE_ITEM);
        personalInfoSectionSurnameMap.put("Name", getString(R.string.surname));
        personalInfoSectionSurnameMap.put("LastRowInSection", false);
        personalInfoSectionSurnameMap.put("ShowDeleteButton", false);
        personalInfoSectionSurnameMap.put("IsEditRow", true);
        menuItems.add(personalInfoSectionSurnameMap);

        LinkedHashMap personalInfoSectionEmailMap = new LinkedHashMap();
        personalInfoSectionEmailMap.put("Type", MENU_TYPE_ITEM);
        personalInfoSectionEmailMap.put("Name", getString(R.string.email));
        personalInfoSectionEmailMap.put("LastRowInSection", false);
        personalInfoSectionEmailMap.put("ShowDeleteButton", false);
        personalInfoSectionEmailMap.put("IsEditRow", true);
        menuItems.add(personalInfoSectionEmailMap);

        LinkedHashMap personalInfoSectionTelephoneMap = new LinkedHashMap();
        personalInfoSectionTelephoneMap.put("Type", MENU_TYPE_ITEM);
        personalInfoSectionTelephoneMap.put("Name", getString(R.string.telephone));
        // LastRowInSection true hides that row's bottom separator line.
        personalInfoSectionTelephoneMap.put("LastRowInSection", true);
        personalInfoSectionTelephoneMap.put("ShowDeleteButton", false);
        personalInfoSectionTelephoneMap.put("IsEditRow", true);
        menuItems.add(personalInfoSectionTelephoneMap);

    // With five personal rows this divider sits at index 6. It is the first divider after index 0,
    // which the add-interest code uses as its insert point.
    LinkedHashMap middleDividerMap = new LinkedHashMap();
    middleDividerMap.put("Type", MENU_TYPE_DIVIDER);
    menuItems.add(middleDividerMap);

        // Interests section
        subcategories = DataManager.getInstance().resultsForRealmQuery(null, "Subcategory", null, null);

        // Find liked categories
        ArrayList<Subcategory> likedSubcategories = new ArrayList<Subcategory>();
        for (Subcategory subcategory : subcategories) {
          if (subcategory.isLiked()) {
            likedSubcategories.add(subcategory);
          }
        }

        // Besides sorting, this call fills in each full name, so it must run before getFullName is
        // read below.
        sortSubcategoryArrayByFullName(likedSubcategories);

        // Add liked categories to menu
        for (int i = 0; i < likedSubcategories.size(); i++) {
          Subcategory subcategory = likedSubcategories.get(i);

          LinkedHashMap subcategoryMap = new LinkedHashMap();
          subcategoryMap.put("Type", MENU_TYPE_ITEM);
          subcategoryMap.put("Name", subcategory.getFullName());
          subcategoryMap.put("LastRowInSection", false);
          subcategoryMap.put("ShowDeleteButton", true);
          subcategoryMap.put("Subcategory", subcategory);
          // Only the first interest row carries the section heading.
          if (i == 0) {
            subcategoryMap.put("Heading", getString(R.string.interests));
          }
          menuItems.add(subcategoryMap);
        }

        // Add 'add interest' button
        LinkedHashMap addInterestsMap = new LinkedHashMap();
        addInterestsMap.put("Type", MENU_TYPE_ITEM);
        addInterestsMap.put("Name", getString(R.string.add_interest) + "...");
        addInterestsMap.put("LastRowInSection", true);
        addInterestsMap.put("ShowDeleteButton", false);
        // IsEditRow and IsAddButton are tested by presence only, so the stored value is never
        // read.
        addInterestsMap.put("IsAddButton", true);
        // When nothing is liked, the add row is the first row of the section and takes the
        // heading.
        if (likedSubcategories.size() == 0) { // Only entry -> show heading
          addInterestsMap.put("Heading", getString(R.string.interests));
        }
        menuItems.add(addInterestsMap);

    // Configure header
    TextView headerTV = (TextView) view.findViewById(R.id.accountHeaderTV);
    headerTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
    if (this.checkoutMode) {
    	headerTV.setVisibility(View.VISIBLE);
    } else {
    	headerTV.setVisibility(View.GONE);
    }

    // Hide spacer when in normal mode
    View spacerV = view.findViewById(R.id.spacer);
    if (!this.checkoutMode) {
    	spacerV.setVisibility(View.GONE);
    }

    // Configure list view
    ListView lv = (ListView) view.findViewById(R.id.accountLV);
    // Tapping a divider never reaches here because isEnabled returns false for dividers. Tapping a
    // detail or interest row matches neither branch and does nothing.
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // No header view is added, so list positions match menuItems indexes. The footer is not
        // selectable.
        LinkedHashMap menuItem = menuItems.get(position);
        String menuItemName = (String) menuItem.get("Name");

        // Offers only subcategories that are not yet liked, sorted the same way as the liked list.
        if (menuItem.get("IsAddButton") != null) {
          // Show categories
          ArrayList<Subcategory> availableSubcategories = new ArrayList<Subcategory>();
          for (Subcategory subcategory : subcategories) {
            if (!subcategory.isLiked()) {
              availableSubcategories.add(subcategory);
            }
          }

          sortSubcategoryArrayByFullName(availableSubcategories);

          ArrayList<CharSequence> subcategoryNames = new ArrayList<CharSequence>();
          for (Subcategory subcategory : availableSubcategories) {
            subcategoryNames.add(subcategory.getFullName());
          }
          // The dialog item index equals the index in availableSubcategories, because both lists
          // are built from the same sorted order.
          CharSequence[] subcategoryNamesArray = subcategoryNames.toArray(new CharSequence[subcategoryNames.size()]);
          AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
              .setTitle(R.string.choose_interest)
              .setItems(subcategoryNamesArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                  // Update table
                  Subcategory subcategorySelected = availableSubcategories.get(item);

                  // Realm objects can only be changed inside a write transaction on their Realm.
                  DataManager.getInstance().generalRealm.beginTransaction();
                  subcategorySelected.setLiked(true);
                  DataManager.getInstance().generalRealm.commitTransaction();

                  // Update menu items array and listview
                  for (int i = 0; i < menuItems.size(); i++) {
                    LinkedHashMap menuItem = menuItems.get(i);
                    int menuItemType = (Integer) menuItem.get("Type");
                    if (i != 0 && menuItemType == MENU_TYPE_DIVIDER) {
                      LinkedHashMap menuItemMap = new LinkedHashMap();
                      menuItemMap.put("Type", MENU_TYPE_ITEM);
                      menuItemMap.put("Name", subcategorySelected.getFullName());
                      menuItemMap.put("LastRowInSection", false);
                      menuItemMap.put("ShowDeleteButton", true);
                      menuItemMap.put("Subcategory", subcategorySelected);
                      menuItems.add(i+1, menuItemMap);
                      break;
                    }
                  }
                  // The new row has no Heading key, so headings are recomputed and the former
                  // first row loses its own.
                  resetInterestsHeading();
                  accountsLA.notifyDataSetChanged();
                }
              })
              .create();
          alertDialog.show();
        } else if (menuItemName.equals(getString(R.string.title))) {
          // Show prompt
          ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
          // The order of this list must match the codes in descriptionForTitle.
          titles.add(getString(R.string.mr));
          titles.add(getString(R.string.miss));
          titles.add(getString(R.string.mrs));
          titles.add(getString(R.string.dr));
          titles.add(getString(R.string.prof));
          CharSequence[] titlesArray = titles.toArray(new CharSequence[titles.size()]);
          AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
              .setTitle(R.string.title)
              .setItems(titlesArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                  // Turns the zero-based dialog index into the stored code; picking the third
                  // entry (index 2) stores 3, which descriptionForTitle shows as the mrs string.
                  title = item + 1;
                  accountsLA.notifyDataSetChanged();
                }
              })
              .create();
          alertDialog.show();
        }
      }
    });

    // The adapter receives the fragment's own menuItems list, not a copy.
    accountsLA = new AccountsLA(getActivity(), menuItems);

    // Set footer text
    AbsListView.LayoutParams footerLP = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    TextView footerTV = new TextView(getActivity());
    footerTV.setLayoutParams(footerLP);
    footerTV.setPadding(AppSupport.getInstance().pixelsForDP(12), AppSupport.getInstance().pixelsForDP(20), AppSupport.getInstance().pixelsForDP(12), AppSupport.getInstance().pixelsForDP(20));
    footerTV.setTextColor(getResources().getColor(R.color.app_main_color));
    footerTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
    footerTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
    footerTV.setText(getString(R.string.better_deals_prompt));
    footerTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    // The footer is added with no data and as not selectable. It comes before setAdapter, which
    // older Android releases require.
    lv.addFooterView(footerTV, null, false);

    lv.setAdapter(accountsLA);
    lv.setItemChecked(0, true);

    return view;
  }

  @Override
  public void onPause() {
    // Both receivers are removed here: this one directly and the nav-button receiver inside
    // performOnPauseActions.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backStackPopChangeReceiver);
    performOnPauseActions();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The back-stack receiver stays registered while the fragment is resumed, so it can turn
    // nav-button handling back on after a screen above it is popped.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backStackPopChangeReceiver, new IntentFilter("BackStackPopChange"));
    performOnResumeActions();
  }

  /**
   * The broadcast carries the simple class name of the fragment now on top. It matters after
   * "Next" has added the shipping screen and unregistered the nav receiver while this fragment
   * stayed resumed underneath.
   */
  private BroadcastReceiver backStackPopChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String topFragmentName = intent.getStringExtra("TopFragmentName");

      // Re-registers the nav-button receiver when this fragment is back on top.
      if (topFragmentName.equals(AccountFragment.class.getSimpleName())) {
        performOnResumeActions();
      }
    }
  }; // backStackPopChangeReceiver


  /**
   * Codes 1 to 5 map to the five title strings; every other value, including 0, gives an empty
   * string.
   */
  private String descriptionForTitle(int title) {
  	String titleDescription = "";
  	if (title == 1) {
  		titleDescription = getString(R.string.mr);
  	} else if (title == 2) {
  		titleDescription = getString(R.string.miss);
  	} else if (title == 3) {
  		titleDescription = getString(R.string.mrs);
  	} else if (title == 4) {
  		titleDescription = getString(R.string.dr);
  	} else if (title == 5) {
  		titleDescription = getString(R.string.prof);
  	}

  	return titleDescription;
  }

  /**
   * Saves edited details to Realm and the server, hides the keyboard and stops listening for nav
   * buttons. It runs from onPause and after "Next" is handled.
   */
  private void performOnPauseActions() {
    if (appuser != null) {
      // Each field pair counts as unchanged when both are null, when both are equal strings, or
      // when the stored value is non-null and the local one is null. For example, stored name
      // "Ann" with local "Anne" counts as a change, so all five fields are written.
      if (!(appuser.getTitle() == title &&
          (appuser.getName() == null || name == null || appuser.getName().equals(name)) &&
          (appuser.getName() != null || name == null) &&
          (appuser.getSurname() == null || surname == null || appuser.getSurname().equals(surname)) &&
          (appuser.getSurname() != null || surname == null) &&
          (appuser.getEmail() == null || email == null || appuser.getEmail().equals(email)) &&
          (appuser.getEmail() != null || email == null) &&
          (appuser.getTelephone() == null || telephone == null || appuser.getTelephone().equals(telephone)) &&
          (appuser.getTelephone() != null || telephone == null))) {

        // Update appuser object
        DataManager.getInstance().generalRealm.beginTransaction();

        // All five fields are written together, even if only one of them differs.
        appuser.setTitle(title);
        appuser.setName(name);
        appuser.setSurname(surname);
        appuser.setEmail(email);
        appuser.setTelephone(telephone);

        DataManager.getInstance().generalRealm.commitTransaction();

        // Send update to server
        LinkedHashMap paramMap = new LinkedHashMap();
        // Title is sent as its integer code, and null text is sent as an empty string.
        paramMap.put("title", title);
        paramMap.put("first_name", name == null ? "" : name);
        paramMap.put("last_name", surname == null ? "" : surname);
        // alt_email is left out of the request entirely when the email is null or empty.
        if (email != null && email.length() > 0) {
        	paramMap.put("alt_email", email == null ? "" : email);
      	}
        paramMap.put("telephone", telephone == null ? "" : telephone);
        WebServicesManager.getInstance().updateUserInfo(paramMap);

        // Indicate latest changes to user haven't yet been synced to server
        SharedPreferences settings = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Records that a change was sent but not confirmed. This code only ever sets the flag to
        // false.
        editor.putBoolean("LatestUserChangesSyncedToServer", false);
        editor.commit();
      }
    }

    // Dismiss keyboard
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard can only be hidden through the window token of a focused view, so nothing is
    // done when no view has focus.
    View focusedView = getActivity().getCurrentFocus();
    if (focusedView != null) {
      imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navButtonClickReceiver);
  }

  /**
   * Called from onResume and from the back-stack receiver.
   */
  private void performOnResumeActions() {
  	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navButtonClickReceiver, new IntentFilter("NavButtonClicked"));
  }

  /**
   * Responds only to a "Next" value in the "Function" extra. A missing extra or any other value is
   * ignored.
   */
  private BroadcastReceiver navButtonClickReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
    	String function = intent.getStringExtra("Function");
    	if (function == null) {
    		return;
    	}

    	if (function.equals("Next")) {
        /* ********** GOTO SHIPPING ********** */
    		String errorMessage = null;

    		// Validate name
    		if (name == null || name.length() == 0) {
    			errorMessage = getString(R.string.account_name_incomplete);
    		} else {
    			// Validate surname
    			if (surname == null || surname.length() == 0) {
    				errorMessage = getString(R.string.account_surname_incomplete);
    			} else {
    				// Validate email
    				if (email == null || email.length() == 0) {
    					errorMessage = getString(R.string.account_email_incomplete);
    				} else {
              // Check email syntax
              if (!AppSupport.isValidEmail(email)) {
                errorMessage = getString(R.string.invalid_email);
              }
            }
    			}
    		}

    		// Only the first failed check produces a message, in this order: name, surname, empty
    		// email, then email syntax. For example, name "Ann" with an empty surname gives the
    		// surname message. Telephone and title are not checked.
    		if (errorMessage != null) {
          // Show dialog
          Intent showDialogIntent = new Intent("ShowDialog");
          showDialogIntent.putExtra("Message", errorMessage);
          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(showDialogIntent);
    		} else {
          /* ********** GOTO SHIPPING ********** */
	        Fragment shippingFrag = ShippingFragment.newInstance(appuser, cartItems);
	        // The shipping screen is added on top with add, not replace, and put on the back
	        // stack, so this fragment stays underneath and reappears when the stack is popped.
	        FragmentManager fragmentManager = getActivity().getFragmentManager();
	        String shippingFragTag = shippingFrag.getClass().getSimpleName();
	        fragmentManager.beginTransaction()
	        	.add(R.id.container, shippingFrag, shippingFragTag)
	        	.addToBackStack(shippingFragTag)
	        	.commit();
          // Updates the nav bar 200 ms after the transaction is committed, on the main thread's
          // Handler.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              ((MainActivity) getActivity()).updateNavBar(null, false);
            }
          }, 200);
		      // Saves the details and unregisters the nav receiver while this fragment stays
		      // resumed under the shipping screen.
		      performOnPauseActions();
    		}
    	}
    }
  };


  /**
   * Draws the shared row list and owns the listeners that change it: text edits write to the
   * fragment's fields, and the delete icon removes an interest.
   */
  private class AccountsLA extends BaseAdapter {
    private Context context;
    private ArrayList<LinkedHashMap> menuItems;

    public AccountsLA(Context context, ArrayList<LinkedHashMap> menuItems) {
      this.context = context;
      this.menuItems = menuItems;
    }

    @Override
    public int getCount() {
      return menuItems.size();
    }

    @Override
    public Object getItem(int id) {
      // Click handling reads menuItems directly, so no item object is returned here.
      return null; // Not required
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getViewTypeCount() {
      // Must equal the number of values getItemViewType can return, here 0 and 1.
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      // Divider rows get view type 1 and all other rows type 0, so a recycled view always has the
      // layout its row type needs.
      LinkedHashMap menuItem = menuItems.get(position);
      int menuItemType = (Integer) menuItem.get("Type");
      if (menuItemType == MENU_TYPE_DIVIDER) {
        return 1;
      } else {
        return 0;
      }
    }

    @Override
    public boolean isEnabled(int i) {
      // Dividers are disabled, which keeps them from being clicked or selected.
      LinkedHashMap menuItem = menuItems.get(i);
      int menuItemType = (Integer) menuItem.get("Type");
      return menuItemType != MENU_TYPE_DIVIDER;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      LinkedHashMap menuItem = menuItems.get(position);
      int menuItemType = (Integer) menuItem.get("Type");

      // Listeners are attached only when a view is inflated. A recycled view keeps them, and each
      // bind changes only the tags they read.
      if(v==null) {
        LayoutInflater mInflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (menuItemType == MENU_TYPE_DIVIDER) {
          v = mInflater.inflate(R.layout.drawer_row_header, null);
        } else {
          v = mInflater.inflate(R.layout.account_row, null);

          TextView headingTV = (TextView) v.findViewById(R.id.accountHeadingTV);
          headingTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);

          TextView detailTV = (TextView) v.findViewById(R.id.accountDetailTV);
          detailTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);

          // One watcher per EditText. It finds the field to update from the tag set at bind time,
          // not from the row the view was created for.
          final EditText theInfoET = (EditText) v.findViewById(R.id.accountInfoET);
          theInfoET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
          theInfoET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
              if (s == null) {
                return;
              }

              // A title-tagged field is hidden and edited through the dialog, so changes to it are
              // ignored.
              String theEditRowName = (String) theInfoET.getTag();
              if (theEditRowName.equals(getString(R.string.title))) {
              	return;
              } else if (theEditRowName.equals(getString(R.string.name))) {
                name = s.toString();
              } else if (theEditRowName.equals(getString(R.string.surname))) {
                surname = s.toString();
              } else if (theEditRowName.equals(getString(R.string.email))) {
                email = s.toString();
              } else if (theEditRowName.equals(getString(R.string.telephone))) {
                telephone = s.toString();
              }
            }
          });

          // The tag holds the Subcategory of the row that is currently bound, set each time the
          // row is bound.
          ImageView deleteIV = (ImageView) v.findViewById(R.id.accountDeleteIV);
          deleteIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewImg) {
              Subcategory subcategory = (Subcategory) viewImg.getTag();

              DataManager.getInstance().generalRealm.beginTransaction();
              subcategory.setLiked(false);
              DataManager.getInstance().generalRealm.commitTransaction();

              for (int i = 0; i < menuItems.size(); i++) {
                LinkedHashMap menuItemMap = menuItems.get(i);
                // Personal rows, dividers and the add row have no Subcategory and are skipped.
                if (menuItemMap.get("Subcategory") == null) {
                  continue;
                }
                Long menuItemSubcatID = ((Subcategory) menuItemMap.get("Subcategory")).getId();
                // Rows are matched by id, not by object identity, and only the first match is
                // removed.
                if (menuItemSubcatID != null && menuItemSubcatID.longValue() == subcategory.getId()) {
                  menuItems.remove(i);
                  break;
                }
              }
              resetInterestsHeading();

              accountsLA.notifyDataSetChanged();
            }
          });
        }
      }

      // Both lines are reset before hiding, because a recycled divider view may still have one
      // hidden from an earlier position.
      if (menuItemType == MENU_TYPE_DIVIDER) {
        View topDividerV = v.findViewById(R.id.topDividerV);
        topDividerV.setVisibility(View.VISIBLE);
        View bottomDividerV = v.findViewById(R.id.bottomDividerV);
        bottomDividerV.setVisibility(View.VISIBLE);
        // Position 0 hides its top line. A divider in the last position would hide its bottom
        // line, but in this list the last row is always the add row.
        if (position == 0) { // First row (top divider)
          topDividerV.setVisibility(View.GONE);
        } else if (position == menuItems.size() - 1) { // Last row (bottom divider)
          bottomDividerV.setVisibility(View.GONE);
        }
      } else {
        // Edit rows use the EditText, and other rows use the detail label.
        boolean isEditRow = menuItem.get("IsEditRow") != null;

        TextView headingTV = (TextView) v.findViewById(R.id.accountHeadingTV);
        // A row without a Heading key hides the heading, so stale text from a recycled view is not
        // shown.
        if (menuItem.get("Heading") == null) {
          headingTV.setVisibility(View.GONE);
        } else {
          headingTV.setText(((String) menuItem.get("Heading")).toUpperCase());
          headingTV.setVisibility(View.VISIBLE);
        }

        TextView detailTV = (TextView) v.findViewById(R.id.accountDetailTV);
        // For an edit row the label is hidden here, but the title row shows it again below.
        if (isEditRow) {
          detailTV.setVisibility(View.GONE);
        } else {
          detailTV.setText((String) menuItem.get("Name"));
          detailTV.setVisibility(View.VISIBLE);

          if (menuItem.get("IsAddButton") == null) {
            detailTV.setTextColor(getResources().getColor(R.color.app_label_main));
          } else {
            detailTV.setTextColor(getResources().getColor(R.color.app_main_color));
          }
        }

        EditText infoET = (EditText) v.findViewById(R.id.accountInfoET);
        if (isEditRow) {
          String menuItemName = (String) menuItem.get("Name");
          // The tag is set before setText. setText triggers the watcher, so the watcher sees the
          // new tag and writes the value back to the field it came from.
          infoET.setTag(menuItemName);
          infoET.setHint(menuItemName);
          infoET.setVisibility(View.VISIBLE);

          if (menuItemName.equals(getString(R.string.name))) {
          	infoET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            infoET.setText(name);
          } else if (menuItemName.equals(getString(R.string.surname))) {
          	infoET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            infoET.setText(surname);
          } else if (menuItemName.equals(getString(R.string.email))) {
          	infoET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            infoET.setText(email);
          } else if (menuItemName.equals(getString(R.string.telephone))) {
          	infoET.setInputType(InputType.TYPE_CLASS_PHONE);
            infoET.setText(telephone);
          } else if (menuItemName.equals(getString(R.string.title))) {
          	detailTV.setText(descriptionForTitle(title));
          	detailTV.setVisibility(View.VISIBLE);
          	infoET.setVisibility(View.GONE);
          }
        } else {
          infoET.setVisibility(View.GONE);
        }

        // Unboxing needs ShowDeleteButton and LastRowInSection on every non-divider row, which the
        // row builders in this class always set.
        boolean showDeleteButton = (Boolean) menuItem.get("ShowDeleteButton");
        ImageView deleteIV = (ImageView) v.findViewById(R.id.accountDeleteIV);
        if (showDeleteButton) {
          deleteIV.setTag(menuItem.get("Subcategory"));
          deleteIV.setVisibility(View.VISIBLE);
        } else {
          deleteIV.setVisibility(View.GONE);
        }

        boolean isLastRowInSection = (Boolean) menuItem.get("LastRowInSection");
        View dividerV = v.findViewById(R.id.dividerV);
        if (isLastRowInSection) {
          dividerV.setVisibility(View.GONE);
        } else {
          dividerV.setVisibility(View.VISIBLE);
        }
      }

      return v;
    }
  }

  /**
   * Gives the Heading key to the row after index 0 and to the row after each later divider, and
   * removes it from every row from index 2 onward. Index 1 keeps its personal details heading. For
   * example, with the middle divider at 6, row 7 gets the interests heading and rows 8 and after
   * lose any heading. Row 0 also receives the key, but divider rows never show it.
   */
  private void resetInterestsHeading() {
    boolean newSection = true;
    for (int i = 0; i < menuItems.size(); i++) {
      LinkedHashMap menuItem = menuItems.get(i);
      if (newSection) {
        menuItem.put("Heading", getResources().getString(R.string.interests));
        newSection = false;
      } else if (i > 1) {
        menuItem.remove("Heading");
      }
      int menuItemType = (Integer) menuItem.get("Type");
      // A divider after index 0 marks the next row as the start of a section.
      if (i != 0 && menuItemType == MENU_TYPE_DIVIDER) {
        newSection = true;
      }
    }
  }

  /**
   * Sorts the list in place and also stores a full name on each subcategory, either "Parent -
   * Name" or just the name when there is no parent.
   */
  private void sortSubcategoryArrayByFullName(ArrayList<Subcategory> subcategories) {
    // Set up names
    for (Subcategory subcategory : subcategories) {
      String fullName;
      if (subcategory.getParent() == null) {
        fullName = subcategory.getName();
      } else {
        fullName = subcategory.getParent().getName() + " - " + subcategory.getName();
      }
      subcategory.setFullName(fullName);
    }

    // Sort
    Collections.sort(subcategories, new Comparator<Subcategory>() {
      @Override
      public int compare(Subcategory lhs, Subcategory rhs) {
        String lhsFullName = lhs.getFullName();
        String rhsFullName = rhs.getFullName();
        // String.compareTo is case-sensitive and compares by character code, so "Books" sorts
        // before "art" because 'B' (66) is lower than 'a' (97).
        return lhsFullName.compareTo(rhsFullName);
      }
    });
  }

}
