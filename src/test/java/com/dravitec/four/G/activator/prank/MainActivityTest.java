/*
 * Robolectric tests of MainActivity's status toggle, back-press handling and rate prompt. The
 * status is a text view whose label and background follow the boolean called_name_status
 * preference; tapping it flips and saves that value, starts or stops CallDetectService and posts
 * or cancels an ongoing notification with id 0. A first back press shows a toast and, when a
 * network is active, the rate dialog tagged custom-dialog; a second back press finishes the
 * activity. Helpers read and write the preference directly, so tests can change it behind the
 * activity.
 */
package com.dravitec.four.G.activator.prank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void saveStatus(boolean on) {
        // commit writes synchronously, so an activity created or resumed next sees the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("called_name_status", on).commit();
    }

    private boolean savedStatus() {
        // Reads with a default of false, so a status never saved counts as off.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("called_name_status", false);
    }

    private static void assertStatus(MainActivity activity, boolean on) {
        assertEquals(on ? "Active" : "Not Active", activity.txtStatus.getText().toString());
        // getCreatedFromResId tells which drawable resource the background came from, so the on
        // and off circles can be told apart.
        assertEquals(on ? R.drawable.status_button_white_circle_on : R.drawable.status_button_white_circle_off,
                shadowOf(activity.txtStatus.getBackground()).getCreatedFromResId());
    }

    @Test
    public void startShowsSavedStatusInBundledFonts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertStatus(activity, false);
        assertNotNull(activity.typefaceBold);
        // assertSame requires the very Typeface object held in typefaceBold, not an equal copy
        // loaded separately.
        assertSame(activity.typefaceBold, activity.txtLogo.getTypeface());
        assertSame(activity.typefaceBold, activity.txtInfo.getTypeface());

        saveStatus(true);
        // A fresh activity must pick up a status saved before it was created.
        assertStatus(Robolectric.setupActivity(MainActivity.class), true);
    }

    @Test
    public void tapTogglesServiceAndOngoingNotification() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // From off, a tap must save true, redraw the status and start the service.
        activity.txtStatus.performClick();
        assertTrue(savedStatus());
        assertStatus(activity, true);
        assertEquals(CallDetectService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The notification is looked up by id 0; its title comes from the notif_content string.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.notif_content), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_4g, notification.getSmallIcon().getResId());
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification must reopen MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second tap reverses everything: saved false, off label, service stopped and
        // notification cancelled.
        activity.txtStatus.performClick();
        assertFalse(savedStatus());
        assertStatus(activity, false);
        assertEquals(CallDetectService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void resumeRedrawsSavedStatus() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The preference changes while the activity is paused, so only its resume can bring the
        // new value to the screen.
        controller.pause();
        saveStatus(true);
        controller.resume();
        assertStatus(controller.get(), true);
    }

    @Test
    public void firstBackShowsToastAndRateDialogSecondLeaves() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        // Idling the main looper runs pending main-thread work, such as showing the toast and the
        // fragment transaction that adds the dialog.
        ShadowLooper.idleMainLooper();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // The first press must not finish the activity.
        assertFalse(activity.isFinishing());

        DialogFragment rate = (DialogFragment) activity.getFragmentManager().findFragmentByTag("custom-dialog");
        // The dialog's content frame holds one vertical layout whose children are header, body and
        // button, in that order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) rate.getDialog().findViewById(android.R.id.content)).getChildAt(0);
        TextView header = (TextView) layout.getChildAt(0);
        TextView body = (TextView) layout.getChildAt(1);
        TextView button = (TextView) layout.getChildAt(2);
        assertEquals(app.getString(R.string.app_name), header.getText().toString());
        assertEquals(app.getColor(R.color.dialog_primary), ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(app.getColor(R.color.dialog_text_foreground), body.getCurrentTextColor());
        // getCurrent picks the state list's drawable for the button's present state: the plain
        // colour until pressed, then dialog_primary_dark.
        assertEquals(app.getColor(R.color.button_color), ((ColorDrawable) button.getBackground().getCurrent()).getColor());
        button.setPressed(true);
        assertEquals(app.getColor(R.color.dialog_primary_dark),
                ((ColorDrawable) button.getBackground().getCurrent()).getColor());
        button.performClick();
        // Clicking opens the store page and dismisses the dialog; idling lets the fragment's
        // removal run before the tag lookup.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertNull(activity.getFragmentManager().findFragmentByTag("custom-dialog"));

        activity.onBackPressed();
        // The second press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstBackOfflineShowsToastWithoutRateDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline: the toast must still appear, but no rate
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("custom-dialog"));
    }
}
