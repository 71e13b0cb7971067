/*
 * Shows a themed screen where the user types feedback and sends it from the toolbar's send action.
 * Sending shows a shared, non-cancelable progress dialog, hides the keyboard, passes the text to
 * WebService.sendFeedback and logs an analytics event. The listener dismisses the dialog and shows
 * a five-second snackbar; after success, the screen closes itself when that snackbar goes away.
 * The progress dialog lives in a static field that onCreate builds and onDestroy releases. The
 * closed and paused flags let onBackPressed skip the call once the screen has already closed and
 * is paused.
 */
package com.zenrilor.personality;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.MAEditText;

import java.util.concurrent.TimeUnit;

public class FeedbackActivity extends CACompatActivity {

    /**
     * Static, so every instance of this activity shares it. Each onCreate replaces it, and
     * onDestroy clears it only when the destroyed instance is its owner.
     */
    private static ProgressDialog dialog;
    MAEditText feedbackText;
    /**
     * Set after each back handling. Together with paused, it lets onBackPressed skip repeated
     * calls.
     */
    private boolean closed = false;
    /**
     * True between onPause and the next onResume.
     */
    private boolean paused = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor());

        showBackButton(true);

        setTitle(getString(R.string.title_activity_feedback));

        feedbackText = findViewById(R.id.feedbacktext);
        TextInputLayout textInputLayout = findViewById(R.id.text_input_layout);

        feedbackText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        feedbackText.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
        feedbackText.setSupportBackgroundTintList(ThemeManager.getEditTextOnColorThemed());
        ThemeManager.setUpperHintColor(textInputLayout, ThemeManager.getTextOnBackgroundPrimary());

        // button that opens the known issues page
        AppCompatButton button = findViewById(R.id.known_issues);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            button.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
        }
        else
        {
            button.setBackground(ThemeManager.getPressedColorShapeDrawableButton(button.getWidth(),button.getHeight()));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeb(FeedbackActivity.this);
            }
        });


        // Built on every creation but shown only when send is tapped. It is non-cancelable so the
        // user cannot dismiss it while the request runs; only the listener callbacks and onDestroy
        // dismiss it.
        dialog = new ProgressDialog(this);
        dialog.setOwnerActivity(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.loading_please_wait));

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    /**
     * Opens the known-issues page with ACTION_VIEW, so the system picks the app that handles it. A
     * null context does nothing.
     */
    public void openWeb(Context context) {
        String url = "https://messenger.example/faq/";
        if (context != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feedback, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow enabled by showBackButton goes straight to the superclass, so it
        // bypasses this class's closed/paused guard.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_send) {

            // The isShowing check avoids calling show again when send is tapped twice.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }

            // The keyboard is hidden through the focused view's window token. If nothing has
            // focus, the keyboard is left as it is.
            View view = getCurrentFocus();
            if (view != null) {
                feedbackText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // The callbacks can arrive after the screen has started finishing, which is why each
            // one checks isFinishing before dismissing the dialog.
            WebService.sendFeedback(feedbackText.getText().toString(), new PersonalityResponseListener() {
                @Override
                public void onSuccess(String message) {

                    if (dialog != null && dialog.isShowing() && !isFinishing()) {
                        dialog.dismiss();
                    }

                    feedbackText.setText("");
                    // TimeUnit turns 5 seconds into 5000 ms for the snackbar duration. The
                    // snackbar is anchored to the feedback field.
                    Snackbar snackbar = Snackbar.make(feedbackText,
                            R.string.feedback_sent, (int) TimeUnit.SECONDS.toMillis(5));
                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            if (FeedbackActivity.this.isDestroyed()) return; // nothing to go back from once destroyed
                            // Goes through this class's onBackPressed, so the closed/paused guard
                            // applies here too.
                            FeedbackActivity.this.onBackPressed();
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {

                        }
                    });

                    snackbar.show();
                }

                @Override
                public void onSuccess(String message, int responseCode) {

                }

                @Override
                public void onFailure(String message) {

                    if (dialog != null && dialog.isShowing() && !isFinishing()) {
                        dialog.dismiss();
                    }

                    // On failure, the listener's message is shown as it is, the typed text is
                    // kept, and the screen stays open so the user can send again.
                    Snackbar snackbar = Snackbar.make(feedbackText,
                            message, (int) TimeUnit.SECONDS.toMillis(5));
                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {

                        }

                        @Override
                        public void onShown(Snackbar snackbar) {

                        }
                    });

                    snackbar.show();
                }
            });

            // The event is logged as soon as the request starts, before success or failure is
            // known, always with value 1.
            Bundle params = new Bundle();
            params.putInt("value", 1);
            mFirebaseAnalytics.logEvent("Feedback_Submitted", params);
        }

        // The send branch also falls through to the superclass, which decides the returned flag.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The call is skipped only when both flags are true. For example, closed=true with
        // paused=true skips it, while closed=true with paused=false calls the superclass again.
        if (!closed || !paused) {
            try {
                // The superclass can throw IllegalStateException when the activity state has
                // already been saved. The exception is caught and printed instead of crashing the
                // screen.
                super.onBackPressed();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            // Set even when the superclass threw.
            closed = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The ownership check keeps a newer instance's dialog, created before this onDestroy ran,
        // from being cleared.
        if (dialog != null && dialog.getOwnerActivity() == this) {
            dialog = null;
        }
    }
}
