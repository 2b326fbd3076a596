/*
 * Home screen with three ReceiverTextViews, keyed "text1mp" to "text3mp", and a ReceiverImageView.
 * Each is filled when the view is created and refreshed again on every resume, right after
 * AdditionalDataService is started.
 */
package ru.dorritix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import ru.dorritix.R;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.widget.ReceiverImageView;
import ru.dorritix.widget.ReceiverTextView;

public class HomeFragment extends SherlockFragment {
	private ReceiverTextView textView1;
	private ReceiverTextView textView2;
	private ReceiverTextView textView3;
	private ReceiverImageView logo;
	
	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		textView1 = (ReceiverTextView) view.findViewById(R.id.home_text1);
		textView1.setKey("text1mp");
		textView1.updateText();
		
		textView2 = (ReceiverTextView) view.findViewById(R.id.home_text2);
		textView2.setKey("text2mp");
		textView2.updateText();
		
		textView3 = (ReceiverTextView) view.findViewById(R.id.home_text3);
		textView3.setKey("text3mp");
		textView3.updateText();
		
		logo = (ReceiverImageView) view.findViewById(R.id.home_image);
		logo.updateImage();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//action bar
    	((TabActivity) getActivity()).setActionBarTitle(getString(R.string.ab_title_home));
		
		Intent intent = new Intent(getActivity().getApplicationContext(), AdditionalDataService.class);
    	getActivity().startService(intent);
    	
    	// Re-reading on each resume shows content that changed while the fragment was in the
    	// background.
    	textView1.updateText();
    	textView2.updateText();
    	textView3.updateText();
    	logo.updateImage();
	}
}
