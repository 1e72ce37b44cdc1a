/*
 * Starts BootReceiverService by explicit intent for every broadcast delivered here, without
 * checking the intent's action.
 */
package io.dranetec.lib.transmitter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts BootReceiverService when the device has booted.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BootReceiverService.class));
    }
}
