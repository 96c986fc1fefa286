/*
 * Base for the selection screens. Subclasses report a data class and implement reload. A listener
 * set from outside receives the level shown and the chosen item ids, and a database provider
 * supplies the site database. ResultClickHandler turns a click on a site result into a recent-site
 * record followed by a class 1 selection.
 */
package com.belrato.soler;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

public abstract class SelectionFragment extends android.support.v4.app.Fragment
{
	public SelectionListener listener;
	public DatabaseProvider dbProvider;

	public abstract int getDataClass();
	public abstract void reload();

	interface SelectionListener
	{
		void onSelected(int mode);
		void onItemSelected(int mode, String id);
	}

	interface DatabaseProvider
	{
		SiteDatabase getDatabase();
	}

	protected class ResultClickHandler implements View.OnClickListener, AdapterView.OnItemClickListener
	{
		@TargetApi(Build.VERSION_CODES.KITKAT)
		private void selectSite(View item)
		{
			// The clicked view has to be a SiteSearchResultView, or this cast throws.
			String itemId = ((SiteSearchResultView) item).getSiteId();

			FilappDatabaseHelper.addRecentIssueSite(getActivity().getBaseContext(), itemId);
			if (listener != null)
				listener.onItemSelected(1, itemId);
		}

		@Override
		public void onClick(View item)
		{
			selectSite(item);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View item, int position, long id)
		{
			selectSite(item);
		}
	}
}
