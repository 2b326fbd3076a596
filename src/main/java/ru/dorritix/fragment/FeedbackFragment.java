/*
 * Collects feedback text with an optional name and phone, and hands them to SendFeedbackService as
 * intent extras. Empty text is refused with a toast. The text field is centered while it is empty
 * and unfocused, and top-aligned otherwise; this rule is applied both on focus changes and on
 * resume. Each resume also starts AdditionalDataService, sets the title and logs an analytics
 * view.
 */
package ru.dorritix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;

import ru.dorritix.R;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.service.SendFeedbackService;
import ru.dorritix.util.ToastHelper;
import ru.dorritix.widget.ReceiverTextView;

public class FeedbackFragment extends SherlockFragment implements View.OnClickListener {
	private EditText mText;
	private EditText mName;
	private EditText mPhone;
	private Button mSend;
	private ReceiverTextView mText5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feedback, container, false);
		mText = (EditText) view.findViewById(R.id.feedback_text);
		mSend = (Button) view.findViewById(R.id.feedback_send);
		mName = (EditText) view.findViewById(R.id.feedback_name);
		mPhone = (EditText) view.findViewById(R.id.feedback_phone);
		mText5 = (ReceiverTextView) view.findViewById(R.id.feedback_text5);
		// The key selects which received text this view shows; it must be set before updateText.
		mText5.setKey("text5mp");
		mText5.updateText();
		
		mText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While focused the text always sits at the top, so typing starts there whatever
				// the content.
				if(hasFocus) {
					mText.setGravity(Gravity.TOP);
					
				} else {
					if(mText.getText().length() == 0) {
						mText.setGravity(Gravity.CENTER);
					} else {
						mText.setGravity(Gravity.TOP);
					}
				}
			}
		});
		
		
		mSend.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.feedback_send:
				final String feedback = mText.getText().toString();
				final String name = mName.getText().toString();
				final String phone = mPhone.getText().toString();
				// Only the feedback text is required; name and phone may be sent as empty strings.
				if(TextUtils.isEmpty(feedback)) {
					ToastHelper.showToast(getActivity(), R.string.feedback_empty_error_msg, Toast.LENGTH_LONG);
				} else {
					Intent i = new Intent(getActivity(), SendFeedbackService.class);
					i.putExtra("text", feedback);
					i.putExtra("e_name", name);
					i.putExtra("e_phone", phone);
					getActivity().startService(i);
					
					// startService returns at once, so the fields are cleared without waiting for
					// the send to finish.
					mText.setText("");
					mName.setText("");
					mPhone.setText("");
					
					//analytics
					EasyTracker.getTracker().sendView("Отправка отзыва");
				} 
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent(getActivity().getApplicationContext(), AdditionalDataService.class);
    	getActivity().startService(intent);
    	
    	// Focus listeners do not fire on resume, so the same empty-means-centered rule is applied
    	// here for a restored view.
    	if(mText.getText().length() == 0) {
    		mText.setGravity(Gravity.CENTER);
		} else {
			mText.setGravity(Gravity.TOP);
		}
    	
    	String title = getString(R.string.ab_title_feedback);
    	((TabActivity) getActivity()).setActionBarTitle(title);
    	
    	//analytics
    	EasyTracker.getTracker().sendView("Открытие окна отправки отзыва");
	}
}
