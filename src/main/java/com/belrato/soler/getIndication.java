/*
 * Shows an item's site on a map. onCreate reads the item from the "activeItem" extra, requests the
 * map asynchronously and fetches the item's service details. onMapReady, the details response and
 * a granted permission each call showSiteOnMap, which reads the site location from item, then
 * centres the map on it and adds a marker once the map is available. Backend errors become an
 * alert whose text is looked up as a string resource named by the error key.
 */
package com.belrato.soler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the active item's site on a map. Drawing needs both the map from onMapReady and a loaded item,
 * so showSiteOnMap runs from both paths and the later one draws.
 */
public class getIndication extends android.support.v7.app.AppCompatActivity implements com.google.android.gms.maps.OnMapReadyCallback 
{
	private JSONObject item;
	/**
	 * Null until onMapReady assigns it.
	 */
	private com.google.android.gms.maps.GoogleMap _map;

	/* *****************************************************************************************
	 * AUXILIARY
	 ***************************************************************************************** */

	private final WeakReference<getIndication> activityRef = new WeakReference<>(this);

	private void showErrorDialog(String detail)
	{
		if (detail == null) detail = "";

		String message;
		// For ACCOUNT_NOT_VERIFIED, the message is formatted with AuthHelper.getRefreshToken for
		// the current login type, and a neutral button runs autoLogin.
		if (detail.contentEquals("ACCOUNT_NOT_VERIFIED"))
		{
			String username = AuthHelper.getRefreshToken(getBaseContext(), AuthHelper.getLoginType(getBaseContext()));
			message = String.format(getString(R.string.ACCOUNT_X_NOT_VERIFIED), username);
		}
		else
		{
			// getIdentifier returns 0 when no resource has that name, so an unknown key or an
			// error message from onNetworkError is shown as it is.
			int resId = getResources().getIdentifier(detail, "string", getApplicationInfo().packageName);
			if (resId != 0)
				message = getResources().getString(resId);
			else
				message = detail;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.OK, null);
		if (detail.contentEquals("ACCOUNT_NOT_VERIFIED"))
			builder.setNeutralButton(R.string.RESEND_VERIFICATION_MAIL,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							RequestManager.getInstance(getApplicationContext()).autoLogin();
						}
					});

		// detail is reassigned above, so the listener needs this final copy to capture it.
		final String errorKey = detail;
		builder.setNegativeButton(R.string.HELP,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						Activity activity = activityRef.get();
						if (activity != null) NotificationHelper.sendErrorEmail(errorKey, activity);
					}
				});
		AlertDialog alert = builder.create();
		// The alert is not shown while the activity is finishing, so a late callback does not open
		// it over a closing screen.
		if (!isFinishing()) alert.show();
	}

	/**
	 * item stays null when there is no intent or no extras. A string that does not parse as JSON
	 * gives an empty object instead.
	 */
	private void readActiveItem()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null) try
			{
				item = new JSONObject(bundle.getString("activeItem"));
			}
			catch (JSONException e)
			{
				item = new JSONObject();
			}
		}
	}

	/* *****************************************************************************************
	 * MAP
	 ***************************************************************************************** */

	private void showSiteOnMap()
	{
		JSONObject location = null;
		try
		{ location = item.getJSONObject("site").getJSONObject("location"); }
		catch (JSONException e)
		{e.printStackTrace();}

		if (location != null)
		{
			// These defaults survive a failed read. A missing name is left empty; if a coordinate
			// is missing, the coordinates not yet read stay 0.0.
			double lng = 0.0, lat = 0.0;
			String sName = "", lName = "";
			try
			{
				sName = item.getJSONObject("site").optString("name");
				lName = location.optString("name");
				// For example, if only longitude 2.5 is present, the marker goes to latitude 0.0,
				// longitude 2.5.
				lng = location.getDouble("longitude");
				lat = location.getDouble("latitude");
			}
			catch (JSONException e)
			{e.printStackTrace();}

			LatLng site = new LatLng(lat, lng);
			// If the map has not arrived yet, only the toast is shown. The later call from onMapReady
			// draws the site.
			if (_map != null)
			{
				// Without location permission this throws SecurityException; the site is still
				// drawn, and onRequestPermissionsResult calls this method again after a grant.
				try
				{ _map.setMyLocationEnabled(true); }
				catch (SecurityException e)
				{/*nothing*/}
				_map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(site, 13.0F));
				_map.addMarker(
						new com.google.android.gms.maps.model.MarkerOptions()
								.title(sName)
								.snippet(lName)
								.position(site)
				);
			}
			else
				Toast.makeText(this, "GOOGLE_PLAY_SERVICES_ERROR", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap map)
	{
		_map = map;
		showSiteOnMap();
	}

	public void loadService()
	{
		String serviceId = null;
		try
		{serviceId = item.getJSONObject("service").getString("id");}
		catch (JSONException e)
		{e.printStackTrace();}

		// A missing service id is logged, and null is sent as the id. A successful response
		// replaces item, so the map then shows the site from the response rather than the one from
		// the intent.
		RequestManager.getInstance(getApplicationContext()).fetchDetails(serviceId, 2,
				new RequestManager.ApiCallback() {

					@Override
					public void onError(String detail)
					{
						showErrorDialog(detail);
					}

					// Parameterized errors, auth failures and array results are ignored for this
					// request.
					@Override
					public void onErrorWithParams(String detail, Map<String, Object> params)
					{

					}

					@Override
					public void onNetworkError(String error)
					{
						showErrorDialog(error);
					}

					@Override
					public void onAuthFailed()
					{

					}

					@Override
					public void onArrayLoaded(JSONArray services)
					{

					}

					@Override
					public void onSuccess(JSONObject response)
					{
						item = response;
						showSiteOnMap();
					}
				});
	}

	/* *****************************************************************************************
	 * LIFECYCLE
	 ***************************************************************************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_indication);

		// This must run before loadService, which reads item.
		readActiveItem();

		// Add the map
		((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(this);

		// Load service
		loadService();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The map is redrawn only for request code 2 when the first result is granted. An empty
		// permissions array, which the platform sends for an interrupted request, is ignored.
		if (permissions.length > 0)
			if (requestCode == 2)
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					showSiteOnMap();
	}
}
