/*
 * List adapter that shows each JSON item as one bold text row holding its "name" field, using the
 * item list, inflater and bold typeface that ItemAdapter provides.
 */
package com.belrato.soler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleChoiceAdapter extends ItemAdapter {

    //===============================================================================================
    // Constructors

    SimpleChoiceAdapter(Context context, ArrayList objects, int layout) {
        super(context, objects, layout);
    }

    //===============================================================================================
    // Public Functions

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject mItem = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_selection_cell_simple, parent, false);
            TextView mTextView = (TextView)convertView.findViewById(R.id.item_selection_cellTextView);
            // The typeface is set only when a row is first inflated; a recycled row keeps it, so
            // only the text is rebound below.
            mTextView.setTypeface(boldTypeface);
        }

        TextView mTextView = (TextView)convertView.findViewById(R.id.item_selection_cellTextView);

        try {
            assert mItem != null;
            mTextView.setText(mItem.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or non-string "name" shows a dash placeholder instead of failing the row.
            mTextView.setText("----");
        }

        return convertView;
    }
}
