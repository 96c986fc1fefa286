/*
 * Loads four questions into SurveyActivity through onArrayLoaded and checks the rows that
 * SurveyAdapter gives its ListView. The adapter gives each kind of question its own view type and
 * keeps the answers itself, so recording an answer redraws the list and binds rows again from
 * stored state. The tests reach a row's controls through answers(), which scrolls to the row and
 * finds it among the visible children after the looper has run.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    private static final String CHOICES = "[{text:'A',value:'a'},{text:'B',value:'b'},{text:'C',value:'c'}]";
    private ListView list;

    @Before
    public void setUp() throws Exception {
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        // One question of each kind: free text, single choice, multiple choice and slider, at
        // positions 0 to 3.
        activity.onArrayLoaded(new JSONArray("[{id:'q1',body:'Text?',choices:null},"
                + "{id:'q2',body:'One?',multiple:false,widget_type:'list',choices:" + CHOICES + "},"
                + "{id:'q3',body:'Many?',multiple:true,choices:" + CHOICES + "},"
                + "{id:'q4',body:'Slide?',multiple:false,widget_type:'slider',choices:" + CHOICES + "}]"));
        list = activity.findViewById(R.id.lv_survey_questions);
        // The list lays out its rows when the main looper runs, so getChildAt finds nothing before
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer controls of a question's row as the list now shows it. */
    private ViewGroup answers(int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible rows, so the position is offset by the first visible one.
        // For example, row 3 with row 1 first visible is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The single-choice row keeps its buttons in survey_user_input_view, and the other choice
        // rows keep theirs in survey_q_ansLinearLayout. Position 1 is the only single-choice
        // question here.
        return row.findViewById(position == 1 ? R.id.survey_user_input_view : R.id.survey_q_ansLinearLayout);
    }

    private void click(int position, int choice) {
        answers(position).getChildAt(choice).performClick();
    }

    private boolean checked(int position, int choice) {
        return ((CompoundButton) answers(position).getChildAt(choice)).isChecked();
    }

    @Test
    public void questionsAreListedByType() {
        assertTrue(list.getAdapter() instanceof SurveyAdapter);
        assertEquals(4, list.getAdapter().getCount());
        int[] types = new int[4];
        for (int i = 0; i < 4; i++) types[i] = list.getAdapter().getItemViewType(i);
        // The view type is not the question's index: q3 (multiple) gets 3 and q4 (slider) gets 2.
        assertEquals("[0, 1, 3, 2]", java.util.Arrays.toString(types));
        assertEquals("One?", ((TextView) list.getChildAt(1).findViewById(R.id.survey_question)).getText().toString());
    }

    @Test
    public void singleChoiceKeepsOnlyTheLastValue() {
        click(1, 0);
        // Choosing B after A must uncheck A, as the redraw rebinds both buttons from the one
        // stored value.
        click(1, 1);
        assertFalse(checked(1, 0));
        assertTrue(checked(1, 1));
    }

    @Test
    public void multipleChoiceTogglesEachValue() {
        click(2, 0);
        click(2, 1);
        // A second click on A removes it. C is never touched and stays unchecked.
        click(2, 0);
        assertFalse(checked(2, 0));
        assertTrue(checked(2, 1));
        assertFalse(checked(2, 2));
    }

    @Test
    public void bindingASliderRecordsNothing() {
        // A one-element array, so the anonymous observer can count into it.
        final int[] recorded = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                recorded[0]++;
            }
        });
        // getView binds the slider from its stored answer. A count of zero shows that binding does
        // not go through recording, which redraws the list and so would notify observers.
        list.getAdapter().getView(3, null, list);
        assertEquals(0, recorded[0]);
    }

    @Test
    public void sliderValueOutlivesTheRedraw() {
        ((SeekBar) answers(3).findViewById(R.id.survey_user_input_view)).setProgress(2);
        // recording redraws the list, which binds the row again from the stored answer
        ViewGroup redrawn = answers(3);
        // Progress 2 and the label "C" show that the rebound row reflects the stored third choice.
        assertEquals(2, ((SeekBar) redrawn.findViewById(R.id.survey_user_input_view)).getProgress());
        assertEquals("C", ((TextView) redrawn.findViewById(R.id.survey_seekbar_text)).getText().toString());
    }
}
