/*
 * Shows a toast with the text of a string resource for the given duration, in one call.
 */
package ru.dorritix.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Helper for showing toasts.
 */
public class ToastHelper {

    private ToastHelper() {
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
