/*
 * Lists the backend items of one selection level and reports the one the user picks. onCreate
 * reads the data class and parent id from the arguments and creates an empty item list.
 * onCreateView builds the list view, binds an adapter to that list and requests the items. When
 * the array arrives, the callback refills the list and notifies the adapter. A click on a
 * selectable item sends its id, with this fragment's data class, to the listener.
 */
package com.belrato.soler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemSelectionListFragment extends SelectionFragment
{
	ArrayList<JSONObject> items; // items displayed on this fragment
	public ListView listView;    // list view to preview this fragment's items
	public ItemAdapter adapter;  // adapter for this fragment's list view

	/**
	 * Comes from the "dataClass" argument; it is 0 when there are no arguments or the key is
	 * absent, because getInt defaults to 0.
	 */
	private int dataClass; // this fragment's entity class
	/**
	 * null when there are no arguments or the key is absent.
	 */
	private String parentId; // the id of the item that lists those of this fragment

	private void loadItems(String parentId)
	{
		// Set empty adapter
		if (dataClass == 0)
			adapter = new SimpleChoiceAdapter(getActivity(), items, dataClass);
		else
			adapter = new SimpleChoiceAdapter(getActivity(), items, dataClass);
		// The adapter receives the items list that onArrayLoaded later clears, refills and signals
		// through notifyDataSetChanged.
		listView.setAdapter(adapter);

		// Request data from the backend
		int entityId; // backend type of the requested data
		// Data classes 1 and 2 request the entity with the same number, and every other value
		// requests entity 0.
		switch (dataClass)
		{
			case 1:
				entityId = 1;
				break;
			case 2:
				entityId = 2;
				break;
			default:
				entityId = 0;
				break;
		}

		RequestManager.getInstance(getActivity().getApplicationContext()).fetchSites(entityId, parentId,
				new RequestManager.ApiCallback() {
					// Every outcome hides the progress view. The hiding is skipped when getView()
					// returns null.
					@Override
					public void onAuthFailed()
					{
						View rootView = getView();
						if (rootView != null)
							rootView.findViewById(R.id.item_selection_list_progress).setVisibility(
									View.GONE);
					}

					@Override
					public void onError(String detail)
					{
						View rootView = getView();
						if (rootView != null)
							rootView.findViewById(R.id.item_selection_list_progress).setVisibility(
									View.GONE);
					}

					@Override
					public void onErrorWithParams(String detail, Map<String, Object> params)
					{
						// A parameterized error is handled as a plain error, and its params are
						// dropped.
						onError(detail);
					}

					@Override
					public void onNetworkError(String error)
					{
						View rootView = getView();
						if (rootView != null)
							rootView.findViewById(R.id.item_selection_list_progress).setVisibility(
									View.GONE);
					}

					@Override
					public void onSuccess(JSONObject response)
					{
						View rootView = getView();
						if (rootView != null)
							rootView.findViewById(R.id.item_selection_list_progress).setVisibility(
									View.GONE);
					}

					@Override
					public void onArrayLoaded(JSONArray jsonArray)
					{
						View rootView = getView();
						if (rootView != null)
							rootView.findViewById(R.id.item_selection_list_progress).setVisibility(
									View.GONE);

						// Each response replaces the earlier items. An element that is not a JSON
						// object is logged and skipped, so the list can end up shorter than the
						// array.
						items.clear();
						for (int i = 0; i < jsonArray.length(); i++)
							try
							{items.add(jsonArray.getJSONObject(i));}
							catch (JSONException e)
							{ e.printStackTrace();}
						adapter.notifyDataSetChanged();
					}
				}
		);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Create the view
		View newView = inflater.inflate(R.layout.layout_item_selection_list_fragment, container, false);
		listView = (ListView) newView.findViewById(R.id.item_selection_fragment_listView);

		// (Re)load items
		loadItems(parentId);

		// Go into the next selection level when an item is clicked
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				ItemAdapter adapter = (ItemAdapter) parent.getAdapter();
				JSONObject item = adapter.getItem(position);

				// status stays "" when the item has no status field, so such an item can pass only
				// through the layout check below.
				String status = "";
				try
				{ assert item != null; status = item.getString("status");}
				catch (JSONException e)
				{ e.printStackTrace();}

				// An item is selectable when its status is exactly "AVAILABLE" or the adapter's
				// itemLayout is nonzero. For example, an item with status "CLOSED" in an adapter
				// with layout 0 ignores the click.
				if (status.contentEquals("AVAILABLE") || adapter.itemLayout != 0)
				{
					// If the item has no id, null is passed on to the listener.
					String itemId = null;
					try
					{ itemId = item.getString("id"); }
					catch (JSONException e)
					{ e.printStackTrace(); }
					if (listener != null)
						listener.onItemSelected(getDataClass(), itemId);
				}
			}
		});
		// Tells the listener which level is shown each time this view is created.
		if (listener != null)
			listener.onSelected(dataClass);

		return newView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);
		// The list is created before onCreateView because loadItems hands it to the adapter there.
		items = new ArrayList<>();

		Bundle arguments = getArguments();
		if (arguments != null)
		{
			dataClass = arguments.getInt("dataClass");
			parentId = arguments.getString("parentId");
		}
		else
		{
			dataClass = 0;
			parentId = null;
		}
	}

	@Override
	public int getDataClass() { return dataClass; }

	@Override
	public void reload() { /*nothing. items auto re-populate on the backend's response*/ }
}
