package ru.dorritix.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Base list fragment with a transparent cache color hint and no dividers
 */
public class SushiBaseListFragment extends SherlockListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ListView list = getListView();
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setDivider(null);
	}
	
}
