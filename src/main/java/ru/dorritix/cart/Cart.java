/*
 * Keeps the cart in process-wide static state: a synchronized, insertion-ordered map from dish id
 * to quantity, and a list of listeners that receive the total unit count after each change. The
 * add and remove methods ignore ids of zero or less. A dish whose quantity falls to zero is
 * removed instead of being stored as zero. Registering a listener sends it the current total at
 * once.
 */
package ru.dorritix.cart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cart {
	
	public interface OnCartCountChangeListener {
		public void onCartCount(int count);
	}

	/**
	 * Keys are dish ids and values are positive quantities; iteration follows the order in which
	 * dishes were first added.
	 */
	private static Map<Integer, Integer> stock;
	private static List<OnCartCountChangeListener> listeners;

	static {
		stock = Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>());
	}

	private Cart() {
	}

	/**
	 * Returns the live map itself, so callers see later changes and can change it without any
	 * listener being told.
	 */
	public static Map<Integer, Integer> getAllItems() {
		return stock;
	}

	public static Integer getDishCount(Integer dishId) {
		Integer count = 0;

		if (dishId > 0) {
			count = stock.get(dishId);
			if (count == null) {
				count = 0;
			}
		}

		return count;
	}

	/**
	 * Returns the new quantity, e.g. a second add of dish 5 stores and returns 2; an id of zero or
	 * less returns 0.
	 */
	public static int addToCart(Integer dishId) {
		int result = 0;

		if (dishId > 0) {
			Integer count = stock.get(dishId);
			count = count == null ? 0 : count;
			count += 1;

			stock.put(dishId, count);
			updateListener();
			result = count;
		}

		return result;
	}

	/**
	 * Returns the quantity left, so 0 means the entry was deleted or never existed; removing from
	 * a quantity of 1 deletes the key.
	 */
	public static int removeFromCart(Integer dishId) {
		int result = 0;

		if (dishId > 0) {
			Integer count = stock.get(dishId);
			if (count != null) {
				count -= 1;
				if (count == 0) {
					stock.remove(dishId);
				} else {
					stock.put(dishId, count);
				}
				updateListener();
				result = count;
			}
		}

		return result;
	}

	public static boolean removeAllFromCart(Integer dishId) {
		boolean result = false;
		if (dishId > 0) {
			Integer count = stock.get(dishId);
			if (count != null) {
				stock.remove(dishId);
				updateListener();
				result = true;
			}
		}
		return result;
	}

	public static void clearCart() {
		stock.clear();
		updateListener();
	}

	/**
	 * Sums the units across all dishes, e.g. {3: 2, 7: 1} gives 3.
	 */
	public static int getCartItemsCount() {
		int count = 0;
		for (int key : stock.keySet()) {
			count += stock.get(key);
		}
		return count;
	}

	private static void updateListener() {
		if (listeners != null) {
			for (OnCartCountChangeListener listener : listeners) {
				listener.onCartCount(getCartItemsCount());
			}
		}
	}

	public static void registerListener(OnCartCountChangeListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<>();
		}
		listeners.add(listener);
		updateListener();
	}

	/**
	 * The list is set back to null when the last listener leaves, and registerListener creates a
	 * new one.
	 */
	public static void unregisterListener(OnCartCountChangeListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
			if (listeners.size() == 0) {
				listeners = null;
			}
		}
	}
}
