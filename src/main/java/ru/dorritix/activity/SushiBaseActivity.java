/*
 * Base activity that swaps the action bar for a custom layout with a title and a call button, and
 * reports each start and stop to analytics. onCreate builds the bar before a subclass sets its own
 * content, so setActionBarTitle works only after super.onCreate has run. The bar background is a
 * pattern bitmap scaled to the bar height with its aspect ratio kept, then mirrored along the
 * width. The call button dials the number stored in preferences under "phoneMp".
 */
package ru.dorritix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import ru.dorritix.R;
import ru.dorritix.util.SharedPreferenceUtil;

public class SushiBaseActivity extends SherlockFragmentActivity implements View.OnClickListener {
	
	private TextView actionBarTitleView;
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		iniBar();
	}
	
	@SuppressWarnings("deprecation")
	private void iniBar(){
        ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.actionbar);

        Bitmap pattern = BitmapFactory.decodeResource(getResources(), R.drawable.ab_background);
        // Width is derived from the height, so the tile keeps its proportions. For example, a
        // 200x50 pattern gives aspect 4.0, and a 96 px bar gives a 384x96 tile.
        float aspect = pattern.getWidth() / (float) pattern.getHeight();

        int height = getActionBarHeight();
        int width = (int) (height * aspect);

        Bitmap scaled = Bitmap.createScaledBitmap(pattern, width, height, true);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), scaled);
        // Only the horizontal axis repeats, mirrored so neighbouring tiles meet at matching edges;
        // the height already equals the bar's.
        drawable.setTileModeX(Shader.TileMode.MIRROR);

        bar.setBackgroundDrawable(drawable);
                
        actionBarTitleView = (TextView) bar.getCustomView().findViewById(R.id.ab_title);
        
        bar.getCustomView().findViewById(R.id.ab_btn_call).setOnClickListener(this);

	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
    @SuppressLint("InlinedApi")
	private int getActionBarHeight() {
        // The library's default height is the fallback, kept when the theme attribute does not
        // resolve.
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.abs__action_bar_default_height);

        TypedValue tv = new TypedValue();
        // From Honeycomb on, the framework attribute holds the bar size; older versions use the
        // library's own attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                        .getDisplayMetrics());
            }
        } else {
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                        .getDisplayMetrics());
            }
        }
        return actionBarHeight;
    }
	
	public void setActionBarTitle(CharSequence title){
		actionBarTitleView.setText(title);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_DIAL);
		// Whatever is stored under "phoneMp" is appended unchanged to "tel:".
		i.setData(Uri.parse("tel:" + SharedPreferenceUtil.getFromPreference(getApplicationContext(), "phoneMp")));
		startActivity(i);		
	}

}
