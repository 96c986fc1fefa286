/*
 * Shared base for adapters over JSON objects. It keeps an inflater, a row layout resource id, and
 * bold and regular condensed typefaces loaded once per adapter from the assets.
 */
package com.belrato.soler;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemAdapter extends ArrayAdapter<JSONObject>
{
	LayoutInflater inflater;
	final int itemLayout;
	protected final Typeface boldTypeface, regularTypeface;

	ItemAdapter(Context ctx, ArrayList list, int layout)
	{
		// With 0 as the resource, the base ArrayAdapter has no row layout of its own to inflate,
		// so rows have to come from a subclass.
		super(ctx, 0, list);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemLayout = layout;

		boldTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
		regularTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/roboto/RobotoCondensed-Regular.ttf");
	}
}
