/*
 * Shows the terms and conditions screen. onCreate hides the default action bar title and puts a
 * custom title view in its place, sets one condensed font on both the title and the body text, and
 * makes the body text scroll inside its own view.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TermsCondActivity extends android.support.v7.app.AppCompatActivity{

    /**
     * The suppression covers the Gravity.LEFT used on the title below.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_cond);

        // Comenzamos a implementar el ActionBar, obtenemos un objeto que nos permite crear y modificar
        // este elemento.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The custom title steps below need the activity's theme to supply an action bar.
        assert actionBar != null;
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Seleccionamos un layout custom para poner nuestro texto
        actionBar.setCustomView(R.layout.action_bar_title);
        // The cast requires the root of action_bar_title to be a LinearLayout.
        LinearLayout abLayout = (LinearLayout)actionBar.getCustomView();

        // Pasamos el drawable action_bar
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));


        TextView text = (TextView) abLayout.findViewById(R.id.myActionBar_title);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Regular.ttf");
        text.setText(R.string.TERMS_COND_TITLE);
        text.setTypeface(custom_font);

        TextView termsCond = (TextView) findViewById(R.id.tv_termsCond_full);
        termsCond.setTypeface(custom_font);
        // ScrollingMovementMethod lets the long text scroll inside the TextView.
        termsCond.setMovementMethod(new ScrollingMovementMethod());

    }

}
