/*
 * Queues and runs HTTP calls to one JSON web service and reports each outcome as a local
 * broadcast. Each public request method first checks connectivity, then builds a URL under
 * WebServicesURL and an optional body map. It fills an AsyncDownloadTask and hands it to
 * addDownloadTaskToPendingRequests, which drops duplicates and queues it.
 * processPendingCMSRequests moves tasks from the pending list to the in-progress list, keeping at
 * most two running, and each finished task removes itself and pulls the next. The task sends the
 * request, reads the whole reply, and posts a "WebServiceSucceeded" or "WebServiceFailed" intent
 * on the main thread, whose RequestName tells receivers which call it answers.
 */
package valtetec.wischual.com.jt.Support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServicesManager
{
    private static final String LOGTAG = WebServicesManager.class.getSimpleName();

    /**
     * Sent as the Authorization header when non-null; after a NewUser success it is set to "Token
     * " plus the server's token and also stored in the MinorPrefs preferences.
     */
    public String userToken;
    private Context context;
    /**
     * Created eagerly when the class loads; its context and queues stay null until initialize is
     * called on it.
     */
    private static WebServicesManager ourInstance = new WebServicesManager();
    /**
     * Pending holds queued tasks with the newest at index 0; in-progress holds the at most two
     * tasks started by processPendingCMSRequests. Both are created by initialize and shared by all
     * tasks.
     */
    private ArrayList cmsRequestsPending, cmsRequestsInProgress;
    /**
     * Base for every endpoint path, read from the webservices.url system property with a fallback;
     * paths are appended directly, so the base has to end with a slash.
     */
    private static String WebServicesURL = System.getProperty("webservices.url", "https://api.storefront.example/api/");

    public static WebServicesManager getInstance()
    {
        return ourInstance;
    }

    private WebServicesManager()
    {
    }

   // Auxiliary class. Represents an asynchronous task for loading data from the web service.

    private class AsyncDownloadTask extends AsyncTask<String, Void, String>
    {
        /**
         * Filled in by the request method before queueing. requestType may be rewritten from PATCH
         * to PUT by downloadUrl, and the changed value is what the success broadcast reports.
         */
        String urlString, requestType, requestName;
        /**
         * postDataMap becomes the JSON request body when non-null, is compared in the duplicate
         * check and is echoed in the success broadcast; userInfoMap is passed through as the
         * UserInfo extra.
         */
        LinkedHashMap postDataMap, userInfoMap;
        /**
         * Only chooses which success branch runs: when true the NewUser token handling is skipped,
         * while the broadcast itself is the same.
         */
        boolean returnsArray;

        /**Download a web page **/
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // Runs on a pool thread; downloadUrl catches almost every error itself and sends
                // the broadcasts, so the returned string is not what receivers see.
                return downloadUrl(urlString, returnsArray);
            }
            catch (IOException e)
            {
                // Reached only when an IOException escapes downloadUrl, such as a malformed URL or
                // a failing close. onPostExecute still runs afterwards, and removing the task a
                // second time leaves the list unchanged.
                cmsRequestsInProgress.remove(this);
                processPendingCMSRequests();
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // Handles processing on the main thread after doInBackground completes.

        @Override protected void onPostExecute(String result)
        {
            // Frees this task's slot and starts the next pending task; without it the queue would
            // stall once two tasks had run.
            cmsRequestsInProgress.remove(this);
            processPendingCMSRequests();
        }

        // Given a URL, establishes an HttpUrlConnection and retrieves the web page content as String!!, converts the response into a string, which it returns

        private String downloadUrl(String urlString, boolean returnsArray) throws IOException
        {
            InputStream iS = null;
            String contentAsString = "";
            URL url = new URL(urlString);


            int i;
            try
            {
                Log.d(LOGTAG, "the url which will be used " + urlString);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // HttpURLConnection accepts only a fixed set of methods and refuses PATCH, so the
                // request goes out as PUT with an override header naming PATCH.
                if(requestType.equals("PATCH"))
                {
                    con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                    requestType = "PUT";
                }

                con.setDoInput(true);
                con.setRequestMethod(requestType);
                con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                con.setRequestProperty("Accept", "application/json");
                // While userToken is null, requests go out without an Authorization header.
                if(userToken != null)
                {
                    con.setRequestProperty("Authorization", userToken);
                }

                // Each limit is 12 seconds; a timeout throws and ends in the generic connection
                // failure broadcast below.
                con.setReadTimeout(12000); /* milliseconds */
                con.setConnectTimeout(12000); /* milliseconds */

                // Only requests with a body map write a body; NewUser passes an empty map, so it
                // sends "{}".
                if(postDataMap != null)
                {
                    con.setDoOutput(true);
                    // The map is serialized once and its UTF-8 byte count is declared as the fixed
                    // length, which differs from the character count for non-ASCII text, e.g. "ñ"
                    // is one character but two bytes.
                    String postString = new JSONObject(postDataMap).toString();
                    // the request body is not logged, it may carry PINs or payment data
                    con.setFixedLengthStreamingMode(postString.getBytes("UTF-8").length);
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(postString);
                    // Closing the writer flushes the body, which must be complete before the
                    // response code is asked for.
                    writer.close();
                    os.close();
                }
                con.connect();

                int responseCode = con.getResponseCode();
                // Codes up to 398 are read from the normal stream and 399 upward from the error
                // stream, e.g. 200 and 302 use getInputStream, 404 uses getErrorStream. When a
                // failing response has no body, getErrorStream returns null, reading it throws,
                // and the outer catch sends the generic failure instead.
                if(responseCode < 399)
                {
                    iS = con.getInputStream();
                }
                else
                {
                    iS = con.getErrorStream();
                }

                // The whole body is read regardless of size, and readIt joins its lines without
                // their line breaks.
                contentAsString = readIt(iS, 50000);
                // Copied into a final local so the Runnables posted below can capture it.
                final String responseContent = contentAsString;
                Log.d(LOGTAG, "Request: " + requestName + " Code: " + String.valueOf(responseCode));
                // writes the response to the log in chunks of 400 characters; the new user response holds the auth token and is skipped
                if(!requestName.equals("NewUser"))
                {
                    // Example: a 900-character body logs characters 0–399 and 400–799, then
                    // 800–899 in the else branch, which breaks out; an empty body logs nothing.
                    for(i = 0; i < contentAsString.length(); i += 400)
                    {
                        if(contentAsString.length() > i + 400)
                        {
                            Log.d(LOGTAG, contentAsString.substring(i, i + 400));
                        }
                        else
                        {
                            Log.d(LOGTAG, contentAsString.substring(i, contentAsString.length()));
                            break;
                        }
                    }
                }
                // Only 2xx counts as success; 3xx codes, though read from the normal stream, fall
                // to the failure branch.
                if(responseCode < 300)
                {
                    try
                    {
                        if(returnsArray == true)
                        {
                            // Broadcasts are posted to the main looper so receivers run on the UI
                            // thread rather than on this pool thread.
                            new Handler(context.getMainLooper()).post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    Intent successIntent = new Intent("WebServiceSucceeded");
                                    // Receivers get UserInfo, PostDataMap when a body was sent,
                                    // RequestName, the raw body text and RequestType, the same
                                    // extras as the other success branch.
                                    successIntent.putExtra("UserInfo", userInfoMap);
                                    if(postDataMap != null)
                                    {
                                        successIntent.putExtra("PostDataMap", postDataMap);
                                    }
                                    successIntent.putExtra("RequestName", requestName);
                                    successIntent.putExtra("ResponseContentAsString", responseContent);
                                    if(requestType != null)
                                    {
                                        successIntent.putExtra("RequestType", requestType);
                                    }
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(successIntent);
                                }
                            });

                        }
                        else
                        {
                            JSONObject responseObject = null;
                            // For NewUser the reply is parsed to take the token and id; an empty
                            // body leaves responseObject null, and it is passed on as is.
                            if(requestName.equals("NewUser"))
                            {
                                if(contentAsString.length() > 0)
                                {
                                    responseObject = new JSONObject(contentAsString);
                                }
                                // The stored value carries the "Token " prefix, e.g. a token abc
                                // becomes "Token abc", and this exact string goes into later
                                // Authorization headers.
                                userToken = "Token " + AppSupport.getInstance().stringFromJSONObject(responseObject, "token");
                                String userID = AppSupport.getInstance().stringFromJSONObject(responseObject, "id");
                                SharedPreferences prefs = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("UserToken", userToken);
                                editor.putString("UserID", userID);
                                // commit writes the preferences synchronously on this pool thread;
                                // registerPushToken and updateUserInfo read UserID back from the
                                // same file.
                                editor.commit();
                            }
                            new Handler(context.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Intent successIntent = new Intent("WebServiceSucceeded");
                                    successIntent.putExtra("UserInfo", userInfoMap);
                                    if (postDataMap != null)
                                    {
                                        successIntent.putExtra("PostDataMap", postDataMap);
                                    }
                                    successIntent.putExtra("RequestName", requestName);
                                    successIntent.putExtra("ResponseContentAsString", responseContent);
                                    if (requestType != null)
                                    {
                                        successIntent.putExtra("RequestType", requestType);
                                    }
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(successIntent);
                                }
                            });

                        }
                    }
                    catch(JSONException j)
                    {
                        // A JSON parse failure here ends the request with log entries only;
                        // neither a success nor a failure broadcast is sent.
                        Log.d(LOGTAG, "json exception for request " + requestName + ": " + j.getMessage());
                        Log.getStackTraceString(j.getCause());
                    }
                }
                else
                {
                    final String theError;
                    String error = null;
                    try
                    {
                        // The error text is taken from the reply's keys: a string value is used
                        // directly and an array contributes its first element, with a later key
                        // overwriting an earlier one. Example: {"email":["Enter a valid email."]}
                        // yields "Enter a valid email.".
                        JSONObject jsonObject = new JSONObject(contentAsString);
                        Log.d(LOGTAG, "error string :" + contentAsString);
                        Iterator ite = jsonObject.keys();
                        while(ite.hasNext())
                        {
                            Object key = ite.next();
                            Object value = jsonObject.get((String)key);
                            if(value instanceof JSONArray)
                            {
                                JSONArray valueArray = (JSONArray)value;
                                error = (String)valueArray.get(0);
                            }
                            else if(value instanceof String)
                            {
                                error = (String)value;
                            }
                        }
                    }
                    catch(JSONException j)
                    {
                        // A body that isn't a JSON object leaves error null, and the broadcast
                        // then carries an empty Error string.
                        j.printStackTrace();
                    }
                    theError = error;

                    // Failure broadcasts carry RequestName, UserInfo and Error, but not the body
                    // or the request type.
                    new Handler(context.getMainLooper()).post(new Runnable()
                    {
                        @Override public void run()
                        {
                            Intent failedIntent = new Intent("WebServiceFailed");
                            failedIntent.putExtra("RequestName", requestName);
                            failedIntent.putExtra("UserInfo", userInfoMap);
                            if(theError != null)
                            {
                                failedIntent.putExtra("Error", theError);
                            }
                            else
                            {
                                failedIntent.putExtra("Error", "");
                            }
                            LocalBroadcastManager.getInstance(context).sendBroadcast(failedIntent);
                        }
                    });
                }
            }
            catch(Exception exception)
            {
                // Any exception from connecting, sending, reading or the handling above lands
                // here, including timeouts and unknown hosts, and is reported with one fixed
                // message.
                Log.d(LOGTAG, "URL Connection exception");
                exception.printStackTrace();
                new Handler(context.getMainLooper()).post(new Runnable()
                {
                    @Override public void run()
                    {
                        Intent failedIntent = new Intent("WebServiceFailed");
                        failedIntent.putExtra("RequestName", requestName);
                        failedIntent.putExtra("UserInfo", userInfoMap);
                        failedIntent.putExtra("Error", "Your internet connection may be too slow or unavailable. Please try again later.");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(failedIntent);
                    }
                });

                // After a failure the caller receives an empty string.
                contentAsString = "";
            }
            finally
            {
                // Closed on success and failure alike; an exception from close escapes as
                // IOException to doInBackground.
                if(iS != null)
                {
                    iS.close();
                }
            }
            return contentAsString;
        }

        // Reads an InputStream and converts it to a String.

        public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException
        {
            // readLine strips line terminators, so a two-line body "a\nb" comes back as "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    /**
     * Must run before any request method: it supplies the context used for connectivity checks,
     * preferences and broadcasts, and creates both queues. Calling it again replaces the queues,
     * so tasks still listed in the old ones are no longer tracked.
     */
    public void initialize(Context context)
    {
        this.context = context;
        cmsRequestsPending = new ArrayList();
        cmsRequestsInProgress = new ArrayList();
    }

    /**
     * Posts email, pin and quantity as a JSON body. When offline the request is dropped after
     * isConnectedToInternet has broadcast its failure.
     */
    public void createAgentVouchers(String email, String pin, int quantity)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "agent_vouchers/";

        LinkedHashMap postDataMap = new LinkedHashMap();
        postDataMap.put("email", email);
        postDataMap.put("pin", pin);
        postDataMap.put("quantity", quantity);

        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "AgentVouchers";
        downloadTask.requestType = "POST";
        downloadTask.urlString = urlString;
        downloadTask.postDataMap = postDataMap;
        downloadTask.returnsArray = false;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    /**
     * This and the other plain GET methods differ only in path and RequestName; none sends a body,
     * so two identical ones waiting together count as duplicates.
     */
    public void getAds()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "adverts/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "Adverts";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getCategories()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "v2/categories/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "Categories";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getCities()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "cities/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "Cities";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getCitiesAndStates()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "cities_states/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "CitiesStates";
        downloadTask.requestType = "GET";
        // The only request marked returnsArray, which routes its success through the branch
        // without NewUser handling.
        downloadTask.returnsArray = true;
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getCompanies()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "companies/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "Companies";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getCompanyChangesFromDate(Date theDate)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        // Milliseconds are divided down to whole seconds, e.g. 1500000000123 becomes 1500000000,
        // which is sent as from_date.
        long timestamp = theDate.getTime() / 1000;
        String urlString = WebServicesURL + "company_changes/?from_date=" + String.valueOf(timestamp);
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "CompanyChanges";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getDeletedItemsFromDate(Date theDate)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        long timestamp = theDate.getTime()/1000;
        String urlString = WebServicesURL + "deleted_items/?from_date=" + String.valueOf(timestamp);
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "DeletedItems";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getFAQ()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "faq/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "FAQ";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    /**
     * Takes a complete URL rather than a path under WebServicesURL, plus the caller's RequestName,
     * so receivers can tell pages of different lists apart.
     */
    public void getPaginatedData(String urlString, String requestName)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = requestName;
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    /**
     * Posts the caller's map unchanged; the same map is what the duplicate check compares.
     */
    public void getPAYUTransactionReferenceWithInfoMap(LinkedHashMap postDataMap)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "payments_set/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "PaymentsSet";
        downloadTask.requestType = "POST";
        downloadTask.urlString = urlString;
        downloadTask.postDataMap = postDataMap;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getProductChangesFromDate(Date theDate)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        long timestamp = theDate.getTime()/1000;
        String urlString = WebServicesURL + "product_changes/?from_date=" + String.valueOf(timestamp);
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "ProductChanges";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getProducts()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "products/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "Products";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getPromoProducts()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "promo_products/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "PromoProducts";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getRewards()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "rewards/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "Rewards";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getShippingOptions()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "v2/shipping_options/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "ShippingOptions";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getStacks()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "stacks/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "Stacks";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getStates()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "states/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "States";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getStockAvailability(ArrayList<Long> productIDs, ArrayList<Long> subProductIDs)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        // Both ID lists are joined with commas and the trailing comma is cut, e.g. [3, 7] gives
        // "3,7"; an empty list gives an empty parameter.
        String productIDsString = "";
        for(Long productID : productIDs)
        {
            productIDsString += String.valueOf(productID) + ",";
        }
        if(productIDsString.length() > 0)
        {
            productIDsString = productIDsString.substring(0, productIDsString.length() - 1);
        }
        String subProductIDsString = "";
        for(Long subProductID : subProductIDs)
        {
            subProductIDsString += String.valueOf(subProductID) + ",";
        }
        if(subProductIDsString.length() > 0)
        {
            subProductIDsString = subProductIDsString.substring(0, subProductIDsString.length() - 1);
        }
        String urlString = WebServicesURL + "stock_availability/?product_ids=" + productIDsString + "&sub_product_ids=" + subProductIDsString;
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "StockAvailability";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getSubProductChangesFromDate(Date theDate)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        long timestamp = theDate.getTime()/1000;
        String urlString = WebServicesURL + "sub_product_changes/?from_date=" + String.valueOf(timestamp);
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "SubProductChanges";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getSubProducts()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "sub_products/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "SubProducts";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void getSystemInfo()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "system/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "System";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    /**
     * A null code returns before the URL is built; the code is appended without URL encoding.
     */
    public void getVoucher(String code)
    {
        if(isConnectedToInternet() == false || code == null)
        {
            return;
        }
        String urlString = WebServicesURL + "voucher_by_code/?code=" + code;
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "GetVoucher";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void loginAgent(String email, String pin)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "agent_login/";

        LinkedHashMap postDataMap = new LinkedHashMap();
        postDataMap.put("email", email);
        postDataMap.put("pin", pin);


        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "AgentLogin";
        downloadTask.requestType = "POST";
        downloadTask.urlString = urlString;
        downloadTask.postDataMap = postDataMap;
        downloadTask.returnsArray = false;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void performShippingAddressRequestWithAddressMap(LinkedHashMap postDataMap)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        // remoteID must be present in the map as a Long, since the cast unboxes it. A value of
        // 999999 makes this a POST to the collection URL; any other value becomes a PATCH to that
        // address's own URL, e.g. 42 goes to appuser_shipping_address/42/.
        long remoteID = (long)postDataMap.get("remoteID");
        boolean newPost = false;
        if(remoteID == 999999)
        {
            newPost = true;
        }
        String urlString = WebServicesURL + "appuser_shipping_address/";

        if(newPost == false)
        {
            urlString += String.valueOf(remoteID) + "/";
        }

        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "ShippingAddress";
        if(newPost == true)
        {
            downloadTask.requestType = "POST";
        }
        else
        {
            downloadTask.requestType = "PATCH";
        }
        downloadTask.urlString = urlString;
        // The whole map, remoteID included, is sent as the body.
        downloadTask.postDataMap = postDataMap;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void recordCartItems(ArrayList<LinkedHashMap> cartItems)
    {
        if(isConnectedToInternet() == false || cartItems == null)
        {
            return;
        }

        String urlString = WebServicesURL + "cart_items/";

        LinkedHashMap postDataMap = new LinkedHashMap();
        // The list is wrapped under a cart_items key, so the body is {"cart_items":[...]}.
        postDataMap.put("cart_items", cartItems);

        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "CartItems";
        downloadTask.requestType = "POST";
        downloadTask.urlString = urlString;
        downloadTask.postDataMap = postDataMap;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void recordMetrics(ArrayList<LinkedHashMap> theMetrics)
    {
        // The connectivity check runs first, so with no network the NoInternet broadcast is sent
        // even for an empty list.
        if(isConnectedToInternet() == false || theMetrics.size() == 0)
        {
            return;
        }

        String urlString = WebServicesURL + "metrics/";

        LinkedHashMap postDataMap = new LinkedHashMap();
        postDataMap.put("metrics", theMetrics);

        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "Metrics";
        downloadTask.requestType = "POST";
        downloadTask.urlString = urlString;
        downloadTask.postDataMap = postDataMap;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void recordUserLikes(LinkedHashMap likesMap)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }

        String urlString = WebServicesURL + "user_likes/";

        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "UserLikes";
        downloadTask.requestType = "POST";
        downloadTask.urlString = urlString;
        downloadTask.postDataMap = likesMap;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void registerNewUser()
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "new_user/";

        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "NewUser";
        downloadTask.requestType = "POST";
        downloadTask.urlString = urlString;
        // An empty map still makes this a POST with a "{}" body, and two waiting NewUser tasks
        // compare equal and collapse into one.
        downloadTask.postDataMap = new LinkedHashMap();
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void registerPushToken(String pushToken)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String urlString = WebServicesURL + "push_tokens/";
        // UserID comes from the NewUser success; before that it is empty, and the empty string is
        // sent as appuser.
        SharedPreferences prefs = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
        String userID = prefs.getString("UserID", "");
        LinkedHashMap postDataMap = new LinkedHashMap();
        postDataMap.put("token", pushToken);
        postDataMap.put("appuser", userID);
        postDataMap.put("platform", "0");

        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "PushToken";
        downloadTask.requestType = "POST";
        downloadTask.urlString = urlString;
        downloadTask.postDataMap = postDataMap;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void searchForString(String searchString)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        String escapedSearchString = "";
        try
        {
            // Encoded for the query string, e.g. "red shoes" becomes "red+shoes"; if UTF-8 were
            // unsupported the search term would be empty.
            escapedSearchString = URLEncoder.encode(searchString, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        String urlString = WebServicesURL + "search/?search=" + escapedSearchString;
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "Search";
        downloadTask.requestType = "GET";
        downloadTask.urlString = urlString;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void updateUserInfo(LinkedHashMap postDataMap)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
        String userID = prefs.getString("UserID", "");
        // The user's own URL is built from the stored UserID, and the request goes out as PUT with
        // a PATCH override header.
        String urlString = WebServicesURL + "appusers/" + userID + "/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "User";
        downloadTask.requestType = "PATCH";
        downloadTask.urlString = urlString;
        downloadTask.postDataMap = postDataMap;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    public void verifyAndRecordTransactionWithInfoMap(LinkedHashMap postDataMap)
    {
        if(isConnectedToInternet() == false)
        {
            return;
        }

        String urlString = WebServicesURL + "new_transaction/";
        AsyncDownloadTask downloadTask = new AsyncDownloadTask();
        downloadTask.requestName = "NewTransaction";
        downloadTask.requestType = "POST";
        downloadTask.urlString = urlString;
        downloadTask.postDataMap = postDataMap;
        addDownloadTaskToPendingRequests(downloadTask);
    }

    /**
     * Only the pending list is checked, so a request identical to one already running is still
     * queued. Example: two getProducts calls in a row normally both start, since the first leaves
     * the pending list at once; the second is dropped only while both slots are busy and the first
     * is still waiting.
     */
    void addDownloadTaskToPendingRequests(AsyncDownloadTask downloadTask)
    {
        for(AsyncDownloadTask dTask : (ArrayList<AsyncDownloadTask>)cmsRequestsPending)
        {
            // A pending task counts as a duplicate if its URL matches and either side has no body.
            // It also counts if its URL matches and both carry equal bodies.
            boolean isDuplicate = dTask.urlString.equals(downloadTask.urlString) == true && ((dTask.postDataMap == null || downloadTask.postDataMap == null) || dTask.postDataMap.equals(downloadTask.postDataMap));
            if(isDuplicate == true)
            {
                return;
            }
        }
        // Inserting at index 0, where processPendingCMSRequests takes from, makes the newest
        // queued request run first.
        cmsRequestsPending.add(0, downloadTask);
        processPendingCMSRequests();
    }

    /**
     * Besides returning the state, an offline result posts a WebServiceFailed broadcast with Error
     * "NoInternet" and no RequestName, which is how each request method reports being skipped.
     */
    public boolean isConnectedToInternet()
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if(isConnected == false)
        {
            new Handler(context.getMainLooper()).post(new Runnable()
            {
                @Override public void run()
                {
                    Intent failedIntent = new Intent("WebServiceFailed");
                    failedIntent.putExtra("Error", "NoInternet");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(failedIntent);
                }
            });

        }
        return isConnected;
    }

    void processPendingCMSRequests()
    {
        // At most two tasks run at once; a third waits until a running one finishes and calls back
        // here. Example: with A and B running and C then D queued, D sits at index 0 and starts
        // before C when A finishes.
        if(cmsRequestsPending.size() == 0 || cmsRequestsInProgress.size() >= 2)
        {
            return;
        }
        AsyncDownloadTask nextTask = (AsyncDownloadTask)cmsRequestsPending.get(0);
        cmsRequestsInProgress.add(nextTask);
        cmsRequestsPending.remove(0);
        // The pool executor lets the two tasks run in parallel, where plain execute would run them
        // one after another.
        nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
