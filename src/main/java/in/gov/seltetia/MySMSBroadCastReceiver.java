/*
 * Joins the bodies of an incoming SMS broadcast's PDUs into one string and passes it on inside the
 * app as a local "otp" broadcast, with the text under "message". Each part is preceded by a
 * "Message:" line and followed by a line break, so a message in two parts gives two such blocks.
 */
package in.gov.seltetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import android.support.v4.content.LocalBroadcastManager;

public class MySMSBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final Bundle bundle = intent.getExtras();

        String msg = "";
        if (bundle != null) {
            // The "pdus" extra holds one raw byte array for each part of the message.
            final Object[] pdusObj = (Object[]) bundle.get("pdus");

            final SmsMessage[] message = new SmsMessage[pdusObj.length];

            for (int i = 0; i < message.length; i++) {
                message[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

                msg += "\r\nMessage: ";
                msg += message[i].getMessageBody().toString()+"\r\n";
                message[i].getOriginatingAddress();
            }
            // Broadcasts the whole text once all its parts are read
            Intent otpIntent = new Intent("otp");
            otpIntent.putExtra("message",msg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent);
        }

    }

}
