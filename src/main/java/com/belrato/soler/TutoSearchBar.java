/*
 * Shows a one-screen hint about the search bar, with its two texts in the condensed bold and
 * regular fonts. onClicked_goSearchBar ends it with RESULT_OK and a TUTO_ACTION_FIRED extra set to
 * true, and no options menu is shown.
 */
package com.belrato.soler;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class TutoSearchBar extends android.support.v7.app.AppCompatActivity {

    public void onClicked_goSearchBar(View view) {
        // send data back to the calling activity
        Intent intent = new Intent();
        intent.putExtra("TUTO_ACTION_FIRED", true);

        // setResult runs before finish() so the result intent is delivered to the starting
        // activity.
        this.setResult(RESULT_OK,intent);

        // Close dialog
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuto_search_bar);
        Typeface boldFont = Typeface.createFromAsset(this.getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
        TextView mainText  = (TextView) findViewById(R.id.tuto_search_bar_main_text);
        mainText.setTypeface(boldFont);

        Typeface regularFont = Typeface.createFromAsset(this.getAssets(), "fonts/roboto/RobotoCondensed-Regular.ttf");
        TextView extraText  = (TextView) findViewById(R.id.tuto_search_bar_extra_text);
        extraText.setTypeface(regularFont);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
