/*
 * A TextView whose text is refreshed on demand from the shared preference named by a key; setKey
 * must be called before updateText.
 */
package ru.dorritix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.dorritix.util.SharedPreferenceUtil;

/**
 * Updatable text view based on shared preference.
 * @see SharedPreferenceUtil
 */
public class ReceiverTextView extends TextView {

    private String textKey;

    public ReceiverTextView(Context context) {
        super(context);
    }

    public ReceiverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateText() {
        // An unwritten preference yields null, which TextView shows as empty text.
        setText(SharedPreferenceUtil.getFromPreference(getContext(), textKey));
    }

    public void setKey(String textKey) {
        this.textKey = textKey;
    }
}
