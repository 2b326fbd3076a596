/*
 * Supplies the rows of a category list from a database cursor. newView inflates an empty row
 * layout, and bindView fills it from the cursor's current row, so a recycled row is filled again
 * rather than inflated anew. The image goes through the shared ImageLoader, which SushiApplication
 * initialises at process start, and the name is rendered as HTML.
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
import ru.dorritix.database.TableCategories;

/**
 * Binds menu category rows: the category's image and name.
 */
public class MenuCategoryAdapter extends CursorAdapter {

	public MenuCategoryAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView categoryImage = (ImageView) view.findViewById(R.id.menu_category_image);
		TextView categoryName = (TextView) view.findViewById(R.id.menu_category_name);

		String imgPath = cursor.getString(cursor.getColumnIndex(TableCategories.IMG));
		String name = cursor.getString(cursor.getColumnIndex(TableCategories.NAME));

		ImageLoader.getInstance().displayImage(imgPath, categoryImage);
		// Html.fromHtml turns markup in the stored name, such as entities or <br />, into styled
		// text instead of showing the tags literally.
		categoryName.setText(Html.fromHtml(name));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.list_item_menu_category, parent, false);
	}
}
