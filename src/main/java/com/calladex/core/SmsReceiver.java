/*
 * Turns an incoming verification SMS into an in-app broadcast that only this app's package
 * receives. It acts only while the "waitSMS" preference is true, which
 * WaitSMSActivity.prepareWaitSMS sets. For each message whose body contains the marker string, it
 * takes the last six characters as the code. It stores a broadcast intent and the context in
 * fields, then posts a sendUpdate runnable 10 ms later on its Handler. That runnable adds the code
 * under "key" and sends it to WaitSMSActivity's receiver.
 */
package com.calladex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    public static final String BROADCAST_ACTION = "com.calladex.SMS_ARRIVAL";
    /**
     * A Handler built with no argument is bound to the looper of the thread that constructs the
     * receiver, and the delayed send runs there.
     */
    private final Handler handler = new Handler();
    Intent intent;
    Context context;

    public SmsReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // This is the same preferences file, named after the package, that WaitSMSActivity writes
        // "waitSMS" into, so the flag is shared between them.
        SharedPreferences sh = context.getSharedPreferences(context.getPackageName() , Context.MODE_PRIVATE);
        boolean waitSMS = sh.getBoolean("waitSMS", false);
        if (!waitSMS) {
            return;
        }
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            for (SmsMessage message : messages) {
                String sMessageBody = message.getMessageBody();
                // Only bodies that contain the marker are used. For example, a marked body ending
                // in "code 482913" yields "482913".
                if (sMessageBody.contains("3ChemBio！")) {
                    // Extract the 6-digit code at the end of the message
                    String theCode = sMessageBody.substring(sMessageBody.length() - 6);
                    this.context = context;
                    this.intent = new Intent(BROADCAST_ACTION);
                    // Setting the package limits delivery of the broadcast to receivers inside
                    // this app.
                    this.intent.setPackage(context.getPackageName());
                    sendUpdate su = new sendUpdate(theCode);
                    handler.removeCallbacks(su);
                    handler.postDelayed(su, 10);
                }

            }
        }
    }

    /**
     * run reads the outer intent and context fields when it executes, not when it is created, and
     * it puts the code under "key", the extra that SmsArrivalBroadcast reads.
     */
    private class sendUpdate implements Runnable {
        private String tCode;
        public sendUpdate(String tCode) {
            this.tCode = tCode;
        }
        @Override
        public void run() {
            intent.putExtra("key", tCode);
            context.sendBroadcast(intent);
        }
    }
}
