/*
 * Main screen with one toggle that switches caller-name announcing on or off. The toggle state
 * lives in the default shared preferences under "called_name_status". It is read in onCreate and
 * again in onResume, so changes made elsewhere show up. Each click flips the state, saves it,
 * restyles the button, starts or stops CallDetectService, and shows or cancels ongoing
 * notification 0. The screen also loads banner and interstitial ads and reports start and stop to
 * analytics. Leaving takes two back presses, and the toast after the first press can offer a
 * rating dialog when online.
 */
package com.dravitec.four.G.activator.prank;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.androidsx.rateme.RateMeDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class MainActivity extends Activity {

	TextView txtStatus,txtLogo,txtInfo;
    Typeface typefaceBold;
    Typeface typefaceRegular;
    SharedPreferences preferences;
    boolean callerNameStatus;
    private StartAppAd startAppAd = new StartAppAd (this);
    private static InterstitialAd mInterstitial;

    @Override
	public void onBackPressed() {

        // The first press only sets the flag and shows a toast. A second press while the flag is
        // set passes the event to the StartApp ad and then to the default handling.
        if (this.backPressedToExitOnce) {
            startAppAd.onBackPressed();
            super.onBackPressed();
        }else {
            this.backPressedToExitOnce = true;
            showToast("Press again to exit");
            new Handler() {
                public void run() {
                    backPressedToExitOnce=false;
                    finish();
                }
            };
        }
    }
    private boolean backPressedToExitOnce = false;
    private Toast toast = null;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The Holo Light theme is applied only on releases newer than Honeycomb.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Light);
        }
		setContentView(R.layout.activity_splash);

        // Both fonts come from the app's assets; the bold one is applied to the logo and info
        // text.
        typefaceBold= Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.ttf");
        typefaceRegular= Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue.ttf");

        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        callerNameStatus = getCallerNameStatus();

		txtStatus = findViewById(R.id.txtStatus);

        txtLogo = findViewById(R.id.txtLogo);
        txtInfo = findViewById(R.id.txtInfo);
        txtLogo.setTypeface(typefaceBold);
        txtInfo.setTypeface(typefaceBold);

        // The SDK is initialised before its ad is loaded.
        StartAppSDK.init(this, "DEVELOPER_ID_PLACEHOLDER", "APP_ID_PLACEHOLDER", false);
        startAppAd.loadAd();

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Prepare an Interstitial Ad
        mInterstitial = new InterstitialAd(this);
        // The ad unit id comes from a string resource.
        mInterstitial.setAdUnitId(getResources().getString(R.string.interestrial_ad));
        // Load Interstitial Ad
        mInterstitial.loadAd(new AdRequest.Builder().build());
        // The interstitial is shown as soon as it finishes loading, through displayInterstitial().
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                displayInterstitial();
            }
        });


        // Brings the button's label and background in line with the saved state before the first
        // click.
        if(callerNameStatus){
            txtStatus.setText(getResources().getString(R.string.active));
            txtStatus.setBackgroundResource(R.drawable.status_button_white_circle_on);
        }else{
            txtStatus.setText(getResources().getString(R.string.not_active));
            txtStatus.setBackgroundResource(R.drawable.status_button_white_circle_off);
        }

        txtStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same intent starts or stops the service, depending on the current state.
                Intent i = new Intent(MainActivity.this,CallDetectService.class);
                if (callerNameStatus) {
                    callerNameStatus = false;
                    // Saved with commit, so onResume and the next launch read the new value.
                    saveBoolean("called_name_status", callerNameStatus);
                    txtStatus.setText(getResources().getString(R.string.not_active));
                    txtStatus.setBackgroundResource(R.drawable.status_button_white_circle_off);
                    stopService(i);
                    // Id 0 matches the id used by showNotification().
                    cancelNotification(0);
                } else {
                    callerNameStatus = true;
                    saveBoolean("called_name_status", callerNameStatus);
                    txtStatus.setText(getResources().getString(R.string.active));
                    txtStatus.setBackgroundResource(R.drawable.status_button_white_circle_on);
                    startService(i);
                    showNotification();
                }
            }
        });

    }

    /**
     * show() is called only when an ad has loaded, so an early call does nothing.
     */
    public void displayInterstitial() {
        if (mInterstitial.isLoaded()) {
            mInterstitial.show();
        }
    }

    private boolean getCallerNameStatus() {
        return preferences.getBoolean("called_name_status", false);
    }

    /**
     * commit() writes synchronously and blocks until the value is stored.
     */
    private void saveBoolean(String key,boolean value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    /**
     * Colours come from app resources, and the dialog is shown as a fragment tagged
     * "custom-dialog".
     */
    private void showCustomRateMeDialog() {
        // Create the Builder of the RateMeDialog and configure its custom
        // appearance attributes
        RateMeDialog.Builder rmdBuilder = new RateMeDialog.Builder(getPackageName(), getString(R.string.app_name))
                .setHeaderBackgroundColor(getResources().getColor(R.color.dialog_primary))
                .setBodyTextColor(getResources().getColor(R.color.dialog_text_foreground))
                .setRateButtonBackgroundColor(getResources().getColor(R.color.button_color))
                .setRateButtonPressedBackgroundColor(
                        getResources().getColor(R.color.dialog_primary_dark));


        // Build the dialog with the build() method
        RateMeDialog rmd = rmdBuilder.build();

        // Show it as any other DialogFragment
        rmd.show(getFragmentManager(), "custom-dialog");
    }

    /**
     * True only when there is an active network and it is connected; with no network at all,
     * getActiveNetworkInfo returns null and this returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Keeps one Toast so that quick repeated calls replace its text and do not stack new toasts.
     */
    private void showToast(String message) {
        if (this.toast == null) {
            // Create toast if found null, it would be the case of first call only
            this.toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);

        } else if (this.toast.getView() == null) {
            // Toast has no view, so create new one
            this.toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);

        } else {
            // Update the existing toast message
            this.toast.setText(message);
        }
        this.toast.show();

        // Offer the rating dialog when online
        if(isNetworkAvailable()){
            // Every call made while online can therefore also open the rating dialog, including
            // the first back press.
            showCustomRateMeDialog();
        }
    }

    /**
     * Called from onPause so the toast does not stay on screen after the activity leaves the
     * foreground.
     */
    private void killToast() {
        if (this.toast != null) {
            this.toast.cancel();
        }
    }

    /**
     * Posts notification 0 as ongoing, so it cannot be swiped away; tapping it reopens this
     * activity through a PendingIntent with request code 0 and no flags.
     */
    public void showNotification(){
        // Prepare intent which is triggered if the
        // notification is selected

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Build notification
        Notification mNotification = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.notif_content))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_4g).setOngoing(true).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(0, mNotification);
    }

    /**
     * Removes the notification with the given id through the application context.
     */
    public void cancelNotification(int id) {

        if (Context.NOTIFICATION_SERVICE != null) {
            NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(id);
        }

    }

    @Override
    protected void onPause() {
        killToast();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on each resume, so the button matches the stored value even if it changed while
        // the activity was paused.
        callerNameStatus = getCallerNameStatus();

        if(callerNameStatus){
            txtStatus.setText(getResources().getString(R.string.active));
            txtStatus.setBackgroundResource(R.drawable.status_button_white_circle_on);
        }else{
            txtStatus.setText(getResources().getString(R.string.not_active));
            txtStatus.setBackgroundResource(R.drawable.status_button_white_circle_off);
        }

    }

    @Override
    public void onStart() {
        // Paired with activityStop in onStop, so analytics sees each visible period.
        super.onStart();

        // Report the activity start to Analytics
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop(this);
    }
	
}
