package com.belrato.soler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressWarnings("ALL")
public class InfoHelpActivity extends AppCompatActivity {

    private int clickCount = 1;

    /**
     * Opens the store URL kept in a string resource.
     */
    public void goRateApp(View view) {

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.URL_PLAY_STORE))));
    }
    /**
     * Puts both preference flags back to their first-run values, so the tutorial steps they gate
     * show again.
     */
    public void goTutorial(View view) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("is_first_job_ever",true);
        editor.putBoolean("did_show_tuto_searchbar",false);
        editor.apply();
        startActivity(new Intent(this, Tutorial_Swipe_FragmentActivity.class));
    }

    public void goTwitter(View view) {

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.URL_TWITTER))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_info_help);

        /** Iniciar los cambios del actionbar*/

        //barra de color sup
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {

            // setStatusBarColor exists only from API 21.
            Window window = getWindow();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_soler));
            }
        }//Fin barra de color superior

        // The back arrow is tinted white before it becomes the up indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_white);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        ActionBar ab = getSupportActionBar();

        assert ab != null;
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setCustomView(R.layout.action_bar_title);
        LinearLayout myActionBar =(LinearLayout) ab.getCustomView();

        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.barradegrade));

        //get the TextViews
        TextView title  = (TextView) myActionBar.findViewById(R.id.myActionBar_title);
        title.setGravity(Gravity.CENTER_HORIZONTAL);

        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");

        title.setText(R.string.title_activity_info_help);  //cambia el titulo
        title.setTypeface(boldFont);


        /** Fin Iniciar los cambios del actionbar */



        Typeface fontHelpBtn  = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");

        View iconRight = myActionBar.findViewById(R.id.myActionBar_icon_right);

        iconRight.setVisibility(View.VISIBLE);



        for (Integer id:
                new int[] {
                    R.id.tv_copyright
                }
                ) {
            try {
                TextView tv = (TextView)findViewById(id);
                if (tv != null){
                    tv.setTypeface(boldFont);
                }
            } catch (Exception ex){

            }
        }

        // The help buttons use the bold condensed font. Any id missing from the layout is skipped.
        for (Integer id:
                new int[] {
                        R.id.tv_show_tutorial,
                        R.id.tv_rate_us,
                        R.id.tv_twitter
                }
                ) {
            try {
                TextView tv = (TextView)findViewById(id);
                if (tv != null){
                    tv.setTypeface(fontHelpBtn);
                }
            } catch (Exception ex){

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    public void showHiddenDetails(View view)
    {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tv = (TextView)view;

        // After showing details the counter is set to 0 and then incremented to 1, which restarts
        // the four-tap cycle.
        if (clickCount % 4 == 0){
            assert pInfo != null;
            String version = pInfo.versionName;
            int build = pInfo.versionCode;

            // Empty when no API id has been stored yet.
            String udid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("api_udid", "");

            tv.setText("SolerApp : " + version + " build: " + String.valueOf(build) + "\n API ID: " + udid);
            clickCount = 0;
        } else {
            tv.setText(getResources().getString(R.string.copyright));
        }
        clickCount++;
    }
}
