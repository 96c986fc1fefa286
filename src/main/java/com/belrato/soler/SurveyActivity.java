package com.belrato.soler;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the questions delivered to onArrayLoaded. The other response callbacks do nothing.
 */
public class SurveyActivity extends android.support.v7.app.AppCompatActivity implements RequestManager.ApiCallback {
    List<Object> questions;
    SurveyAdapter adapter;

    /**
     * Appends to questions, which onCreate must already have created, then builds a new adapter.
     * Each call adds to the items already loaded. A JSONException ends the loop but keeps the
     * items read before it.
     */
    @Override
    public void onArrayLoaded(JSONArray jsonArray) {
        ListView lv = (ListView) findViewById(R.id.lv_survey_questions);
        try {
            for (int i=0;i<jsonArray.length();i++) {
                questions.add(jsonArray.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter = new SurveyAdapter(getBaseContext(), 0, questions);
        lv.setAdapter(adapter);
    }

    @Override
    public void onSuccess(JSONObject data) {

    }

    @Override
    public void onError(String errorMsg) {

    }

    @Override
    public void onErrorWithParams(String errorMsg, Map<String, Object> params) {

    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onNetworkError(String errorName) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        questions = new ArrayList<Object>();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_survey, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // After submitSurvey runs, the item still falls through to super.
        if (id == R.id.action_survey_send) {
            submitSurvey();
        }

        return super.onOptionsItemSelected(item);
    }

    public void submitSurvey() {

    }
}
