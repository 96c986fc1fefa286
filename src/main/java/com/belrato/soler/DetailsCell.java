/*
 * Builds a labeled cell by inflating a layout into this LinearLayout, putting the name and value
 * into its two text views, and giving the name a light condensed font and the value a regular one,
 * both loaded from the app's assets.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class DetailsCell extends LinearLayout
{
	final TextView nameView;  // title of this cell
	final TextView valueView; // value of this cell

	public DetailsCell(Context context, String name, String value)
	{
		super(context);

		// Inflate and fill the cell
		LinearLayout rootView = (LinearLayout) inflate(context, R.layout.item_selection_details_cell,
				this);
		// The layout is inflated with this view as its root, so inflate returns this cell, and
		// both text views are found among its new children.
		nameView = (TextView) rootView.findViewById(R.id.item_selection_details_name);
		valueView = (TextView) rootView.findViewById(R.id.item_selection_details_value);
		nameView.setText(name);
		valueView.setText(value);

		// Customize font
		Typeface regularTypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/roboto/RobotoCondensed-Regular.ttf");
		nameView.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"fonts/roboto/RobotoCondensed-Light.ttf"));
		valueView.setTypeface(regularTypeface);
	}
}
