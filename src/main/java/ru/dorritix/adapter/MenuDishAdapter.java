/*
 * Binds menu rows from a dishes cursor, showing each dish's image, name and price with the
 * currency, and gives each row a RoundButton whose click adds one unit of that dish to Cart. Only
 * the most recently bound button is kept in mButton, and updateActiveButtons uses it as a sign
 * that at least one row has been bound.
 */
package ru.dorritix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.dorritix.R;
import ru.dorritix.cart.Cart;
import ru.dorritix.database.TableDishes;
import ru.dorritix.widget.RoundButton;

public class MenuDishAdapter extends CursorAdapter {

	/**
	 * Overwritten on every bind, so it refers to the last row bound and not to any particular
	 * dish.
	 */
	private RoundButton mButton;

	public MenuDishAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView dishImage = (ImageView) view.findViewById(R.id.menu_dish_image);
		TextView dishName = (TextView) view.findViewById(R.id.menu_dish_name);
		TextView dishPrice = (TextView) view.findViewById(R.id.menu_dish_price);

		final Integer dishId = cursor.getInt(cursor.getColumnIndex(TableDishes._ID));
		
		mButton = (RoundButton) view.findViewById(R.id.menu_dish_add_to_cart);
		// Called on every bind because row views are recycled between cursor rows.
		mButton.updateState();
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dish is added straight to Cart, which then reports the new total to its
				// registered count listeners.
				Cart.addToCart(dishId);
			}
		});
		
		String imgPath = cursor.getString(cursor.getColumnIndex(TableDishes.IMG));
		String name = cursor.getString(cursor.getColumnIndex(TableDishes.NAME));
		// The price is read as text and only has the currency appended, e.g. "250" becomes "250 "
		// followed by the currency string.
		String price = cursor.getString(cursor.getColumnIndex(TableDishes.PRICE));
		
		price = price + " " + context.getString(R.string.currency);
		
		ImageLoader.getInstance().displayImage(imgPath, dishImage);
		dishName.setText(Html.fromHtml(name));
		dishPrice.setText(price);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.list_item_menu_dish, parent, false);
	}
	
	
	/**
	 * Rebinds the visible rows, so that every row's button updates its state. Does nothing before
	 * the first bind.
	 */
	public void updateActiveButtons() {
		if (mButton != null) {
			notifyDataSetChanged();
		}
	}
	
}
