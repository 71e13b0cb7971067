/*
 * Shows one contact's stats screen: the contact URI, number and name come from the launching
 * intent, and the number is hashed into a request for the contact's history. The history request
 * is asynchronous, and its success callback turns the returned "history" array into a GraphHistory
 * for the history view. The share button first checks storage permission, using request code 34 on
 * both sides of the permission round trip. Once permission is granted, it captures the window as a
 * JPEG on external storage and opens a share chooser. Another button forwards the same three
 * contact extras to LovesMeActivity.
 */
package com.zenrilor.messaging.crushh.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.models.GraphHistory;
import com.zenrilor.messaging.crushh.models.GraphHistoryRecord;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the contact identity from the intent so that both the stats request and the LovesMe launch
 * can read it after onCreate returns.
 */
public class GraphActivity extends CACompatActivity {

    private Uri mContactUri;
    private String mContactName;
    private String mContactNumber;
    /**
     * These two views are swapped on a successful history response: the progress layout is hidden
     * and the content is shown.
     */
    private View mProgressBarLayout;
    private View mContent;
    private DonutProgress mCircleProgress;
    private LineChart chartView;
    private HistoryView mHistoryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);

        mProgressBarLayout = findViewById(R.id.rl_progress_bar);
        mContent = findViewById(R.id.content_graph);
        chartView = findViewById(R.id.chart);
        mHistoryView = findViewById(R.id.history);
        TextView mTvHeartsCaption = findViewById(R.id.tv_hearts_caption);
        TextView mTvEngagement1 = findViewById(R.id.tv_engagement_1);
        TextView mTvEngagement2 = findViewById(R.id.tv_engagement_2);
        TextView mTvInterest1 = findViewById(R.id.tv_interest_1);
        TextView mTvInterest2 = findViewById(R.id.tv_interest_2);
        mCircleProgress = findViewById(R.id.v_circle);
        TextView mTvBeforeDecimal = findViewById(R.id.tv_before_decimal);
        TextView mTvAfterDecimal = findViewById(R.id.tv_after_decimal);
        View mIvShare = findViewById(R.id.iv_share);
        // A share click goes through the permission check, not straight to the screenshot, because
        // the screenshot writes to external storage.
        mIvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions();
            }
        });
        findViewById(R.id.btn_track).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });
        // show back button
        showBackButton(true);
        // get contact details from intent
        mContactUri = getIntent().getParcelableExtra("EXTRA_CONTACT_URI");
        // The number has to be read before getContactStats runs, because the request hashes it
        // right away.
        mContactNumber = getIntent().getStringExtra("EXTRA_CONTACT_NUMBER");
        mContactName = getIntent().getStringExtra("EXTRA_CONTACT_NAME");
        // get contact stats
        getContactStats();
        // The three contact extras are passed on under the same keys this activity reads, and the
        // activity is started with request code 36.
        findViewById(R.id.btn_lovesme).setOnClickListener(v -> {
            Intent lovesMeIntent = new Intent(getApplicationContext(), LovesMeActivity.class);
            lovesMeIntent.putExtra("EXTRA_CONTACT_URI", mContactUri);
            lovesMeIntent.putExtra("EXTRA_CONTACT_NUMBER", mContactNumber);
            lovesMeIntent.putExtra("EXTRA_CONTACT_NAME", mContactName);
            startActivityForResult(lovesMeIntent, 36);
        });
    }

    /**
     * Builds the query from the hashed and encrypted user ids held in preferences, plus a hash of
     * the contact number after it is converted to national format. The request goes through the
     * shared async client, and only the JSON-object success callback is overridden here.
     */
    private void getContactStats() {
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.add("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        requestParams.add("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(mContactNumber)));
        CACompatActivity.getAsyncHttpClient2()
                .get(APIConstants.GET_CONTACT_HISTORY, requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The response can arrive after the user has already left, so a finishing
                        // activity ignores it and does not touch its views.
                        if (isFinishing()) return;
                        mProgressBarLayout.setVisibility(View.GONE);
                        mContent.setVisibility(View.VISIBLE);
                        JSONArray jsonArray;
                        try {
                            // A response without a "history" array counts as unusable and closes
                            // the screen.
                            jsonArray = response.getJSONArray("history");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            finish();
                            return;
                        }
                        GraphHistory records = new GraphHistory();
                        GraphHistoryRecord record;
                        Gson gson = new Gson();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                // Each array element is turned back into a JSON string and mapped
                                // onto GraphHistoryRecord by Gson. When reading an element throws
                                // a JSONException, that element is skipped and the loop goes on
                                // with the rest.
                                record = gson.fromJson(String.valueOf(jsonArray.get(i)), GraphHistoryRecord.class);
                                records.add(record);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Records reach the history view in the same order as the server array.
                        mHistoryView.setData(records);
                    }
                });
    }

    /**
     * Each permission in the array is checked. If any one of them is denied, all of them are
     * requested together. Otherwise the screenshot is taken at once. Here the array holds only
     * WRITE_EXTERNAL_STORAGE, so one denial triggers the system dialog.
     */
    public void requestPermissions() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // This code must match the case in onRequestPermissionsResult, or the answer falls through
        // to the superclass.
        int requestCode = 34;
        boolean permissionGranted = true;
        for (int permission = 0; permission < permissions.length; permission++) {
            if (ContextCompat.checkSelfPermission(this, permissions[permission]) == PackageManager.PERMISSION_DENIED) {
                permissionGranted = false;
            }
        }
        if (!permissionGranted) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            // Permission has already been granted
            onPermissionsGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 34:
                // Only the first result is checked, which matches the single permission requested.
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    onPermissionsGranted();
                } else {
                    // permission denied
                    onPermissionsDenied();
                }
                break;
            default:
                // Codes this screen did not issue are left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void onPermissionsGranted () {
        takeScreenshot();
    }

    /**
     * The snackbar is anchored to the donut view and lasts five seconds, because TimeUnit converts
     * 5 seconds to 5000 ms, which is cast to int for the duration.
     */
    private void onPermissionsDenied() {
        // offer to open the app settings so the permission can be enabled
        Snackbar snackbar = Snackbar.make(mCircleProgress, getString(R.string.msg_screenshot_permission), (int) TimeUnit.SECONDS.toMillis(5));
        snackbar.setAction(getString(R.string.lbl_enable), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI holding this app's package name opens this app's own details
                // page in system settings.
                myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(myAppSettings);
                Toast.makeText(GraphActivity.this, getString(R.string.msg_permission_setting), Toast.LENGTH_LONG).show();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorLightRed));
        snackbar.show();
    }


    // Requires storage permission
    private void takeScreenshot() {
        // Any Throwable from creating the folder, capturing the window, writing the file or
        // starting the chooser is caught and printed, so a share attempt that fails does not crash
        // the screen.
        try {
            // mkdir
            File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
            // The folder is named after the app name string, directly under external storage, and
            // is created only when it is missing.
            if (!dir.exists())
                dir.mkdir();
            Date now = new Date();
            // The file name comes from the current time at one-second resolution, with a .jpg
            // extension.
            CharSequence stamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);
            // Create Screenshot
            File imageFile = new File(dir, stamp + ".jpg");
            // Capture the window content
            View rootView = getWindow().getDecorView().getRootView();
            // The decor view's drawing cache is switched on only long enough to build bmp from it,
            // then switched off again.
            rootView.setDrawingCacheEnabled(true);
            Bitmap bmp = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            // The finally block closes the stream even when compress or flush throws. The JPEG is
            // written at quality 100.
            FileOutputStream out = new FileOutputStream(imageFile);
            try {
                // save image
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // clear
                out.flush();
            } finally {
                out.close();
            }
            // share
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            // The saved file is shared as a file URI in EXTRA_STREAM with a generic image type,
            // through a chooser titled "Share Image".
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
            startActivity(Intent.createChooser(share, "Share Image"));

        } catch (Throwable t) {
            // Errors may come out of file handling
            t.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Up in the action bar behaves exactly like the back button. Any other item goes to the
        // superclass.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the listener held in onGlobalLayoutListener from the chart's tree observer each
        // time the screen pauses.
        chartView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

    private void showHistory() {
    }

}
