/*
 * Speaks incoming text messages through CallHelper's static text-to-speech engine. Each broadcast
 * re-reads the two SMS settings, and nothing happens unless "sms_name_status" is on and the intent
 * carries extras. Every PDU part is decoded, the sender is resolved to a contact name where one
 * exists, and the bodies are joined. A "New Message Received From" line is then spoken, and the
 * joined body is queued after it when "read_sms_status" is on. CallHelper.tts must already have
 * been created by a CallHelper.
 */
package com.dravitec.four.G.activator.prank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import java.util.Locale;

public class SMSReceiver extends BroadcastReceiver{
	private SharedPreferences preferences;
	boolean smsNameStatus,smsReadStatus;
	TextToSpeech tts;
	String displayName,messageBody;
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Read on every broadcast, so toggled settings apply to the next message.
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		smsNameStatus = getSMSStatus();
		smsReadStatus = getReadSMSStatus();
		Bundle bundle = intent.getExtras();  
		SmsMessage[] msgs = null;  
		String smsInfo = "";   
		if(smsNameStatus){
		if (bundle != null)  
		{                
		    //---retrieve the SMS message received---
		    Object[] pdus = (Object[]) bundle.get("pdus");  
		    // One entry per message part, so a two-part message fills two slots.
		    msgs = new SmsMessage[pdus.length];              
		    // For a multi-part message, messageBody joins every part. smsInfo holds the sender and
		    // body, so it stays out of the log.
		    messageBody = " ";
		    for (int i=0; i<msgs.length; i++){  
		        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                 

		        smsInfo += ("SMS from " + msgs[i].getDisplayOriginatingAddress()); 
		        // Overwritten on each pass, so the sender announced is the one from the last part.
		        displayName = msgs[i].getDisplayOriginatingAddress();
		        // Stays the sender's number when no contact matches.
		        String name = getContactName(ctx, displayName);
		        if (name != null) displayName = name;
		        smsInfo += ( ":");                  
		        smsInfo += ("Original Address :" + msgs[i].getOriginatingAddress()); 
				smsInfo += ( "=");
		        smsInfo += msgs[i].getMessageBody().toString();         
		         // For example, parts "Hi " and "there" give " Hi there", with the leading space
		         // kept from the initial value.
		         messageBody += msgs[i].getMessageBody().toString() ;        
		         smsInfo += "\n";
		    }  
		    Log.e("SMSDetail", "hello sms received");
	    		// QUEUE_FLUSH cuts off anything the shared engine is speaking, including a caller
	    		// announcement.
	    		String text = "New Message Received From  " + displayName;
			    CallHelper.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			    if(smsReadStatus){
			    	String msg = "Message say " + messageBody;
			    	// QUEUE_ADD, so the sender announcement plays first.
			    	CallHelper.tts.speak(msg, TextToSpeech.QUEUE_ADD, null);
			    }
	    }
		}
	}
	
	/**
	 * Same preference keys that CallHelper reads.
	 */
	private boolean getSMSStatus() {
        return preferences.getBoolean("sms_name_status", false);
    }
	private boolean getReadSMSStatus() {
        return preferences.getBoolean("read_sms_status", false);
    }
	 /**
	  * Same lookup as CallHelper.getContactName: it returns the first match's display name, or
	  * null when no contact matches, and the finally block closes the cursor.
	  */
	 public String getContactName(Context context, String number) {
		    String[] projection = new String[] {
		           ContactsContract.PhoneLookup._ID,
		           ContactsContract.PhoneLookup.NUMBER,
		           ContactsContract.PhoneLookup.DISPLAY_NAME };
		 
		 
		    Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
		    Uri.encode(number));
		    Cursor cursor = context.getContentResolver().query(lookupUri,
		                     projection, null,null, null);
		 
		    try {
		     if (cursor.moveToFirst()) {
		 
		      int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
		 
		      return cursor.getString(nameFieldColumnIndex);
		     }
		    }finally {
		     if (cursor != null) {
		        cursor.close();
		     }
		    }
		    return null;
		}
	/**
	 * On a successful init it sets US English on this receiver's own tts field and logs when that
	 * language is unavailable.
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
}
