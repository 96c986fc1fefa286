/*
 * Loads downloaded providers and sites into two SQLite tables so that sites can be searched by
 * text and ordered by distance. The constructor only stores the JSON arrays; onCreate builds the
 * tables, copies the arrays in and keeps the handle that updateDistance writes through.
 * queryNearest and queryByText return cursors that the caller closes, or null on an SQLite error.
 * findSite reads a single row into a Site. Site converts between a JSON object, a table row and
 * ContentValues.
 */
package com.belrato.soler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;

import java.text.Normalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passing a null name makes SQLiteOpenHelper use an in-memory database. It is filled from the
 * arrays given here when onCreate runs: on the first opening, and again when it is reopened after
 * close().
 */
public class SiteDatabase extends SQLiteOpenHelper
{
	/**
	 * Set only at the end of onCreate. updateDistance needs a readable or writable database
	 * opened first; the queries open it themselves.
	 */
	private SQLiteDatabase db;

	private final JSONArray providers;
	private final JSONArray sites;

	SiteDatabase(Context applicationContext, JSONArray providers, JSONArray sites)
	{
		super(applicationContext, null, null, 1);
		this.providers = providers;
		this.sites = sites;
	}

	/**
	 * A row with a null distance is left out because null > 0.0 is not true in SQL. maxcount caps
	 * the result: 5 gives the five closest sites, with ties ordered by name.
	 */
	Cursor queryNearest(int maxcount)
	{
		Cursor cursor = null;
		try
		{ cursor = getReadableDatabase().rawQuery("SELECT * FROM sites WHERE distance > 0.0 ORDER BY distance,name ASC " + "LIMIT " + String.valueOf(maxcount), null); }
		catch (SQLiteException e)
		{ e.printStackTrace(); }
		return cursor;
	}

	Cursor queryByText(String text)
	{
		Cursor cursor = null;
		try
		{
			if (text != null)
			{
				// Quotes are stripped, not escaped: "O'Higgins" becomes '%OHiggins%'. The text is
				// stripped of accents as the ascii_ columns are, and matched against them.
				String q = "'%" + Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").replace("'", "") + "%'";
				// In SQLite's ascending order, rows with a null distance sort before all others.
				cursor = getReadableDatabase().rawQuery("SELECT * FROM sites WHERE "
						+ " ascii_provider_name like " + q
						+ " or ascii_name like " + q
						+ " or ascii_city like " + q
						+ " ORDER BY distance,name ASC ", null); }
			else
			{ cursor = getReadableDatabase().rawQuery("SELECT * FROM sites", null); }
		}
		catch (SQLiteException e)
		{ e.printStackTrace(); }
		return cursor;
	}

	/**
	 * Sets the distance on every row whose site_id matches; no matching row leaves the table
	 * unchanged without an error, and a null siteID throws.
	 */
	void updateDistance(String siteID, double ndistance)
	{
		ContentValues cv = new ContentValues(1);
		cv.put("distance", ndistance);
		String q = "'" + siteID.replace("'", "") + "'";
		db.update("sites", cv, "site_id = " + q, null);
	}

	Site findSite(String siteID)
	{
		Site site = null;
		// A null id returns null. An id with no match returns a Site whose fields are all null and
		// whose distance is 0.
		if (siteID != null)
		{
			String q = "'" + siteID.replace("'", "") + "'";
			Cursor c = getReadableDatabase().rawQuery("SELECT * FROM sites WHERE site_id = " + q, null);
			site = new Site(c);
			// Site has already read the first row by this point, so the cursor can be closed.
			c.close();
		}
		return site;
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// An integer primary key named _id aliases the rowid, so inserts number rows themselves,
		// and SELECT * supplies the _id column that CursorAdapter requires.
		database.execSQL(" CREATE TABLE providers ( " + "_id integer PRIMARY KEY NOT NULL , "
				+ "provider_id varchar , " + "name varchar , " + "status varchar , " + "logo_url varchar , "
				+ "issue_quota integer);");
		database.execSQL(" CREATE TABLE sites (" + "_id integer PRIMARY KEY NOT NULL , " + "site_id varchar , "
				+ "provider_logo_url varchar , " + "provider_name varchar , " + "name varchar , "
				+ "coordinate_lat double , " + "coordinate_long double , " + "distance float , " + "city varchar , "
				+ "ascii_provider_name varchar , " + "ascii_name varchar , " + "ascii_city varchar);");

		// A null array leaves the table empty, and an element that is not a JSON object is logged
		// and skipped.
		if (sites != null)
			for (int j = 0; j < sites.length(); j++)
			{
				JSONObject jsonSite;
				try
				{ jsonSite = sites.getJSONObject(j); }
				catch (JSONException e)
				{
					e.printStackTrace();
					continue;
				}

				Site site = new Site(jsonSite);
				database.insert("sites", null, site.toContentValues());
			}

		if (providers != null)
			for (int i = 0; i < providers.length(); i++)
			{
				ContentValues pr = new ContentValues();
				JSONObject prov;
				try
				{prov = providers.getJSONObject(i);}
				catch (JSONException e)
				{e.printStackTrace();continue;}

				// Each field is read on its own, so a missing key leaves only that column null and
				// the provider is still inserted.
				try
				{ pr.put("provider_id", prov.getString("id"));}
				catch (JSONException e)
				{e.printStackTrace();}

				try
				{pr.put("name", prov.getString("name"));}
				catch (JSONException e)
				{e.printStackTrace();}

				try
				{pr.put("status", prov.getString("status"));}
				catch (JSONException e)
				{e.printStackTrace();}

				try
				{pr.put("logo_url", prov.getString("logo_url"));}
				catch (JSONException e)
				{e.printStackTrace();}

				try
				{pr.put("issue_quota", prov.getInt("issue_quota"));}
				catch (JSONException e)
				{e.printStackTrace();}

				database.insert("providers", null, pr);
			}
		// db is assigned only after every insert, so if anything above throws, db stays unset.
		db = database;
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { /*nothing*/ }

	/**
	 * One site, read from a table row or from a JSON object. distance is the only field that can
	 * change after construction.
	 */
	public static class Site
	{
		public final String siteId;
		final String logoUrl;
		public final String providerName;
		public final String name;
		final LatLng location;
		final String city;
		public float distance;

		Site(Cursor c)
		{
			// moveToNext reads the row after the cursor's current position; on a fresh cursor that
			// is the first row, and any later rows are ignored.
			if (c.moveToNext())
			{
				siteId = c.getString(c.getColumnIndex("site_id"));
				logoUrl = c.getString(c.getColumnIndex("provider_logo_url"));
				providerName = c.getString(c.getColumnIndex("provider_name"));
				name = c.getString(c.getColumnIndex("name"));
				double lng = c.getDouble(c.getColumnIndex("coordinate_long"));
				double lat = c.getDouble(c.getColumnIndex("coordinate_lat"));
				location = new LatLng(lat, lng);
				city = c.getString(c.getColumnIndex("city"));
				distance = c.getFloat(c.getColumnIndex("distance"));
			}
			else
			{
				siteId = null;
				logoUrl = null;
				providerName = null;
				name = null;
				location = null;
				city = null;
				distance = 0;
			}
		}

		/**
		 * Missing fields stay null, and only a missing id is logged. location needs both latitude
		 * and longitude, otherwise it is null. distance keeps its default of 0.
		 */
		Site(JSONObject jSite)
		{
			String id = null;
			try
			{id = jSite.getString("id");}
			catch (JSONException e)
			{ e.printStackTrace();}
			siteId = id;

			String n = null;
			try
			{ n = jSite.getString("name"); }
			catch (JSONException ignored)
			{
				/*ignored*/}
			name = n;

			String s = null;
			try
			{ s = jSite.getJSONObject("provider").getString("name"); }
			catch (JSONException ignored)
			{
				/*ignored*/}
			providerName = s;

			String l = null;
			try
			{ l = jSite.getJSONObject("provider").getString("logo_url"); }
			catch (JSONException ignored)
			{/*ignored*/}
			logoUrl = l;

			String c = null;
			try
			{ c = jSite.getJSONObject("area").getString("name"); }
			catch (JSONException ignored)
			{ /* ignored */}
			city = c;

			LatLng loc = null;
			try
			{
				double lat = jSite.getJSONObject("location").getDouble("latitude");
				double lng = jSite.getJSONObject("location").getDouble("longitude");
				loc = new LatLng(lat, lng);
			}
			catch (JSONException e)
			{ /* ignored */ }
			location = loc;
		}

		/**
		 * Null fields are left out so their columns stay null. A distance of 0 is left out too,
		 * which keeps the row out of queryNearest.
		 */
		ContentValues toContentValues()
		{
			ContentValues cv = new ContentValues();

			if (siteId != null)
				cv.put("site_id", siteId);
			if (name != null)
				cv.put("name", name);
			if (logoUrl != null)
				cv.put("provider_logo_url", logoUrl);
			if (providerName != null)
				cv.put("provider_name", providerName);
			if (location != null)
			{
				cv.put("coordinate_lat", location.latitude);
				cv.put("coordinate_long", location.longitude);
			}
			if (city != null)
				cv.put("city", city);
			if (distance != 0)
				cv.put("distance", distance);

			// The ascii_ values are NFD forms with non-ASCII characters removed, so "José" is
			// stored as "Jose", matching what queryByText does to the search text.
			if (name != null)
			{
				cv.put("ascii_name",
						Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
			}
			if (providerName != null)
			{
				cv.put("ascii_provider_name",
						Normalizer.normalize(providerName, Normalizer.Form.NFD).replaceAll(
								"[^\\p{ASCII}]", ""));
			}
			if (city != null)
			{
				cv.put("ascii_city",
						Normalizer.normalize(city, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
			}
			return cv;
		}
	}
}
