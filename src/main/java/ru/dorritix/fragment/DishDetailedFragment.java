/*
 * Shows one dish, chosen by the "menu_dish_id" argument, and lets the user add it to the shared
 * Cart. The dish is loaded from SushiDatasource in onActivityCreated. The category id read there
 * is later used in onResume to title the action bar with the category name, so that order of calls
 * matters. The add button is hidden when the activity's last selected tab is "cart" or "home".
 */
package ru.dorritix.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.dorritix.R;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.cart.Cart;
import ru.dorritix.database.SushiDatasource;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.widget.RoundButton;
import ru.dorritix.widget.SquaredImageView;

public class DishDetailedFragment extends SherlockFragment implements View.OnClickListener {
	private SushiDatasource mDatasource;
	private TextView mName;
	private TextView mDescription;
	private TextView mWeight;
	private TextView mPrice;
	private SquaredImageView mImage;
	private RoundButton mAddToCart;
	private int catId;
	private int dishId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.fragment_dish_detailed, container, false);
		mName = (TextView) view.findViewById(R.id.dish_detailed_name);
		mDescription = (TextView) view.findViewById(R.id.dish_detailed_description);
		mWeight = (TextView) view.findViewById(R.id.dish_detailed_weight);
		mPrice = (TextView) view.findViewById(R.id.dish_detailed_price);
		mImage = (SquaredImageView) view.findViewById(R.id.dish_detailed_image);
		mAddToCart = (RoundButton) view.findViewById(R.id.dish_detailed_add_to_cart);
		mAddToCart.setOnClickListener(this);
		mAddToCart.updateState();
		
		final String curTab = ((TabActivity) getActivity()).getLastSelectedTab();
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
		if(curTab.equals("cart") || curTab.equals("home")) {
			mAddToCart.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mDatasource = new SushiDatasource(getActivity());
		dishId = getArguments().getInt("menu_dish_id");
		// If no row comes back, the views keep their layout defaults and catId stays 0.
		Cursor c = mDatasource.getDish(dishId);
		
		//fill in data
		if(c.moveToNext()) {
			catId = c.getInt(c.getColumnIndex("category"));
			String name = c.getString(c.getColumnIndex("name"));
			String description = c.getString(c.getColumnIndex("description"));
			String weight = c.getString(c.getColumnIndex("weight"));
			// An empty weight hides the line entirely, with GONE so no blank gap remains.
			if(weight.length() != 0) {
				weight = String.format(getString(R.string.dish_detailed_weight), weight);
				mWeight.setText(weight);
				mWeight.setVisibility(View.VISIBLE);
			} else {
				mWeight.setVisibility(View.GONE);
			}
			String price = c.getString(c.getColumnIndex("price"));
			// Price is read as a string and inserted into the resource template as is.
			price = String.format(getString(R.string.dish_detailed_price), price);
			String imgPath = c.getString(c.getColumnIndex("img"));
			
			// Name and description are rendered as HTML markup, not plain text.
			mName.setText(Html.fromHtml(name));
			mDescription.setText(Html.fromHtml(description));
			mPrice.setText(price);
			ImageLoader.getInstance().displayImage(imgPath, mImage);
			
			//analytics
			EasyTracker.getTracker().sendView("Просмотр товара - " + name);
		}
		
		// Closed whether or not a row was found.
		c.close();
	}
	
	@Override
	public void onClick(View v) {
		// Each tap adds one more of this dish; repeated taps raise its count.
		Cart.addToCart(dishId);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Uses the catId set in onActivityCreated, which is 0 if the dish was not found.
		String title = mDatasource.getCategoryName(catId);
		
		Intent intent = new Intent(getActivity().getApplicationContext(), AdditionalDataService.class);
    	getActivity().startService(intent);
    	
    	mAddToCart.updateState();
    	
    	((TabActivity) getActivity()).setActionBarTitle(title);
	}
}
