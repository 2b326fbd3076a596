/*
 * Binds cart rows from a dishes cursor, combining each row's name, unit price and image with the
 * quantity held in Cart to show a count and a line total. The plus and minus buttons don't change
 * Cart themselves; they pass the row's dish id to the listener set through
 * setOnCartItemCountChangeListener, and with no listener set they do nothing. Lowering a dish from
 * a count of one first asks for confirmation in a dialog.
 */
package ru.dorritix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.dorritix.R;
import ru.dorritix.cart.Cart;
import ru.dorritix.database.TableDishes;

public class CartAdapter extends CursorAdapter{

	public interface OnCartItemCountChange {
		public void onCountUp(int dishId);

		public void onCountDown(int dishId);
	}

	private OnCartItemCountChange countChangeListener;

	public CartAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		ImageView image = (ImageView) view.findViewById(R.id.cart_dish_image);
		TextView name = (TextView) view.findViewById(R.id.cart_dish_name);
		TextView count = (TextView) view.findViewById(R.id.cart_dish_count);
		TextView price = (TextView) view.findViewById(R.id.cart_dish_price);

		// Final so the click listeners created below can capture it; it is also the key for the
		// Cart lookup.
		final Integer dishId = cursor.getInt(cursor.getColumnIndex(TableDishes._ID));

		String dishName = cursor.getString(cursor.getColumnIndex(TableDishes.NAME));
		// The quantity comes from Cart, not from the cursor, so a dish that is not in the cart
		// shows a count of 0 and a total of 0.
		int dishCount = Cart.getDishCount(dishId);
		// The line total is the unit price times the quantity, e.g. a price of 250 with a count of
		// 3 shows 750.
		int dishPrice = cursor.getInt(cursor.getColumnIndex(TableDishes.PRICE)) * dishCount;
		String imgPath = cursor.getString(cursor.getColumnIndex(TableDishes.IMG));

		ImageLoader.getInstance().displayImage(imgPath, image);
		name.setText(Html.fromHtml(dishName));
		count.setText(dishCount + " " + context.getString(R.string.count));
		price.setText(dishPrice + " " + context.getString(R.string.currency));

		// Returning true consumes the touches that reach the container itself, so they are not
		// passed on to the list row beneath it.
		view.findViewById(R.id.cart_control_container).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		view.findViewById(R.id.cart_dish_increase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (countChangeListener != null) {
					countChangeListener.onCountUp(dishId);
				}
			}
		});
		view.findViewById(R.id.cart_dish_decrease).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (countChangeListener != null) {
					// The count is read from Cart at click time rather than taken from the value
					// bound above. The last unit is removed only after a yes in the dialog, and
					// "no" just dismisses it with no callback.
					if (Cart.getDishCount(dishId) == 1) {
						new AlertDialog.Builder(context).setMessage(R.string.remove_last_element_msg)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										countChangeListener.onCountDown(dishId);
									}
								}).setNegativeButton(android.R.string.no, null).show();
					} else {
						countChangeListener.onCountDown(dishId);
					}
				}
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.list_item_cart, parent, false);
	}

	/**
	 * Only one listener is kept; a later call replaces it, and passing null leaves both buttons
	 * doing nothing.
	 */
	public void setOnCartItemCountChangeListener(OnCartItemCountChange listener) {
		this.countChangeListener = listener;
	}

}
