package com.belrato.soler;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListViewSectionHeader extends LinearLayout {


    public ListViewSectionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * The first child must be a TextView. Any other type throws ClassCastException, and no child
     * throws NullPointerException.
     */
    public void setHeaderTitle(String title) {
        TextView tv = (TextView)getChildAt(0);
        tv.setText(title);
    }

}
