/*
 * Announces incoming callers aloud through text-to-speech. The constructor reads the voice speed
 * and pitch indices from the default shared preferences, maps them through string-array labels to
 * rates, and creates the static engine that SMSReceiver also speaks through. start() registers a
 * call-state listener, an outgoing-call receiver and, if the SMS setting was on at construction,
 * the SMS receiver; stop() undoes the same set and shuts the engine down. When the phone rings,
 * the number is looked up in contacts and a thread repeats the announcement every five seconds.
 * When the call goes idle or is answered, the process is ended.
 */
package com.dravitec.four.G.activator.prank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class CallHelper {

	private TelephonyManager tm;
	private CallStateListener callStateListener;
	private OutgoingReceiver outgoingReceiver;
	private SMSReceiver smsReceiver;
	/**
	 * Each value serves as both a speech rate and a pitch multiplier, where 1.0 is the engine's
	 * normal, 0.5 is half and 2.0 is double.
	 */
	private static float RATE_NORMAL=1.0f;
	private static float RATE_SLOW=0.5f;
	private static float RATE_VERY_SLOW=0.25f;
	private static float RATE_FAST=2.0f;
	private static float RATE_HIGH=1.5f;
	private static float RATE_VERY_HIGH=2.0f;
	/**
	 * Set on each ring, and a non-null value gates the idle and off-hook handling.
	 */
	Thread myThread=null;
	private Context ctx;
	String[] arr_speed;
    String[] arr_pitch;
	/**
	 * Static so that SMSReceiver can call speak on it, and each new CallHelper replaces it.
	 */
	public static TextToSpeech tts;
	private SharedPreferences preferences;
	/**
	 * Queries the PhoneLookup filter URI with the number encoded into the path, and returns the
	 * display name from the first matching row, or null when no contact matches; the finally block
	 * closes the cursor on both paths.
	 */
	public String getContactName(Context context, String number) {/// number is the phone number
	    Uri lookupUri = Uri.withAppendedPath(
	            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	            Uri.encode(number));
	    String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
	    Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
	    try {
	        if (cur.moveToFirst()) {
	            return cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	        }
	    } finally {
	        if (cur != null)
	            cur.close();
	    }
	    return null;
	}
	public CallHelper(Context ctx) {
		this.ctx = ctx;
		arr_speed = ctx.getResources().getStringArray(R.array.arr_speed);
        arr_pitch = ctx.getResources().getStringArray(R.array.arr_pitch);
		callStateListener = new CallStateListener();
		outgoingReceiver = new OutgoingReceiver();
		smsReceiver = new SMSReceiver();
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Read once here, so start() and stop() register and unregister the SMS receiver from the
        // same value.
        smsNameStatus = getSMSStatus();
        smsReadStatus = getReadSMSStatus();
        tts = new TextToSpeech(ctx, new MyTTSListener());
        // A stored 0 (also the default when the preference is unset) is treated as index 2, so an
        // unset setting reads arr_speed[2]; a label that matches none of the literals leaves the
        // engine's default rate.
        int speed = (getVoiceSpeed()==0)?2:getVoiceSpeed();
        String speedLabel = arr_speed[speed];
		if(speedLabel.equals("Very Slow")){
        	tts.setSpeechRate(RATE_VERY_SLOW);
        }else if(speedLabel.equals("Slow")){
        	tts.setSpeechRate(RATE_SLOW);
        }else if(speedLabel.equals("Normal")){
        	tts.setSpeechRate(RATE_NORMAL);
        }else if(speedLabel.equals("Fast")){
        	tts.setSpeechRate(RATE_FAST);
        }
        // Same mapping for pitch, but here "High" and "Very High" map to 1.5 and 2.0, and "Fast"
        // is not a pitch label.
        int pitch = (getVoicePitch()==0)?2:getVoicePitch();
        String pitchLabel = arr_pitch[pitch];
		if(pitchLabel.equals("Very Slow")){
			tts.setPitch(RATE_VERY_SLOW);
        }else if(pitchLabel.equals("Slow")){
			tts.setPitch(RATE_SLOW);
        }else if(pitchLabel.equals("Normal")){
			tts.setPitch(RATE_NORMAL);
        }else if(pitchLabel.equals("High")){
			tts.setPitch(RATE_HIGH);
        }else if(pitchLabel.equals("Very High")){
			tts.setPitch(RATE_VERY_HIGH);
        }
	}

	/**
	 * On a successful init it switches to US English; an unsupported language is only logged, and
	 * speaking still goes ahead.
	 */
	private class MyTTSListener implements TextToSpeech.OnInitListener {

		  public void onInit(int status) {
		    if (status == TextToSpeech.SUCCESS) {
		      int result = tts.setLanguage(Locale.US);
		      if (result == TextToSpeech.LANG_MISSING_DATA
		          || result == TextToSpeech.LANG_NOT_SUPPORTED) {
		        Log.e("TextToSpeechActivity", "This language is not supported");
		      }
		    }
		  }

		}
	/**
	 * Registered by start() for new outgoing calls and unregistered by stop().
	 */
	public class OutgoingReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	private class CallStateListener extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			String contactName=null;
			switch (state) {
			// If the lookup finds no contact, contactName stays null and RepeatThread speaks "NO
			// NUMBER" in place of a name.
			case TelephonyManager.CALL_STATE_RINGING:
				contactName = getContactName(ctx, incomingNumber);
				myThread = new Thread(new RepeatThread(contactName));
				try {
					myThread.start();

				} catch (Exception e) {

				}

				break;
			// Once a ring thread has been started, ending the whole process here is what stops the
			// repeating announcement.
			case TelephonyManager.CALL_STATE_IDLE:
				if(myThread!=null) {
					try {
						Thread.currentThread().interrupt();
						android.os.Process.killProcess(android.os.Process.myPid());
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				break;
			// Answering the call ends the announcement the same way as hanging up.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if(myThread!=null) {
				try {
					Thread.currentThread().interrupt();
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				}
				break;
			default:
				break;
			}
		}
	}

	private class RepeatThread implements Runnable {

		private String contactName;
		public RepeatThread(String name) {

			this.contactName = name;
		}
		/**
		 * The before and after messages are re-read on every pass, so edits apply on the next
		 * repeat; for example "Call from", contact "Home" and "is calling" give "Call from Home is
		 * calling".
		 */
		public void run() {
			
			while (!Thread.currentThread().isInterrupted()) {
				if(contactName!=null){
				    String text = getBeforeMessage() + " " + contactName + " " + getAfterMessage();
					// QUEUE_FLUSH drops any announcement still playing, so repeats replace each
					// other and do not pile up.
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				}else{
				    String text = getBeforeMessage() + " " + "NO NUMBER " + getAfterMessage();
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				}

				try {
					// speak() returns at once, so this five-second gap starts when the text is
					// queued; a longer text is cut off by the next flush.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	boolean smsNameStatus,smsReadStatus;
	private boolean getCallerNameStatus() {
        return preferences.getBoolean("called_name_status", false);
    }
	private boolean getSMSStatus() {
        return preferences.getBoolean("sms_name_status", false);
    }
	private boolean getReadSMSStatus() {
        return preferences.getBoolean("read_sms_status", false);
    }
	
	/**
	 * Defaults to an empty string, so an unset message leaves only the joining space in the spoken
	 * text.
	 */
	private String getAfterMessage(){
		return preferences.getString("AfterMessage", "");
	}
	
	private String getBeforeMessage(){
		return preferences.getString("BeforeMessage", "");
	}
	private int getVoiceSpeed() {
        // 0 is the unset default, which the constructor turns into index 2.
        return preferences.getInt("voice_speed", 0);
    }
	private int getVoicePitch() {
        return preferences.getInt("voice_pitch", 0);
    }
	private static String SMS_RECEIVED="android.provider.Telephony.SMS_RECEIVED";
	/**
	 * tm is first assigned here, so stop() must not run before start().
	 */
	public void start(){
		tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		IntentFilter intentFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
		ctx.registerReceiver(outgoingReceiver, intentFilter);
		if(smsNameStatus){
			ctx.registerReceiver(smsReceiver, new IntentFilter(SMS_RECEIVED));
		}
	}
	/**
	 * Unregisters exactly what start() registered, using the same smsNameStatus flag, then shuts
	 * down the shared engine that SMSReceiver also uses.
	 */
	public void stop(){
		tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		ctx.unregisterReceiver(outgoingReceiver);
		if(smsNameStatus)
			ctx.unregisterReceiver(smsReceiver);

			if(tts!=null)
			{
				tts.stop();
				tts.shutdown();
			}

	}

}
