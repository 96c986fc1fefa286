/*
 * Draws a page indicator by adding one dot image per page to the given layout: black for
 * activeIndex and white for the rest.
 */
package com.belrato.soler;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

class DotIndicator
{
	static void drawDots(Context context, LinearLayout indicator, int activeIndex, int totalPages)
	{
		for (int c = 0; c < totalPages; c++)
		{
			ImageView dot = new ImageView(context);
			dot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if (c == activeIndex)
				try
				{ dot.setImageResource(R.drawable.black_dot_2); }
				catch (Exception e)
				{ /* ignored */ }
			else
				dot.setImageResource(R.drawable.white_dot_2);

			// Dots are appended to whatever the layout already holds; nothing here removes dots
			// added earlier.
			indicator.addView(dot);
		}
		indicator.bringToFront();
		indicator.invalidate();
	}
}
