/*
 * Runs a swipeable tutorial of seven pages in a ViewPager; TutorialPagerAdapter builds each page
 * as a TutorialPageFragment from its index. Page 0 shows an instruction overlay, page 1 shows a
 * welcome text, and pages 2 to 6 each show their own title, description and image. On each page
 * change, onPageSelected calls updateDots, which redraws the dot indicator held in a static field
 * that onCreate sets. tutoDone stores false for the is_tutorial_time preference, then shows a
 * terms dialog whose OK button closes the activity.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Tutorial_Swipe_FragmentActivity extends android.support.v4.app.FragmentActivity {

    /**
     * Refers to a view of the most recently created activity. onCreate replaces it each time, and
     * updateDots does nothing while it is null.
     */
    @SuppressLint("StaticFieldLeak")
    static
    LinearLayout dotIndicator;  // Static so that updateDots() can reach it
    TutorialPagerAdapter pagerAdapter;
    ViewPager pager;

    // .........  FRAGMENT's INFO ..........
    public static class TutorialPageFragment extends android.support.v4.app.Fragment {
        /**
         * Which tutorial page this fragment draws, set from the arguments in onCreate; the adapter
         * passes 0 to 6.
         */
        int pageIndex;

        /**
         * The page index is stored under "num", the same key read back in onCreate(Bundle).
         */
        static TutorialPageFragment newInstance(int num) {
            // Passing the index through arguments lets the framework recreate the fragment with
            // the same page.
            TutorialPageFragment fragment = new TutorialPageFragment();
            Bundle args = new Bundle();
            args.putInt("num", num);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to 1 when getArguments() is null.
            pageIndex = (getArguments() != null ) ? getArguments().getInt("num") : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Applied below to the overlay text, welcome text, title and done button.
            Typeface boldFont = Typeface.createFromAsset(container.getContext().getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
            View rootView = inflater.inflate(R.layout.tutorial_page, container, false);
            View instruccionLayout = rootView.findViewById(R.id.ll_tuto_tuto);
            View instruccionLayoutBlackOverlay = rootView.findViewById(R.id.tutorial_black_overlay);
            TextView dialogText = (TextView) rootView.findViewById(R.id.textView_tuto_tuto);
            TextView welcomeText = (TextView) rootView.findViewById(R.id.welcome);
            TextView title = (TextView) rootView.findViewById(R.id.title);
            TextView description = (TextView) rootView.findViewById(R.id.description);
            dialogText.setTypeface(boldFont);
            welcomeText.setTypeface(boldFont);
            title.setTypeface(boldFont);

            Button bttnTutoDone = (Button) rootView.findViewById(R.id.bttn_tutoDone);
            bttnTutoDone.setTypeface(boldFont);

            int imgResId;
            int titleResId;
            int descResId;

            ImageView fragmentImage = (ImageView) rootView.findViewById(R.id.tuto_page_image);

            // Control layouts to display:
            switch (pageIndex) {
                // Pages 0 and 1 both use the tuto_0 image, hide the done button and return early,
                // leaving title and description as the layout defines them. Page 0 also shows the
                // instruction overlay and hides the welcome text.
                case 0: // Get started Page !
                    imgResId = R.drawable.tuto_0;
                    fragmentImage.setImageResource(imgResId);
                    bttnTutoDone.setVisibility(View.GONE);
                    instruccionLayout.setVisibility(View.VISIBLE);
                    instruccionLayoutBlackOverlay.setVisibility(View.VISIBLE);
                    welcomeText.setVisibility(View.GONE);
                    return rootView;
                case 1: // Welcome Page
                    imgResId = R.drawable.tuto_0;
                    fragmentImage.setImageResource(imgResId);
                    bttnTutoDone.setVisibility(View.GONE);
                    welcomeText.setVisibility(View.VISIBLE);
                    return rootView;
                // Pages 2 to 6 each set their own title, description and image and hide the
                // welcome text; the done button keeps the visibility the layout gives it.
                case 2:
                    titleResId = R.string.using_soler_title;
                    descResId = R.string.using_soler_description;
                    imgResId = R.drawable.tuto_1;
                    fragmentImage.setImageResource(imgResId);
                    welcomeText.setVisibility(View.GONE);
                    title.setText(getString(titleResId));
                    description.setText(getString(descResId));
                    break;
                case 3:
                    titleResId = R.string.qr_soler_title;
                    descResId = R.string.qr_soler_description;
                    imgResId = R.drawable.tuto_2;
                    fragmentImage.setImageResource(imgResId);
                    welcomeText.setVisibility(View.GONE);
                    title.setText(getString(titleResId));
                    description.setText(getString(descResId));
                    break;
                case 4:
                    titleResId = R.string.site_soler_title;
                    descResId = R.string.site_soler_description;
                    imgResId = R.drawable.tuto_3;
                    fragmentImage.setImageResource(imgResId);
                    welcomeText.setVisibility(View.GONE);
                    title.setText(getString(titleResId));
                    description.setText(getString(descResId));
                    break;
                case 5:
                    titleResId = R.string.details_soler_title;
                    descResId = R.string.details_soler_description;
                    imgResId = R.drawable.tuto_4;
                    fragmentImage.setImageResource(imgResId);
                    welcomeText.setVisibility(View.GONE);
                    title.setText(getString(titleResId));
                    description.setText(getString(descResId));
                    break;
                case 6:
                    titleResId = R.string.ticket_soler_title;
                    descResId = R.string.ticket_soler_description;
                    imgResId = R.drawable.tuto_5;
                    fragmentImage.setImageResource(imgResId);
                    welcomeText.setVisibility(View.GONE);
                    title.setText(getString(titleResId));
                    description.setText(getString(descResId));
                    break;
            }

            // An index outside 0 to 6 matches no case and returns the layout unchanged.
            return rootView;
        }
    }

    // ------------- FRAGMENT's MANAGER / ADAPTER ------------------
    public static class TutorialPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        @Override
        public android.support.v4.app.Fragment getItem(int pageIndex) {
            // FragmentPagerAdapter calls this only when its manager has no fragment stored for the
            // position, so a page is built from its index once and reused afterwards.
            return TutorialPageFragment.newInstance(pageIndex);
        }

        @Override
        public int getCount() {
            // Must be the highest page case plus one: 7 pages cover indices 0 to 6.
            return 7; // number of tutorial pages
        }

        TutorialPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }
    }
    // --------------------------------------------------------------------------------


    public static void updateDots(int pos) {
        if (dotIndicator != null) {
            // Clearing first means page 0 ends with an empty indicator.
            dotIndicator.removeAllViews();
            // Page p from 1 to 6 passes p - 1 and 6 to DotIndicator.drawDots; for example, page 3
            // passes 2 and 6.
            if (pos > 0) {
                int offset = 1;
                DotIndicator.drawDots(dotIndicator.getContext(), dotIndicator, (pos - offset), 6);
            }
        }
    }

    // ---------------- DIALOG METHODS -----------------------
    private void showTermsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Title and full terms text are joined into a single message as title, colon, text.
        builder.setMessage(String.format("%s: %s", getString(R.string.TERMS_COND_TITLE), getString(R.string.TERMS_COND_FULL)))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK closes the tutorial activity; tutoDone has already saved the
                        // preference by then.
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /// --------------------END ----- DIALOG METHODS -----------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_swipe_layout);
        // Reassigns the static indicator on each creation, so updateDots draws into this
        // activity's layout.
        dotIndicator = (LinearLayout) findViewById(R.id.page_dot_indicator);

        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Only page selection is acted on: the dots are redrawn for the newly selected page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int pos) {
                updateDots(pos);
            }

        });

    } // end onCreate

    /**
     * Has the View-parameter signature of a layout click handler. It stores false under
     * is_tutorial_time in the default shared preferences. apply() writes the value asynchronously,
     * so the terms dialog opens without waiting for the write.
     */
    public void tutoDone(View view) {
        /// Update the shared-variable "is_tutorial_time"
        SharedPreferences mPrefs;
        SharedPreferences.Editor prefsEditor;
        boolean setIsTutorialTime = false;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = mPrefs.edit();
        prefsEditor.putBoolean("is_tutorial_time", setIsTutorialTime);
        prefsEditor.apply();

        showTermsDialog();
    }

}
