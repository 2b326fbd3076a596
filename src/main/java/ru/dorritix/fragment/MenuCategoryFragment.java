/*
 * Lists all menu categories from SushiDatasource. Tapping a row passes its id to
 * TabActivity.onMenuCategorySelected. The menu_empty_update button opens SynchronizationActivity.
 * notifyDataSetChanged swaps in a freshly queried category cursor, and onDestroy detaches the last
 * one.
 */
package ru.dorritix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import ru.dorritix.R;
import ru.dorritix.activity.SynchronizationActivity;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.adapter.MenuCategoryAdapter;
import ru.dorritix.database.SushiDatasource;
import ru.dorritix.service.AdditionalDataService;

public class MenuCategoryFragment extends SushiBaseListFragment {
	private MenuCategoryAdapter mMenuAdapter;
	private SushiDatasource datasource;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		datasource = new SushiDatasource(getActivity());
		// Categories are queried once here; later data reaches the list only through
		// notifyDataSetChanged.
		mMenuAdapter = new MenuCategoryAdapter(getActivity(), datasource.getAllCategories(), false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(mMenuAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout has a menu_empty_update button whose tap opens synchronization.
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		view.findViewById(R.id.menu_empty_update).setOnClickListener(
			new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), SynchronizationActivity.class);
					startActivity(i);
				}
			}
		);
		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The category id is the adapter's item id for the tapped row.
		final int categoryId = (int) mMenuAdapter.getItemId(position); 
		((TabActivity) getActivity()).onMenuCategorySelected(categoryId);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Started on every resume, alongside the title and analytics view.
		Intent intent = new Intent(getActivity().getApplicationContext(), AdditionalDataService.class);
    	getActivity().startService(intent);
    	
    	String title = getString(R.string.ab_title_menu);
    	((TabActivity) getActivity()).setActionBarTitle(title);
    	
    	//analytics
    	EasyTracker.getTracker().sendView("Просмотр меню");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// changeCursor closes the adapter's cursor.
		mMenuAdapter.changeCursor(null);
	}
	
	/**
	 * Needs onCreate to have run, since datasource and the adapter are set there; each call runs a
	 * new category query.
	 */
	public void notifyDataSetChanged() {
		mMenuAdapter.changeCursor(datasource.getAllCategories());
	}
}
