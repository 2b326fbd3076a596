/*
 * Order form. Name, phone and address are prefilled from shared preferences and written back on
 * each accepted submit. The form fields, plus the time and possibly the date, are then passed to
 * MakeOrderService. A submit is refused while MakeOrderService reports it is running, or when the
 * phone is too short. The ASAP button fills the time field with the order_asap text, which later
 * decides whether a date is sent.
 */
package ru.dorritix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.dorritix.R;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.service.MakeOrderService;
import ru.dorritix.util.SharedPreferenceUtil;
import ru.dorritix.util.ToastHelper;
import ru.dorritix.widget.ReceiverTextView;
import ru.dorritix.widget.RoundButton;

public class MakeOrderFragment extends SherlockFragment implements View.OnClickListener {
	private EditText mName;
	private EditText mPhone;
	private EditText mAddress;
	private EditText mTime;
	private EditText mDate;
	private Button mAsap;
	private RoundButton mMakeOrder;
	private ReceiverTextView mText4;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/**
	 * Phone length is counted in characters: "12345" is rejected, "123456" accepted.
	 */
	private static final int MIN_PHONE_LENGTH = 6;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_make_order, container, false);
		mName = (EditText) view.findViewById(R.id.make_order_name);
		mPhone = (EditText) view.findViewById(R.id.make_order_phone);
		mAddress = (EditText) view.findViewById(R.id.make_order_address);
		mTime = (EditText) view.findViewById(R.id.make_order_time);
		mDate = (EditText) view.findViewById(R.id.make_order_date);
		mAsap = (Button) view.findViewById(R.id.make_order_asap);
		mMakeOrder = (RoundButton) view.findViewById(R.id.make_order);
		mMakeOrder.updateState();
		mText4 = (ReceiverTextView) view.findViewById(R.id.make_order_text4);
		mText4.setKey("text4mp");
		mText4.updateText();
		
		//restore name, phone and address
    	String name = SharedPreferenceUtil.getFromPreference(getActivity(), "name");
    	String phone = SharedPreferenceUtil.getFromPreference(getActivity(), "phone");
    	String address = SharedPreferenceUtil.getFromPreference(getActivity(), "address");
    	
    	mName.setText(name);
    	mPhone.setText(phone);
    	mAddress.setText(address);
		
		mAsap.setOnClickListener(this);
		mMakeOrder.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.make_order_asap:
				// This exact text is compared again when the order is sent, to detect an ASAP
				// order.
				mTime.setText(R.string.order_asap);
				break;
			case R.id.make_order:
				// Checked first, so a second tap while an order is in progress only shows a toast
				// and changes nothing.
				if(MakeOrderService.isRunning()) {
					ToastHelper.showToast(getActivity(), R.string.order_already_error, Toast.LENGTH_LONG);
					return;
				}
				
				// Any phone shorter than MIN_PHONE_LENGTH, empty included, stops here before
				// anything is saved or sent.
				if(TextUtils.isEmpty(mPhone.getText().toString()) || mPhone.getText().toString().length() < MIN_PHONE_LENGTH) {
					ToastHelper.showToast(getActivity(), R.string.order_no_phone_msg, Toast.LENGTH_LONG);
					return;
				}
				
				final String name = mName.getText().toString();
				final String phone = mPhone.getText().toString();
				final String address = mAddress.getText().toString();
				
				//save name, phone and address to preferences
				SharedPreferenceUtil.writeToPreference(getActivity(), "name", name);
				SharedPreferenceUtil.writeToPreference(getActivity(), "phone", phone);
				SharedPreferenceUtil.writeToPreference(getActivity(), "address", address);
				
				//start service
				Intent i = new Intent(getActivity(), MakeOrderService.class);
				i.putExtra("name", name);
				i.putExtra("phone", phone);
				i.putExtra("address", address);
				i.putExtra("time", mTime.getText().toString());
				final String asap = getString(R.string.order_asap);
				// The date is left out only when time equals the ASAP text and the date is empty;
				// e.g. time = ASAP text, date "" → no date extra; time "19:30", date "" → an empty
				// date is still sent.
				if(!asap.equals(mTime.getText().toString()) || !mDate.getText().toString().equals("")) {
					i.putExtra("date", mDate.getText().toString());
				}
				getActivity().startService(i);
				
				// The toast reports that sending started, not that it succeeded.
				ToastHelper.showToast(getActivity(), R.string.order_start_send, Toast.LENGTH_LONG);
				
				//analytics
				EasyTracker.getTracker().sendView("Отправка заказа");
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent(getActivity().getApplicationContext(), AdditionalDataService.class);
    	getActivity().startService(intent);
    	
    	//reload data
    	mText4.updateText();
    	mMakeOrder.updateState();
    	
    	//action bar
    	String title = getString(R.string.ab_title_order);
    	((TabActivity) getActivity()).setActionBarTitle(title);
    	
    	//analytics
    	EasyTracker.getTracker().sendView("Открытие окна заказа");
	}
}
