/*
 * An ImageView that reloads its picture on demand from the logo URI stored in shared preferences,
 * through the Universal Image Loader singleton.
 */
package ru.dorritix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.dorritix.util.SharedPreferenceUtil;

/**
 * Updatable image view based on image loader and shared preference.
 * @see SharedPreferenceUtil
 */
public class ReceiverImageView extends ImageView {

    public ReceiverImageView(Context context) {
        super(context);
    }

    public ReceiverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Callers run this after the logo preference changes; the loader must already be initialised,
     * and a null stored value is passed on as is.
     */
    public void updateImage() {
        ImageLoader.getInstance().displayImage(SharedPreferenceUtil.getFromPreference(getContext(),
                SharedPreferenceUtil.EXTRA_ADD_DATA_LOGO), this);
    }
}
