/*
 * Filters the site database by text and lets the user pick a site. The view binds a cursor adapter
 * over all sites and then reapplies the stored query. Each text change swaps in a new cursor from
 * queryByText, and clicks go through ResultClickHandler. The adapter turns each row into a map
 * from column name to string for the result view.
 */
package com.belrato.soler;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SiteSearchFragment extends SelectionFragment implements SearchView.OnQueryTextListener
{
	/** The fragment's contents */
	private ListView listView;

	private String query; // text to filter the sites with

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Create the view
		View view = inflater.inflate(R.layout.activity_site_search_results, container, false);
		listView = (ListView) view.findViewById(R.id.list_view_site_search_results);

		// Attach click listener
		listView.setOnItemClickListener(new ResultClickHandler());

		// Add site list
		SiteDatabase db = dbProvider.getDatabase();
		if (db != null)
		{
			// Starts with every site, then reapplies the stored query. query is "" after
			// onCreate(Bundle).
			listView.setAdapter(new SiteSearchAdapter(getActivity(), db.queryByText(null), 0));
			onQueryTextChange(query);
		}

		// Reports data class 3, this fragment's level, to the listener.
		if (listener != null)
			listener.onSelected(getDataClass());
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		query = "";
	}

	@Override
	public boolean onQueryTextSubmit(String newQuery)
	{
		// Returning true marks the submit as handled, so the search view takes no default action;
		// the filtering happens only on text changes.
		return true;
	}

	@Override
	public int getDataClass() { return 3; }

	/* ********************************************************************************************
	 * Utility
	 ******************************************************************************************** */

	public boolean onQueryTextChange(String newQuery)
	{
		query = newQuery;
		// Before the view exists, the query is only stored, and onCreateView applies it later.
		if (listView != null)
		{
			android.support.v4.widget.CursorAdapter adapter = (android.support.v4.widget.CursorAdapter) listView.getAdapter();
			// An empty query becomes null, and queryByText answers null with every site.
			if (adapter != null && dbProvider != null)
				adapter.swapCursor(dbProvider.getDatabase().queryByText((newQuery.isEmpty()) ? null : newQuery));
		}
		return true;
	}

	@Override
	public void reload() { /*nothing*/ }

	/* ********************************************************************************************
	 * Utility
	 ******************************************************************************************** */

	/** The element adapter for the {@link #listView} list */
	private class SiteSearchAdapter extends android.support.v4.widget.CursorAdapter
	{
		SiteSearchAdapter(Context applicationContext, Cursor cursor, int flags)
		{
			super(applicationContext, cursor, flags);
		}

		@Override
		public View newView(Context applicationContext, Cursor cursor, ViewGroup parent)
		{
			// The inflater comes from the fragment's activity, not from the context passed in.
			LayoutInflater inflater = (LayoutInflater) SiteSearchFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			assert inflater != null;
			return inflater.inflate(R.layout.site_search_result, parent, false);
		}

		@Override
		public void bindView(View siteItemView, Context applicationContext, Cursor cursor)
		{
			// Each column is read as a string under its column name, so a distance column holding
			// 1.5 is stored as "1.5".
			android.support.v4.util.ArrayMap<String, String> siteItem = new android.support.v4.util.ArrayMap<>(cursor.getColumnCount());
			for (int i = 0; i < cursor.getColumnCount(); i++)
				siteItem.put(cursor.getColumnName(i), cursor.getString(i));

			((SiteSearchResultView) siteItemView).setSiteItem(siteItem);
		}
	}
}
