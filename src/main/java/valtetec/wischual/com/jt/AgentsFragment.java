/*
 * Lets an agent sign in with email and PIN, then request one to five voucher codes and share them.
 * The button handlers check the input, show a shared progress dialog and pass requests to
 * WebServicesManager. Results come back as local "WebServiceSucceeded" or "WebServiceFailed"
 * broadcasts tagged with a "RequestName"; the two receivers, registered only between onResume and
 * onPause, act only on "AgentLogin" and "AgentVouchers". A successful login stores the credentials
 * as preferences and fills AppSupport's agentDetailsMap, which is serialized and rendered by
 * updateAgentVoucherInfoTV. Errors are broadcast as "ShowDialog" intents carrying a "Message"
 * extra rather than shown here.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.WebServicesManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentsFragment extends Fragment {
    private EditText voucherQuantityET;
    /**
     * Shared by the login and voucher requests; null means no dialog is showing.
     * showProgressDialog relies on this, and every handled response dismisses the dialog and
     * resets it to null.
     */
    private ProgressDialog progressDialog;
    private EditText agentPinET;
    private EditText agentEmailET;
    private TextView agentVoucherInfoTV;
    /**
     * The login and voucher panels are mutually exclusive: each place that makes one VISIBLE sets
     * the other to GONE.
     */
    private RelativeLayout agentLoginRL;
    private RelativeLayout agentVoucherRL;

    private static final String LOGTAG = AgentsFragment.class.getSimpleName();

    public static AgentsFragment newInstance() {
        return new AgentsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.agents, container, false);

        agentLoginRL = (RelativeLayout)view.findViewById(R.id.agentLoginRL);
        agentVoucherRL = (RelativeLayout)view.findViewById(R.id.agentVoucherRL);

        // Only the stored email decides which panel appears at the end of this method; the stored
        // PIN is not checked here.
        String storedAgentEmail = AppSupport.getInstance().getStringPreference("AgentEmail");

        agentEmailET = (EditText)view.findViewById(R.id.agentEmailET);
        agentEmailET.setTypeface(AppSupport.getInstance().fontSFTextRegular);

        agentPinET = (EditText)view.findViewById(R.id.agentPinET);
        agentPinET.setTypeface(AppSupport.getInstance().fontSFTextRegular);

        TextView agentLoginTV = (TextView)view.findViewById(R.id.agentLoginTV);
        agentLoginTV.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        agentLoginTV.setOnClickListener(new View.OnClickListener() {
            /**
             * Checks email and pin input of the user and makes request for login via {@link WebServicesManager}
             * @param view clicked on
             */
            @Override
            public void onClick(View view) {
                // The checks below treat both a null and an empty string as missing input.
                String enteredEmail = AppSupport.stringForEditText(agentEmailET);
                String enteredPin = AppSupport.stringForEditText(agentPinET);
                String errorString = null;

                // The checks run in order and the first failure wins, so each tap reports one
                // message; a missing email is reported before a bad format or a missing PIN.
                if ((enteredEmail== null) || (enteredEmail.length() == 0)) {
                    errorString = getString(R.string.error_missing_email);
                } else if (!AppSupport.isValidEmail(enteredEmail)) {
                    errorString = getString(R.string.invalid_email);
                } else if ((enteredPin == null) || (enteredPin.length() == 0)) {
                    errorString = getString(R.string.error_missing_pin);
                }

                if (errorString != null) {
                    Intent intent = new Intent("ShowDialog");
                    intent.putExtra("Message", errorString);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                } else {
                    // The dialog is not cancelable and stays up until a receiver handles an
                    // "AgentLogin" broadcast.
                    showProgressDialog();

                    // The credentials are not saved here; on success the receiver reads the two
                    // fields again when the response arrives.
                    WebServicesManager.getInstance().loginAgent(enteredEmail, enteredPin);
                }
            }
        });

        agentVoucherInfoTV = (TextView)view.findViewById(R.id.agentVoucherInfoTV);
        agentVoucherInfoTV.setTypeface(AppSupport.getInstance().fontSFTextLight);

        voucherQuantityET = (EditText)view.findViewById(R.id.voucherQuantityET);
        voucherQuantityET.setTypeface(AppSupport.getInstance().fontSFTextRegular);

        TextView voucherGenerateTV = (TextView)view.findViewById(R.id.voucherGenerateTV);
        voucherGenerateTV.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        voucherGenerateTV.setOnClickListener(new View.OnClickListener() {
            /**
             * Checks quantity for validity and makes request for vouchers via {@link WebServicesManager}
             * @param view clicked on
             */
            @Override
            public void onClick(View view) {
                // Integer.valueOf throws for non-numeric text or values outside the int range, and
                // both are mapped to 0 so they fail the range check. For example, "3" sends a
                // request, while "7", "0" and "abc" all produce the quantity error.
                String voucherQuantity = AppSupport.stringForEditText(voucherQuantityET);
                boolean valid = false;

                if ((voucherQuantity != null) && (voucherQuantity.length() != 0)) {
                    int quantity;
                    try {
                        quantity = Integer.valueOf(voucherQuantity);
                    } catch (NumberFormatException e) {
                        quantity = 0;
                    }

                    // Accepted quantities are 1 to 5 inclusive.
                    if ((quantity > 0) && (quantity <= 5)) {
                        valid = true;

                        showProgressDialog();

                        // Uses the credentials stored by the last successful login, not the login
                        // fields. This panel is only visible once "AgentEmail" has been stored.
                        String agentEmail = AppSupport.getInstance().getStringPreference("AgentEmail");
                        String agentPin = AppSupport.getInstance().getStringPreference("AgentPin");

                        WebServicesManager.getInstance().createAgentVouchers(agentEmail, agentPin, quantity);
                    }

                    // valid becomes true only inside the accepted range, so text that is present
                    // but bad gets error_voucher_quantity, while blank input gets
                    // error_missing_voucher_quantity below.
                    if (!valid) {
                        Intent intent = new Intent("ShowDialog");
                        intent.putExtra("Message", getString(R.string.error_voucher_quantity));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                } else {
                    Intent intent = new Intent("ShowDialog");
                    intent.putExtra("Message", getString(R.string.error_missing_voucher_quantity));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        });

        TextView agentLogoutTV = (TextView)view.findViewById(R.id.agentLogoutTV);
        agentLogoutTV.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        agentLogoutTV.setOnClickListener(new View.OnClickListener() {
            /**
             * Removes email and pin information from storage and updates view
             * @param view clicked on
             */
            @Override
            public void onClick(View view) {
                // With "AgentEmail" gone, the next onCreateView also starts on the login panel.
                // agentDetailsMap and its serialized file are left as they are.
                AppSupport.getInstance().removePreference("AgentEmail");
                AppSupport.getInstance().removePreference("AgentPin");

                agentLoginRL.setVisibility(View.VISIBLE);
                agentVoucherRL.setVisibility(View.GONE);
            }
        });

        // A stored email means the agent is treated as logged in, so the voucher panel and its
        // info text are shown straight away.
        if (storedAgentEmail == null) {
            agentLoginRL.setVisibility(View.VISIBLE);
            agentVoucherRL.setVisibility(View.GONE);
        } else {
            agentVoucherRL.setVisibility(View.VISIBLE);
            agentLoginRL.setVisibility(View.GONE);
            updateAgentVoucherInfoTV();
        }

        return view;
    }

    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");
        // Paired with the registration in onResume; broadcasts sent while the fragment is paused
        // are not seen by these receivers.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceFailed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceSucceeded);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();

        // Filters on the action strings that WebServicesManager results are broadcast under; the
        // request kind is told apart later from the "RequestName" extra.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webServiceFailed,
                new IntentFilter("WebServiceFailed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webServiceSucceeded,
                new IntentFilter("WebServiceSucceeded"));
    }

    /**
     * Turns each array element into an insertion-ordered map holding "Name" (string) and
     * "RemoteID" (long). Any exception ends the loop and returns the entries built so far: if the
     * third element lacks "id", two entries come back, and a null array gives an empty list.
     */
    private ArrayList<LinkedHashMap> agentCompaniesFromJSON(JSONArray companies)
    {
        ArrayList<LinkedHashMap> details = new ArrayList<>();

        try
        {
            for (int index = 0; index < companies.length(); index++) {
                JSONObject companyInfo = companies.getJSONObject(index);

                LinkedHashMap company = new LinkedHashMap();
                company.put("Name", companyInfo.getString("name"));
                company.put("RemoteID", companyInfo.getLong("id"));

                details.add(company);
            }
        } catch(Exception e)
        {

        }

        return details;
    }

    private BroadcastReceiver webServiceFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing name becomes "Unknown", which matches neither handled request, so such a
            // failure is ignored here.
            String requestName = intent.getStringExtra("RequestName");

            if (requestName == null) {
                requestName = "Unknown";
            }

            String error = intent.getStringExtra("Error");

            Log.d(LOGTAG, "error broadcast received for: "+requestName);

            // Failures of other requests are left to other listeners.
            if (requestName.equals("AgentLogin") || requestName.equals("AgentVouchers")) {
                // Falls back to a generic connection message when the failure carries no "Error"
                // text.
                if (error == null) {
                    error = getString(R.string.connection_error);
                }

                Intent messageIntent = new Intent("ShowDialog");
                messageIntent.putExtra("Message", error);

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(messageIntent);

                // Clearing the field lets the next showProgressDialog call create a fresh dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
    };

    private BroadcastReceiver webServiceSucceeded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestName = intent.getStringExtra("RequestName");
            // Dispatches on the request name; broadcasts for other requests fall through both
            // branches untouched.
            if (requestName.equals("AgentLogin"))
            {
                // The dialog is dismissed before parsing, so it is cleared even if the response
                // cannot be read.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                // Any parse failure, such as malformed JSON or a missing key, is only printed; no
                // message is shown to the user.
                try {
                    String responseContent = intent.getStringExtra("ResponseContentAsString");

                    JSONObject responseObject = new JSONObject(responseContent);
                    Boolean success = responseObject.getBoolean("success");

                    if (success) {
                        // Stores whatever the fields contain when the response arrives.
                        AppSupport.getInstance().setStringPreference("AgentEmail", agentEmailET.getText().toString());
                        AppSupport.getInstance().setStringPreference("AgentPin", agentPinET.getText().toString());

                        JSONArray companies = responseObject.getJSONArray("companies");

                        ArrayList<LinkedHashMap> companyDetails = agentCompaniesFromJSON(companies);

                        // updateAgentVoucherInfoTV casts "Discount" to Double and "Companies" to a
                        // list of maps, so these value types must be kept when changing what is
                        // stored here.
                        AppSupport.getInstance().agentDetailsMap.put("Companies", companyDetails);
                        AppSupport.getInstance().agentDetailsMap.put("Discount", responseObject.getDouble("discount"));
                        AppSupport.getInstance().agentDetailsMap.put("AgentID", responseObject.getLong("agent_id"));

                        // Persists the whole map to the file named by
                        // AppSupport.SerializedFilenameAgentDetails after every successful login.
                        AppSupport.getInstance().serializeObject(AppSupport.getInstance().agentDetailsMap, AppSupport.SerializedFilenameAgentDetails);

                        updateAgentVoucherInfoTV();

                        agentVoucherRL.setVisibility(View.VISIBLE);
                        agentLoginRL.setVisibility(View.GONE);
                    } else {
                        Intent messageIntent = new Intent("ShowDialog");
                        messageIntent.putExtra("Message", getString(R.string.error_check_email_pin));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(messageIntent);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            } else if (requestName.equals("AgentVouchers")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                try {
                    final String responseContent = intent.getStringExtra("ResponseContentAsString");

                    JSONObject responseObject = new JSONObject(responseContent);
                    Boolean success = responseObject.getBoolean("success");

                    if (success) {
                        // A voucher response refreshes the companies and discount but leaves
                        // "AgentID" as stored at login.
                        JSONArray companies = responseObject.getJSONArray("companies");

                        ArrayList<LinkedHashMap> companyDetails = agentCompaniesFromJSON(companies);

                        AppSupport.getInstance().agentDetailsMap.put("Companies", companyDetails);
                        AppSupport.getInstance().agentDetailsMap.put("Discount", responseObject.getDouble("discount"));

                        AppSupport.getInstance().serializeObject(AppSupport.getInstance().agentDetailsMap, AppSupport.SerializedFilenameAgentDetails);

                        // Each code gets a leading newline, so codes ["A1","B2"] give "\nA1\nB2".
                        // This string is appended both to the dialog title and to the shared
                        // message.
                        StringBuilder codeString = new StringBuilder("");
                        JSONArray codes = responseObject.getJSONArray("voucher_codes");

                        for (int index = 0; index < codes.length(); index++) {
                            codeString.append("\n"+codes.getString(index));
                        }

                        Log.d(LOGTAG, codeString.toString());

                        // This call re-renders the info text, but it also focuses the quantity
                        // field and forces the keyboard open; the keyboard is hidden again before
                        // the dialog appears.
                        updateAgentVoucherInfoTV();

                        // The codes go on the clipboard before any choice is made, which is why
                        // the first option needs no action of its own.
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Optimal Supps Vouchers",
                                codeString.toString());
                        clipboard.setPrimaryClip(clip);

                        // The array order sets the "which" index in the click handler: 0 copy, 1
                        // email, 2 message.
                        CharSequence options[] = new CharSequence[] {
                                getResources().getString(R.string.copy), getResources().getString(R.string.email),
                                getResources().getString(R.string.message)
                        };

                        // Hides the keyboard opened by updateAgentVoucherInfoTV so it does not
                        // cover the dialog.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focusView = getActivity().getCurrentFocus();
                        if (focusView != null) {
                            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                        }

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        // The title lists every generated code, one per line, after the
                        // codes_generated text.
                        alertDialogBuilder.setTitle(getString(R.string.codes_generated)+codeString.toString());
                        alertDialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                StringBuilder companies = new StringBuilder("");
                                // The discount is stored as a fraction and shown with one decimal
                                // place, so 0.15 becomes "15.0%". It is read from the map when the
                                // option is tapped, not when the dialog was built.
                                String discount = String.format("%.1f%%", (Double)AppSupport.getInstance().agentDetailsMap.get("Discount") * 100.0);

                                for (LinkedHashMap company : (ArrayList<LinkedHashMap>) AppSupport.getInstance().agentDetailsMap.get("Companies")) {
                                    companies.append("\n"+company.get("Name"));
                                }

                                // The message body is the formatted voucher_email text, then one
                                // company name per line, a blank line, and the codes.
                                String emailMessage = getString(R.string.voucher_email, discount)+
                                        companies.toString()+
                                        "\n\n"+getString(R.string.voucher_codes)+codeString.toString();

                                // The first option only copies; the codes are already on the clipboard
                                if (which == 0) {

                                } else if (which >= 1) {
                                    // Indexes 1 and 2 take the same path: a plain-text ACTION_SEND
                                    // through a chooser, with the same subject and body.
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                            getString(R.string.app_name)+" "+getString(R.string.voucher_codes));
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
                                    sendIntent.setType("text/plain");
                                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
                                }
                            }
                        });

                        alertDialogBuilder.create().show();
                    } else {
                        Intent messageIntent = new Intent("ShowDialog");
                        messageIntent.putExtra("Message", getString(R.string.error_generating_vouchers));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(messageIntent);
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                }
            }
        }
    };

    /**
     * The null check stops a second tap from stacking another dialog while a request is still
     * pending.
     */
    private void showProgressDialog()
    {
        if (progressDialog != null) {
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Renders the discount and company list from agentDetailsMap, or clears the text when the map
     * is empty.
     */
    private void updateAgentVoucherInfoTV()
    {
        // Any non-empty map must hold "Discount" as a Double and "Companies" as a list of maps, or
        // the casts below throw.
        if (AppSupport.getInstance().agentDetailsMap.size() != 0) {
            StringBuilder companies = new StringBuilder("");
            String discount = String.format("%.1f%%", (Double)AppSupport.getInstance().agentDetailsMap.get("Discount") * 100.0);

            for (LinkedHashMap company : (ArrayList<LinkedHashMap>) AppSupport.getInstance().agentDetailsMap.get("Companies")) {
                companies.append("\n"+company.get("Name"));
            }

            // The agent_eligible_vouchers text is formatted with the discount and followed by one
            // company name per line.
            agentVoucherInfoTV.setText(getString(R.string.agent_eligible_vouchers, discount) + companies.toString());

            // Focuses the quantity field and forces the keyboard open so a quantity can be typed
            // at once. The voucher success path hides it again right after this call.
            voucherQuantityET.requestFocus();
            InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            agentVoucherInfoTV.setText("");
        }
    }
}
