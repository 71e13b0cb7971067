/*
 * Checks the server for the latest app version once an active user exists, then shows a
 * required-update dialog, a recommended-update dialog, or a one-time changelog. app_launched gates
 * the check, checkVersion sends the installed version name to the server, and the response handler
 * parses nested JSON to decide what to show. The SHOW_RELEASE_NOTES preference links calls
 * together: a response with shouldUpdate true sets it, and a later response with shouldUpdate
 * false shows the changelog and clears it. The dialogs cast their context to MainActivity, and
 * stripVersion and valueWithoutPeriodsString are standalone version-string helpers.
 */
package com.zenrilor.messaging.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.DialogHelper;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {

    /**
     * The tag is built from UploadUtil's class name, so these logs appear under that name.
     */
    public static String TAG = UploadUtil.class.getSimpleName();

    public static void app_launched(Context mContext) {
        // A result of -1 from the contacts database skips the check entirely, so no request is
        // sent.
        if(new ContactsDatabase(mContext).getMyActiveUserID() == -1)
            return;
        checkVersion(mContext);
    }

    public static void checkVersion(final Context mContext) {
        Log.d(TAG, "checking Last Version -> ");
        String myversion;
        try {
            myversion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package cannot be found, the request reports "1.0" as the current version.
            myversion = "1.0";
        }
        // The version name is inserted as is, without URL encoding.
        String myversion_encoded_url = QuickCommonAPIs.GET_LAST_VERSION_URL.replace("{my_current_version}", myversion);
        CACompatActivity.getSyncHttpClient().get(myversion_encoded_url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                super.onSuccess(statusCode, headers, data);
                Log.d(TAG, "Success, Latest Version get it -> ");

                if (data != null) {
                    Log.d(TAG, "Latest Version info -> " + data.toString());
                    try {
                        // All four top-level keys are required. If any is missing, a JSONException
                        // ends processing in the handler below, and nothing is shown or stored.
                        String state = data.getString("state");
                        String respMessage = data.getString("message");
                        // data, and latestVersion below, are read as text and parsed a second time
                        // into objects.
                        String datastring = data.getString("data");
                        int errorCode = data.getInt("errorCode");
                        if (state.equals("Success")) {
                            // Only this code carries a version payload; code 7 is only logged, and
                            // other codes are ignored.
                            if (errorCode == 116) {
                                Log.d(TAG, "Response Message -> " + respMessage);
                                JSONObject dataobject = new JSONObject(datastring);
                                boolean shouldUpdate = dataobject.getBoolean("shouldUpdate");
                                String latestVersionObject = dataobject.getString("latestVersion");
                                JSONObject versionInfo = new JSONObject(latestVersionObject);
                                boolean forceUpdate = versionInfo.getBoolean("forceUpdate");
                                // The key is spelled "reccomendUpdate" here and must match the
                                // server response exactly as written.
                                boolean recommendedUpdate = versionInfo.getBoolean("reccomendUpdate");
                                String versionCode = versionInfo.getString("versionCode");
                                String changesTitle = versionInfo.getString("changes_title");
                                boolean recommendInternationalOnly = versionInfo.getBoolean("recommendInternationalOnly");
                                // The cast expects a JSON array. A different type throws
                                // ClassCastException, which the JSONException handler does not
                                // catch.
                                JSONArray changesJSONArray = (JSONArray) versionInfo.get("changes");
                                String releaseDate = versionInfo.getString("release_date");
                                // A forced update wins over a recommended one. A recommended
                                // update flagged international-only is shown only when
                                // Utils.isVersionProduction() is false. For example, shouldUpdate
                                // true, forceUpdate false, reccomendUpdate true and
                                // recommendInternationalOnly true show nothing on a production
                                // build.
                                if(shouldUpdate && forceUpdate) {
                                    showRequiredUpdate(mContext);
                                } else if(shouldUpdate && recommendedUpdate) {
                                    if(!recommendInternationalOnly) {
                                        showRecommendedUpdate(mContext);
                                    } else {
                                        if(!Utils.isVersionProduction()) {
                                            showRecommendedUpdate(mContext);
                                        }
                                    }
                                }

                                // This flag carries over to the first later response that reports
                                // no update needed, which is when the release notes get shown.
                                if(shouldUpdate)
                                    CAPreferences.setBoolean(CAPreference.SHOW_RELEASE_NOTES, true);

                                // The changelog payload is one array holding a single item that
                                // wraps this release's changes, title, date and version.
                                if(!shouldUpdate && CAPreferences.getBoolean(CAPreference.SHOW_RELEASE_NOTES)) {
                                    JSONArray changelogJSON = new JSONArray();
                                    JSONObject releaseNoteItem = new JSONObject();

                                    try {
                                        releaseNoteItem.put("changes", changesJSONArray);
                                        releaseNoteItem.put("changes_title", changesTitle);
                                        releaseNoteItem.put("release_date", releaseDate);
                                        releaseNoteItem.put("version_name", versionCode);
                                        changelogJSON.put(0, releaseNoteItem);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // An empty first entry suppresses the dialog but still clears
                                    // the flag. An empty array makes getString(0) throw
                                    // JSONException, so the flag stays set for the next check.
                                    if(!changesJSONArray.getString(0).isEmpty())
                                        DialogHelper.showChangelog((CACompatActivity) mContext, changelogJSON.toString());
                                    CAPreferences.setBoolean(CAPreference.SHOW_RELEASE_NOTES, false);
                                }
                            } else if (errorCode == 7)
                                Log.d(TAG, "Response Message -> " + respMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int responseCode, Header[] headers, Throwable e, JSONObject jsonObject) {
                super.onFailure(responseCode, headers, e, jsonObject);
                // A failed request is only logged: no dialog, no retry, and no preference changes.
                String errorMessage = new ApiErrorUtils().getErrorMessage(e, responseCode);

                    Log.d(TAG, "Failed to get Latest Version -> " + errorMessage);
            }
        });
    }

    /**
     * Shows a non-cancelable dialog whose only button opens the app's store page. Its context must
     * be a MainActivity because of the cast below.
     */
    private static void showRequiredUpdate(Context mContext){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.new_required_update_title));
        builder.setMessage(mContext.getString(R.string.new_required_update));
        builder.setPositiveButton(R.string.text_update,null);

        //Setting message manually and performing action on button click
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        // The button listener is attached once the dialog is shown, because getButton returns the
        // button only after that point.
        dialog.setOnShowListener(dialog1 -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(ContextCompat.getColor(mContext, R.color.grey_material));
            button.setOnClickListener(view -> {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                dialog1.dismiss();
            });
        });
        // The dialog is shown only while the activity is not finishing, which avoids showing it on
        // a dying window.
        if(!((MainActivity) mContext).isFinishing() && !dialog.isShowing())
            dialog.show();
    }

    /**
     * Same as the required dialog but adds a negative button. Being non-cancelable, it can only be
     * closed through one of its two buttons.
     */
    private static void showRecommendedUpdate(Context mContext){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.new_recommended_update_title));
        builder.setMessage(mContext.getString(R.string.new_recommended_update));
        builder.setPositiveButton(R.string.text_update,null);
        builder.setNegativeButton(R.string.cancel,null);

        //Setting message manually and performing action on button click
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setOnShowListener(dialog1 -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(ContextCompat.getColor(mContext, R.color.grey_material));
            button.setOnClickListener(view -> {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                dialog1.dismiss();
            });
            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setTextColor(ContextCompat.getColor(mContext, R.color.grey_light));
            // The negative button calls UploadUtil.logout with a reason string, then dismisses,
            // but only while the activity is not finishing.
            cancelButton.setOnClickListener(view -> {
                if(!((MainActivity) mContext).isFinishing()){
                    UploadUtil.logout(mContext, "showRecommendedUpdate in "+TAG);
                    dialog1.dismiss();
                }
            });
        });
        if(!((MainActivity) mContext).isFinishing() && !dialog.isShowing())
            dialog.show();
    }

    /**
     * Cuts at the first dash, then at the first underscore. For example, "2.3.1-beta_5" gives
     * "2.3.1", and "2.3_1-x" gives "2.3". A leading dash as in "-x" yields an empty string.
     */
    public static String stripVersion(String str){
        String cleanVersion;

        //Stripe Everything after and include the dash
        if (str.contains("-")) {
            cleanVersion = str.split("-")[0];
        } else
            cleanVersion = str;

        //Stripe Everything after and include the underscore
        if (cleanVersion.contains("_")) {
            cleanVersion = cleanVersion.split("_")[0];
        }

        return cleanVersion;
    }

    /**
     * Joins the dot-separated pieces with nothing between them. For example, "2.3.10" gives
     * "2310", and an input without dots is returned unchanged.
     */
    public static String valueWithoutPeriodsString(String str){

        String[] temp;
        String delim = "\\.";
        temp = str.split(delim);

        StringBuilder lv = new StringBuilder();

        for(String s : temp){
            lv.append(s);
        }

        return lv.toString();
    }

}
