/*
 * Drives CallDetectService under Robolectric and checks what it asks the text-to-speech engine
 * held in the static CallHelper.tts to say. Each test installs a fake contacts provider and the
 * before and after message preferences, starts the service, then feeds it call states through the
 * shadow TelephonyManager or SMS broadcasts built from hex PDUs. Spoken text is read only after a
 * short wait and a drain of the main looper, and the engine's list keeps growing across reads
 * within a test. Other checks cover the process kill when a call ends, voice rate and pitch taken
 * from preferences, and the SMS receiver's registration.
 */
package com.dravitec.four.G.activator.prank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallDetectServiceTest {

    // An SMS-DELIVER from 5551234 saying "See you at six" in GSM 7-bit.
    private static final String PDU = "00040781551532F40000622161200000000ED37219947FD741613A689EC603";
    // The same words in two parts from 5550000, who is not a contact.
    private static final String PART_1 = "00040781550500F000006221612000000008D37219947FD741";
    private static final String PART_2 = "00040781550500F000006221612000000006613A689EC603";

    /** The phone's contacts: one person, Alice, at 5551234. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's own projection, so the three row values must line up
            // with the columns the code under test asks for; MatrixCursor.addRow throws when the
            // counts differ.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The number is read from the last path segment of the query URI, so 5551234 matches
            // and any other number leaves the cursor empty, which is how an unknown caller is
            // produced.
            if ("5551234".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] {1, "5551234", "Alice"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers the fake under the contacts authority, so contact queries made by the service
        // resolve to it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // These two strings frame the caller's name, giving "Call from Alice now"; commit writes
        // synchronously, so they are stored before the service reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("BeforeMessage", "Call from").putString("AfterMessage", "now").commit();
    }

    private static ServiceController<CallDetectService> startService() {
        // create then startCommand(0, 1) runs onStartCommand with no flags and start id 1, which
        // builds and starts a new CallHelper; the controller is returned so a test can destroy the
        // service later.
        return Robolectric.buildService(CallDetectService.class).create().startCommand(0, 1);
    }

    private void ring(int state, String number) {
        // Sets the shadow TelephonyManager's call state and incoming number, which Robolectric
        // reports to listeners registered with it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
    }

    private static List<String> spoken() throws InterruptedException {
        // The pause lets delayed or background work run for up to 300 ms, and idling the main
        // looper then runs what was posted to it; the returned list holds every text spoken so far
        // by the shared engine, not only new ones.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        return shadowOf(CallHelper.tts).getSpokenTextList();
    }

    private static int count(List<String> texts, String text) {
        int n = 0;
        // Counts exact matches only, so a repeated announcement shows up as a second copy of the
        // same text.
        for (String t : texts) if (t.equals(text)) n++;
        return n;
    }

    @Test
    public void ringingSpeaksContactNameOrNoNumberRepeatedly() throws Exception {
        startService();
        ring(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertTrue(spoken().contains("Call from Alice now"));
        // After 5.5 seconds of continued ringing, the same announcement must have been spoken at
        // least twice in total.
        Thread.sleep(5500);
        assertTrue(count(spoken(), "Call from Alice now") >= 2);

        // A ringing call from a number the fake provider does not know gets an empty cursor, so NO
        // NUMBER stands in for the name.
        ring(TelephonyManager.CALL_STATE_RINGING, "5550000");
        assertTrue(spoken().contains("Call from NO NUMBER now"));
    }

    @Test
    public void answeringOrEndingARungCallKillsTheProcess() {
        // Kills are recorded by pid, and the assertions look for this process's own.
        int pid = Process.myPid();
        startService();
        // An idle state with no ringing before it must not kill anything.
        ring(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(ShadowProcess.wasKilled(pid));

        ring(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // Ringing followed by idle is a rung call ending, which must kill the process.
        ring(TelephonyManager.CALL_STATE_IDLE, null);
        // Clears any interrupted flag left on the test thread, so a later Thread.sleep in this JVM
        // does not throw InterruptedException.
        Thread.interrupted();
        assertTrue(ShadowProcess.wasKilled(pid));

        // Forgets the recorded kill, so the next assertion proves that the off-hook change kills
        // on its own.
        ShadowProcess.clearKilledProcesses();
        ring(TelephonyManager.CALL_STATE_OFFHOOK, null);
        Thread.interrupted();
        assertTrue(ShadowProcess.wasKilled(pid));
    }

    private static void assertVoice(int rate, int pitch) {
        // TextToSpeech keeps rate and pitch in its non-public mParams bundle as ints scaled by
        // 100, read here by reflection; a rate of 0.5 is stored as 50 and the normal 1.0 as 100.
        Bundle params = ReflectionHelpers.getField(CallHelper.tts, "mParams");
        assertEquals(rate, params.getInt("rate"));
        assertEquals(pitch, params.getInt("pitch"));
    }

    @Test
    public void voiceSpeedAndPitchPickTheirLabels() {
        startService();
        // With no voice preferences saved, both stay at 100, the normal rate and pitch.
        assertVoice(100, 100);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("voice_speed", 1).putInt("voice_pitch", 3).commit();
        // A second start builds a new CallHelper that rereads preferences: the stored choices 1
        // and 3 give rate 50 and pitch 150, half speed and one and a half times the pitch.
        startService();
        assertVoice(50, 150);
    }

    /**
     * Builds the intent the way the platform delivers a received SMS: an Object[] of raw PDUs
     * under the pdus extra, one byte array per part, in order.
     */
    private static Intent sms(String... hexPdus) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        Object[] pdus = new Object[hexPdus.length];
        for (int p = 0; p < pdus.length; p++) {
            byte[] pdu = new byte[hexPdus[p].length() / 2];
            for (int i = 0; i < pdu.length; i++) {
                // Each pair of hex digits becomes one byte; parseInt gives 0 to 255 and the cast
                // wraps the top half, so FF becomes -1.
                pdu[i] = (byte) Integer.parseInt(hexPdus[p].substring(2 * i, 2 * i + 2), 16);
            }
            pdus[p] = pdu;
        }
        intent.putExtra("pdus", pdus);
        return intent;
    }

    @Test
    public void smsIsAnnouncedAndStopUnregisters() throws Exception {
        // Both SMS preferences are set before the service starts, since a service started without
        // them registers no receiver, as the last test shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("sms_name_status", true).putBoolean("read_sms_status", true).commit();
        ServiceController<CallDetectService> service = startService();
        app.sendBroadcast(sms(PDU));
        List<String> spoken = spoken();
        // The expected texts carry two spaces after From and after say, so the spoken strings must
        // match exactly, spaces included.
        assertTrue(spoken.contains("New Message Received From  Alice"));
        assertTrue(spoken.contains("Message say  See you at six"));
        // QUEUE_ADD puts each text after the one before, so the body follows the sender line
        // instead of cutting it off.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(CallHelper.tts).getQueueMode());

        // Both parts arrive in one broadcast; the sender is not a contact, so the number itself is
        // spoken, and the last text must be the whole message, so the parts are joined in order
        // before speaking.
        app.sendBroadcast(sms(PART_1, PART_2));
        spoken = spoken();
        assertTrue(spoken.contains("New Message Received From  5550000"));
        assertEquals("Message say  See you at six", spoken.get(spoken.size() - 1));
        // No entry under the SMSDetail log tag may contain any of the message body.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSDetail")) {
            assertFalse(item.msg.contains("See you"));
        }

        // destroy runs onDestroy, whose call to CallHelper.stop must unregister the SMS receiver
        // and shut down the engine.
        service.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(sms(PDU)));
        assertTrue(shadowOf(CallHelper.tts).isShutdown());
    }

    @Test
    public void smsIsIgnoredWhenOffAsTheServiceStarts() throws Exception {
        startService();
        // The SMS preferences are left unset here, and then no receiver is registered, so the
        // broadcast reaches nothing.
        assertFalse(shadowOf(app).hasReceiverForIntent(sms(PDU)));
        app.sendBroadcast(sms(PDU));
        // Every spoken text is checked, since the engine's list may hold other announcements.
        for (String text : spoken()) {
            assertFalse(text.startsWith("New Message"));
        }
    }
}
