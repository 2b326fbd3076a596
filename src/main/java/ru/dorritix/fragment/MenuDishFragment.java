/*
 * Lists the dishes of one menu category from the local database and passes a tapped dish's row id
 * to the hosting TabActivity. onCreate opens the cursor for the category given in the arguments,
 * and onActivityCreated attaches the adapter. onResume refreshes the adapter's buttons, the title
 * and the analytics view, and onDestroy releases the cursor.
 */
package ru.dorritix.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import ru.dorritix.activity.TabActivity;
import ru.dorritix.adapter.MenuDishAdapter;
import ru.dorritix.database.SushiDatasource;
import ru.dorritix.service.AdditionalDataService;

public class MenuDishFragment extends SushiBaseListFragment {
	
	private MenuDishAdapter mDishAdapter;
	private SushiDatasource mDatasource;
	
	/**
	 * Stays 0 when the fragment has no arguments, and is read again in onResume to look up the
	 * category name for the title.
	 */
	private int categoryId = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDatasource = new SushiDatasource(getActivity());

    	Bundle arg = getArguments();
    	if (arg != null) {
    		categoryId = arg.getInt("menu_category_id");
    	}
    	Cursor c = mDatasource.getDishesForCategory(categoryId);
    	mDishAdapter = new MenuDishAdapter(getActivity(), c, false);
    }	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);        
       setListAdapter(mDishAdapter);
    }
    
    /**
     * The host must be a TabActivity, or the cast fails; the row id is narrowed to int before it
     * is handed on.
     */
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	((TabActivity)getActivity()).onMenuDishSelected((int)id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// changeCursor closes the adapter's cursor.
		mDishAdapter.changeCursor(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// start additional data service
		Intent intent = new Intent(getActivity().getApplicationContext(), AdditionalDataService.class);
		getActivity().startService(intent);
		
		mDishAdapter.updateActiveButtons();
		
		String title = mDatasource.getCategoryName(categoryId);
		((TabActivity) getActivity()).setActionBarTitle(title);
		
		EasyTracker.getTracker().sendView("Просмотр категории - " + title);
	}
}
