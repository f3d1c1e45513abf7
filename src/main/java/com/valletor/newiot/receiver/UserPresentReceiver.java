/*
 * Rebroadcasts any broadcast it receives as a new intent with action "iot_user_present", carrying
 * none of the original's extras.
 */
package com.valletor.newiot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserPresentReceiver extends BroadcastReceiver {
    public static final String IOT_USER_PRESENT = "iot_user_present";


    @Override
    public void onReceive(Context context, Intent intent) {
        Intent userPresentIntent = new Intent(IOT_USER_PRESENT);
        context.sendBroadcast(userPresentIntent);
    }
}
