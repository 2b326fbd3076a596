/*
 * Gives static access to one private preferences file named by PREF_NAME, storing every value as a
 * string under the key constants below. The receiver and the widgets share data only through these
 * keys, so a writer and a reader must use the same constant.
 */
package ru.dorritix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper for work with SharedPreferences.
 */
public class SharedPreferenceUtil {

    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PHONE = "phone";
    public static final String EXTRA_ADD_DATA_LOGO = "logoMp";
    public static final String EXTRA_ADD_DATA_PHONE = "phoneMp";
    public static final String EXTRA_ADD_DATA_TEXT1 = "text1mp";
    public static final String EXTRA_ADD_DATA_TEXT2 = "text2mp";
    public static final String EXTRA_ADD_DATA_TEXT3 = "text3mp";
    public static final String EXTRA_ADD_DATA_TEXT4 = "text4mp";
    public static final String EXTRA_ADD_DATA_TEXT5 = "text5mp";
    /**
     * Holds "1" to enable RoundButton; AdditionalDataReceiver writes "0" on failure.
     */
    public static final String EXTRA_ADD_DATA_TURNON = "checkedMp";

    /**
     * Changing this name points every reader and writer at a different, empty file.
     */
    public static final String PREF_NAME = "sushi";

    private SharedPreferenceUtil() {}

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void writeToPreference(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        // commit() writes synchronously before returning.
        prefs.edit().putString(key, value).commit();
    }

    public static String getFromPreference(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        // Returns null when the key was never written; the widgets pass that null on unchanged.
        return prefs.getString(key, null);
    }

}
