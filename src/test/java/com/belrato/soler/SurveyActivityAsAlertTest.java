/*
 * Walks SurveyActivityAsAlert from its intro page through one question per page to the result it
 * returns. Questions and campaign data arrive as JSON intent extras with unquoted keys and single
 * quotes, which org.json accepts. On every page the answer control has the id
 * survey_user_input_view, and its widget type depends on the question. After the last page the
 * activity finishes with RESULT_OK and an answers array, which results() turns into a map keyed by
 * question id. An empty answer or a back press raises an AlertDialog before anything happens.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityAsAlertTest {
    /**
     * The three choices are in order a, b, c, so slider position 2 or the third option records
     * 'c'.
     */
    private static final String CHOICES = "[{text:'A',value:'a'},{text:'B',value:'b'},{text:'C',value:'c'}]";

    /**
     * The campaign id ca-1 is what results() expects back, and the provider name is what the intro
     * text must show.
     */
    private SurveyActivityAsAlert start(String questions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivityAsAlert.class)
                .putExtra("campaign_questions", questions)
                .putExtra("campaign_data", "{campaign:{id:'ca-1',name:'Visit survey'},provider:{name:'Central Clinic'}}");
        return Robolectric.buildActivity(SurveyActivityAsAlert.class, intent).setup().get();
    }

    /** Taps, then lets the frame and its scene transition run, as between a person's taps. */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void next(Activity a) {
        tap(a.findViewById(R.id.survey_next_page_bttn));
    }

    /** The returned answers keyed by question id; the result must be RESULT_OK with the campaign id. */
    private static JSONObject results(Activity a) throws Exception {
        // The result is read only once the activity is finishing, after the last page.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertEquals("ca-1", data.getStringExtra("campaign_id"));
        JSONArray answers = new JSONArray(data.getStringExtra("answers"));
        JSONObject byId = new JSONObject();
        // Each answer holds its q_id and a result object, which carries choices for choice
        // questions and body for free text.
        for (int i = 0; i < answers.length(); i++)
            byId.put(answers.getJSONObject(i).getString("q_id"), answers.getJSONObject(i).getJSONObject("result"));
        return byId;
    }

    @Test
    public void introThenQuestionsThenAnswersReturned() throws Exception {
        SurveyActivityAsAlert a = start("[{id:'q1',body:'Wait?',multiple:false,widget_type:'slider',choices:" + CHOICES
                + "},{id:'q2',body:'More?',multiple:false,choices:null}]");
        assertTrue(((TextView) a.findViewById(R.id.survey_intro_text)).getText().toString().contains("Central Clinic"));
        tap(a.findViewById(R.id.survey_start_button));
        assertEquals("Wait?", ((TextView) a.findViewById(R.id.survey_question)).getText().toString());
        ((SeekBar) a.findViewById(R.id.survey_user_input_view)).setProgress(2);
        next(a);
        ((EditText) a.findViewById(R.id.survey_user_input_view)).setText("Fine");
        next(a);
        JSONObject results = results(a);
        assertEquals("c", results.getJSONObject("q1").getJSONArray("choices").getString(0));
        assertEquals("Fine", results.getJSONObject("q2").getString("body"));
    }

    @Test
    public void questionTypesAndEmptyAnswerConfirmation() throws Exception {
        SurveyActivityAsAlert a = start("[{id:'q3',body:'One',multiple:false,widget_type:'list',choices:" + CHOICES
                + "},{id:'q4',body:'Many',multiple:true,widget_type:'slider',choices:" + CHOICES
                + "},{id:'q5',body:'Other',multiple:false,widget_type:'dropdown',choices:" + CHOICES + "}]");
        tap(a.findViewById(R.id.survey_start_button));
        // nothing chosen: asks first, and cancel keeps the question
        next(a);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        RadioGroup single = a.findViewById(R.id.survey_user_input_view);
        // RadioGroup.check takes a button id. Id 1 ends up recorded as 'b' below.
        single.check(1);
        next(a);
        // The latest dialog is still the earlier one, so once a choice is made, Next moves on
        // without asking.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // "multiple" wins over widget_type; dividers sit between the options
        LinearLayout many = a.findViewById(R.id.survey_user_input_view);
        // Three options with two dividers make 5 children. Children 0 and 4 are A and C, recorded
        // as ["a","c"].
        assertEquals(5, many.getChildCount());
        tap(many.getChildAt(0));
        tap(many.getChildAt(4));
        next(a);
        // choices with an unknown widget_type are asked as free text; empty text asks, continue records it
        assertTrue(a.findViewById(R.id.survey_user_input_view) instanceof EditText);
        // Next with empty text asks first. Its positive button records q5 with an empty body and
        // finishes the survey.
        next(a);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        JSONObject results = results(a);
        assertEquals("[\"b\"]", results.getJSONObject("q3").getJSONArray("choices").toString());
        assertEquals("[\"a\",\"c\"]", results.getJSONObject("q4").getJSONArray("choices").toString());
        assertEquals("", results.getJSONObject("q5").getString("body"));
    }

    @Test
    public void backAsksBeforeQuittingWithCanceled() {
        // A single free-text question is enough here, because back is pressed on the intro page.
        SurveyActivityAsAlert a = start("[{id:'q2',body:'More?',choices:null}]");
        a.onBackPressed();
        // Back only opens the dialog. The activity keeps running until that dialog is answered.
        assertTrue(!a.isFinishing());
        // In this dialog the negative button quits, and the result is RESULT_CANCELED with no
        // answers.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
