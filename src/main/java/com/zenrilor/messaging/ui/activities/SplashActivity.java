/*
 * Shows the splash layout with the action bar hidden. A Handler then waits 2000 ms before opening
 * MainActivity, recording SPLASH_SEEN and finishing with no transition animation. onStop cancels
 * the pending task and also records SPLASH_SEEN. onRestart posts the same task again, so a return
 * to the splash screen starts the full 2 s wait over.
 */
package com.zenrilor.messaging.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;

public class SplashActivity extends CACompatActivity
{
    private Handler mHandler;
    private Runnable mShowMainTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getSupportActionBar().hide();
        setupMain();

    }

    public void setupMain(){
        mHandler = new Handler();
        mShowMainTask = new Runnable()
        {
            @Override
            public void run()
            {
                showMain();
            }

            
        };
        // Delay in milliseconds; onRestart uses the same 2000 ms value.
        mHandler.postDelayed(mShowMainTask, 2000);
    }

    public void showMain(){
        final Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        CAPreferences.setBoolean(CAPreference.SPLASH_SEEN,true);
        finish();
        // Passing 0 for both animations removes the transition between the splash screen and
        // MainActivity.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onStop()
    {
        // set flag Splash seen true
        super.onStop();
        // Stops a pending showMain from opening MainActivity while this screen is not visible.
        mHandler.removeCallbacks(mShowMainTask);
        CAPreferences.setBoolean(CAPreference.SPLASH_SEEN,true);

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        mHandler.postDelayed(mShowMainTask, 2000);
    }
}
