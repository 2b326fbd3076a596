/*
 * Listens for a broadcast and, when its extras do not report success, stores "0" under the turn-on
 * key so RoundButton.updateState disables the button.
 */
package ru.dorritix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for additional data.
 */
public class AdditionalDataReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
        // A missing "success" extra reads as false, so it also switches the flag off.
        if (!data.getExtras().getBoolean("success")) {
            SharedPreferenceUtil.writeToPreference(context, SharedPreferenceUtil.EXTRA_ADD_DATA_TURNON, "0");
        }
    }
}
