/*
 * Shows the dishes in the shared Cart as a list. Each row comes from a SushiDatasource cursor
 * queried with the cart's dish ids. When the adapter reports a count change, the fragment updates
 * Cart and then either re-queries (a dish dropped out) or just redraws. Each time, the action-bar
 * title is rebuilt with a freshly summed total. The fragment listens to Cart only between onResume
 * and onPause, and hides the order button whenever the cart is empty.
 */
package ru.dorritix.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import ru.dorritix.R;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.adapter.CartAdapter;
import ru.dorritix.cart.Cart;
import ru.dorritix.database.SushiDatasource;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.widget.RoundButton;

public class CartFragment extends SushiBaseListFragment implements CartAdapter.OnCartItemCountChange, View.OnClickListener, Cart.OnCartCountChangeListener {
	private SushiDatasource mDatasource;
	private CartAdapter mCartAdapter;
	private RoundButton mMakeOrder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDatasource = new SushiDatasource(getActivity());
		// The adapter starts with no cursor; onStart supplies the first one.
		mCartAdapter = new CartAdapter(getActivity(), null, false);
		mCartAdapter.setOnCartItemCountChangeListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(mCartAdapter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Cart's map keys are dish ids; re-querying on every start picks up dishes added on other
		// screens while this one was stopped.
		List<Integer> dishesIds = new ArrayList<Integer>(Cart.getAllItems().keySet());
		Cursor c = mDatasource.getDishes(dishesIds);
		mCartAdapter.changeCursor(c);
		
		//analytics
		EasyTracker.getTracker().sendView("Просмотр корзины");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cart, container, false);
		mMakeOrder = (RoundButton) view.findViewById(R.id.cart_make_order);
		mMakeOrder.setOnClickListener(this);
		mMakeOrder.updateState();
		return view;
	}
	
	@Override
	public void onCountUp(int dishId) {
		Cart.addToCart(dishId);
		// Only a count changed, so the existing cursor rows stay valid and a redraw is enough.
		mCartAdapter.notifyDataSetChanged();
		((TabActivity) getActivity()).setActionBarTitle(getTitle());
	}

	@Override
	public void onCountDown(int dishId) {
		int newCount = Cart.removeFromCart(dishId);
		// A count of zero means the dish left the cart, so its row must disappear, which needs a
		// new cursor; any other count keeps the same rows.
		if(newCount == 0) {
        	List<Integer> dishesIds = new ArrayList<Integer>(Cart.getAllItems().keySet());
        	mCartAdapter.changeCursor(mDatasource.getDishes(dishesIds));
		} else {
			mCartAdapter.notifyDataSetChanged();
		}
		
		// The order button stays visible only while at least one dish remains.
		boolean visible = Cart.getAllItems().size() != 0;
		mMakeOrder.setVisibility(visible ? View.VISIBLE : View.GONE);
		((TabActivity) getActivity()).setActionBarTitle(getTitle());
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((TabActivity) getActivity()).onMenuDishSelected((int) id);
	}

	@Override
	public void onClick(View v) {
		((TabActivity) getActivity()).onMakeOrderPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so Cart callbacks reach this fragment only while
		// it is in front.
		Cart.registerListener(this);
		
		boolean visible = Cart.getAllItems().size() != 0;
		mMakeOrder.setVisibility(visible ? View.VISIBLE : View.GONE);
	
		Intent intent = new Intent(getActivity().getApplicationContext(), AdditionalDataService.class);
    	getActivity().startService(intent);
    	
    	mMakeOrder.updateState();
    	((TabActivity) getActivity()).setActionBarTitle(getTitle());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Cart.unregisterListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// changeCursor closes the adapter's cursor.
		mCartAdapter.changeCursor(null);
	}
	
	/**
	 * The null check lets callers invoke this before onCreate has built the adapter.
	 */
	public void refreshCart() {
		if(mCartAdapter != null)
			mCartAdapter.notifyDataSetChanged();
	}
	
	private String getTitle() {
		String title = getString(R.string.ab_title_cart);
		return title + getTotalPrice() + " " + getString(R.string.currency);
	}

	/**
	 * Runs its own query and closes it, summing count times price per dish; e.g. prices 250 and
	 * 300 with counts 2 and 1 give 2*250+1*300 = 800. Each title rebuild hits the database again.
	 */
	private int getTotalPrice() {
		int totalPrice = 0;
		List<Integer> dishesIds = new ArrayList<Integer>(Cart.getAllItems().keySet());
		Cursor c = mDatasource.getDishes(dishesIds);
		while(c.moveToNext()) {
			int count = Cart.getDishCount(c.getInt(c.getColumnIndex("_id")));
			int price = c.getInt(c.getColumnIndex("price"));
            totalPrice += count*price;
		}
		c.close();
		return totalPrice;
	}
	
	@Override
	public void onCartCount(int count) {
		// Only the emptied-cart case is handled: title, hidden button and a re-query that leaves
		// the list empty.
		if(count == 0) {
			((TabActivity) getActivity()).setActionBarTitle(getTitle());
			
			List<Integer> dishesIds = new ArrayList<Integer>(Cart.getAllItems().keySet());
			Cursor c = mDatasource.getDishes(dishesIds);
			mMakeOrder.setVisibility(View.GONE);
			mCartAdapter.changeCursor(c);
		}
	}
}
