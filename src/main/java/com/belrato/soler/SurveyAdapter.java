/*
 * List adapter that renders survey questions given as JSON and keeps the user's answers in memory,
 * keyed by question id. getItemViewType sorts each question into text, single choice, slider or
 * multiple choice, and getView inflates and fills the matching row. Each answer container is
 * tagged with its list position. Click handlers and the slider callback read that tag back, build
 * a text/value map and pass it to recordAnswer. recordAnswer updates the map and calls
 * notifyDataSetChanged, so rows are redrawn from the stored answers, which keeps choices and
 * slider positions across scrolling and recycling.
 */
package com.belrato.soler;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// View types: 0 text input, 1 single choice, 2 slider, 3 multiple choice
public class SurveyAdapter extends ArrayAdapter implements SeekBar.OnSeekBarChangeListener {
    private LayoutInflater inflater;
    private Typeface boldFont;
    private Typeface boldItalicFont;
    /**
     * Per question id, recordAnswer stores a map with campaign_id, question_id and either body,
     * for a String answer, or choices, a list of selected values.
     */
    private HashMap<String,Object> answers;

    SurveyAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both typefaces are loaded from assets once per adapter, not once per row.
        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
        boldItalicFont = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/RobotoCondensed-BoldItalic.ttf");

        answers = new HashMap<String,Object>();
    }

    /**
     * The radio's parent RadioGroup is a LinearLayout carrying the question position as a string
     * tag set in getView, so the click resolves back to its question.
     */
    private void onRadioClicked(View view) {
        RadioButton choice = (RadioButton) view;

        // Get the question index for this item
        int index = Integer.valueOf(((LinearLayout) choice.getParent()).getTag().toString());

        // Make sure the question item is valid JSON
        JSONObject question;
        try {
            // The parse only serves as a check: if the item's text does not parse as JSON, nothing
            // is recorded.
            question = new JSONObject(getItem(index).toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Assemble the answer from the RadioButton item
        HashMap<String,Object> answerDict = new HashMap<String,Object>();
        answerDict.put("text",  choice.getText());
        answerDict.put("value", choice.getTag());
        // Single choice with clearAdd 1: earlier choices are cleared, so the list ends with only
        // this value.
        recordAnswer(answerDict, index, false, 1);
    }

    /**
     * clearAdd 1 or 2 empties the earlier choice list first; any other value, such as 3 from
     * checkboxes, keeps it. isMultiple toggles the value in or out; otherwise the value is added
     * once. The question id is read from the item cast to JSONObject.
     */
    private void recordAnswer(Object answer, int position, boolean isMultiple, int clearAdd) {
        String question_id;
        try {
            question_id = ((JSONObject)getItem(position)).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Assemble the answer entry
        HashMap<String,Object> answerDict = new HashMap<String,Object>();
        // Every entry gets the same fixed campaign id.
        answerDict.put("campaign_id", "3739caa2-3410-4235-a210-013d7b5ded24");
        answerDict.put("question_id", question_id);
        // A String answer goes in as body and a HashMap becomes a choices list; an answer of any
        // other type stores an entry with neither.
        if (answer instanceof String) {
            answerDict.put("body", answer);
        }
        else if (answer instanceof HashMap) {
            // Get the new or existing HashMap
            HashMap<String,Object> previousAnswer = (HashMap<String,Object>)answers.get(question_id);
            List<String> choiceList = null;
            if (previousAnswer != null) {
                choiceList = (List<String>) previousAnswer.get("choices");
            }
            if (choiceList == null) {
                choiceList = new ArrayList<String>();
            }

            // Remove the contents if necessary
            if (clearAdd == 1 || clearAdd == 2) {
                choiceList.clear();
            }

            // Add or remove the choice, possibly clearing
            if (isMultiple) {
                HashMap<String,String> choice = (HashMap<String,String>) answer;
                if (choiceList.contains(choice.get("value"))) {
                    choiceList.remove(choice.get("value"));
                }
                else {
                    choiceList.add(choice.get("value"));
                }
            }

            // Just add the choice, possibly clearing
            else {
                HashMap<String,String> choice = (HashMap<String,String>) answer;
                if (!choiceList.contains(choice.get("value"))) {
                    choiceList.add(choice.get("value"));
                }
            }
            answerDict.put("choices", choiceList);
        }
        // Replaces the whole entry for the question; only the reused choices list carries the
        // earlier state.
        answers.put(question_id, answerDict);

        // The redraw makes getView rebuild rows from answers, so for example the other radios show
        // as unchecked after a new pick.
        notifyDataSetChanged();
    }

    private void onCheckBoxClicked(View view) {
        CheckBox choice = (CheckBox) view;

        // Get the question index for this item
        int index = Integer.valueOf(((LinearLayout) choice.getParent()).getTag().toString());

        // Make sure the question item is valid JSON
        JSONObject question;
        try {
            question = new JSONObject(getItem(index).toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Assemble the answer from the CheckBox item
        HashMap<String,Object> answerDict = new HashMap<String,Object>();
        answerDict.put("text",  choice.getText());
        answerDict.put("value", choice.getTag());

        // isMultiple true with clearAdd 3 keeps earlier selections and toggles only this one.
        recordAnswer(answerDict, index, true, 3);
    }

    /**
     * Reparses the item text on each call. If the JSON does not parse, or choices exist but
     * "multiple" is missing or not boolean, the exception leads to type 0.
     */
    @Override
    public int getItemViewType(int position) {
        // Identify the question type, or else return the text input type
        try {
            JSONObject question = new JSONObject(getItem(position).toString());
            // A missing or JSON-null choices field means a free-text question.
            if (question.isNull("choices")) {
                return 0;
            }
            else if (question.getBoolean("multiple")) {
                return 3;
            }
            else {
                if (question.optString("widget_type").contentEquals("slider")) {
                    return 2;
                }
                // Lists and any other or missing widget type are shown as single choice
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Because getViewTypeCount is 4, a recycled convertView comes from a row of the same type, so
     * its layout is reused. Its answer views are still rebound for the current question each time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Determine which cell to inflate based on its question type
        int itemViewType = getItemViewType(position);
        JSONObject question;
        try {
            question = new JSONObject(getItem(position).toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // An item that does not parse gets a blank placeholder view.
            return new View(getContext());
        }

        // Call the appropriate convertView initialization
        List<String> previousAnswers = null;
        switch(itemViewType) {
            case 3:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.survey_q_multichecklist, parent, false);
                }

                try {
                    // Get the linear layout
                    LinearLayout mAnswerLayout = (LinearLayout) convertView.findViewById(R.id.survey_q_ansLinearLayout);
                    // Removing the old checkboxes keeps a recycled row from showing another
                    // question's choices.
                    mAnswerLayout.removeAllViews();
                    // Position tag read back by onCheckBoxClicked.
                    mAnswerLayout.setTag(String.valueOf(position));

                    // Get the choices
                    JSONArray choices = question.getJSONArray("choices");

                    // Get a list of previous answers for setting the checkbox states
                    HashMap<String,Object> answer = (HashMap<String,Object>)answers.get(question.getString("id"));
                    if (answer != null) {
                        previousAnswers = (List<String>) answer.get("choices");
                    }

                    // Add a checkbox for each choice
                    for (int ii = 0; ii < choices.length(); ii++) {
                        CheckBox item = new CheckBox(getContext());
                        item.setText(choices.getJSONObject(ii).getString("text"));
                        item.setTag(choices.getJSONObject(ii).getString("value"));
                        item.setTextColor(getContext().getResources().getColor(R.color.dyd_orange));
                        item.setTypeface(boldItalicFont);
                        item.setTextSize(16.0f);
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onCheckBoxClicked(view);
                            }
                        });

                        // With no stored answer, the new checkboxes keep their default unchecked
                        // state.
                        if (previousAnswers != null) {
                            // Search the list for the previous answer
                            if (previousAnswers.contains(choices.getJSONObject(ii).getString("value"))) {
                                item.setChecked(true);
                            }
                            else {
                                item.setChecked(false);
                            }
                        }

                        mAnswerLayout.addView(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case 1:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.survey_q_checklist, parent, false);
                }

                try {
                    // Get the radio group
                    RadioGroup mAnswerLayout = (RadioGroup) convertView.findViewById(R.id.survey_user_input_view);
                    // Same clearing and tagging as the checkbox row; onRadioClicked reads this
                    // tag.
                    mAnswerLayout.removeAllViews();
                    mAnswerLayout.setTag(String.valueOf(position));

                    // Get the choices
                    JSONArray choices = question.getJSONArray("choices");

                    // Get a list of previous answers for setting the checkbox states
                    HashMap<String,Object> answer = (HashMap<String,Object>)answers.get(question.getString("id"));
                    if (answer != null) {
                        previousAnswers = (List<String>) answer.get("choices");
                    }

                    // Add a radio button for each choice
                    for (int ii = 0; ii < choices.length(); ii++) {
                        RadioButton item = new RadioButton(getContext());
                        item.setText(choices.getJSONObject(ii).getString("text"));
                        item.setTag(choices.getJSONObject(ii).getString("value"));
                        item.setTextColor(getContext().getResources().getColor(R.color.dyd_orange));
                        item.setTypeface(boldItalicFont);
                        item.setTextSize(16.0f);
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onRadioClicked(view);
                            }
                        });

                        mAnswerLayout.addView(item);

                        if (previousAnswers != null) {
                            // Search the list for the previous answer
                            if (previousAnswers.contains(choices.getJSONObject(ii).getString("value"))) {
                                item.setChecked(true);
                            }
                            // Either this JSON item is not here, or it should be unchecked
                            else {
                                item.setChecked(false);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case 2:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.survey_q_slider, parent, false);
                }

                try {
                    LinearLayout mLinearLayout = (LinearLayout) convertView.findViewById(R.id.survey_q_ansLinearLayout);
                    // Unlike the choice rows, this layout is not cleared; only its tag, max, label
                    // and progress are reset.
                    mLinearLayout.setTag(String.valueOf(position));

                    // Get the choices
                    JSONArray choices = question.getJSONArray("choices");

                    // Get a list of previous answers for setting the checkbox states
                    HashMap<String,Object> answer = (HashMap<String,Object>)answers.get(question.getString("id"));
                    if (answer != null) {
                        previousAnswers = (List<String>) answer.get("choices");
                    }

                    // Setup the slider
                    SeekBar item = (SeekBar) convertView.findViewById(R.id.survey_user_input_view);
                    // The listener is set again only after setProgress below, so binding, fresh or
                    // recycled, records no answer.
                    item.setOnSeekBarChangeListener(null);
                    // Max is choices - 1, so progress maps straight to a choice index: 5 choices
                    // give progress 0 to 4.
                    item.setMax(choices.length() - 1);

                    // Setup the slider label view
                    TextView textView = (TextView) convertView.findViewById(R.id.survey_seekbar_text);
                    textView.setTypeface(boldItalicFont);

                    // Initialize the choices
                    if (previousAnswers != null) {
                        // Get the label for the default value based on the previous answer
                        for (int ii = 0; ii < choices.length(); ii++) {
                            // Only the first stored value is used; if no choice matches it, the
                            // label and progress are not set here.
                            if (choices.getJSONObject(ii).getString("value").contentEquals(previousAnswers.get(0))) {
                                textView.setText(choices.getJSONObject(ii).getString("text"));
                                textView.setTag(choices.getJSONObject(ii).getString("value"));
                                item.setProgress(ii);
                                break;
                            }
                        }
                    }
                    else {
                        // Set the default value based on the middle of the range of values
                        textView.setText(choices.getJSONObject(choices.length() / 2).getString("text"));
                        textView.setTag(choices.getJSONObject(choices.length() / 2).getString("value"));
                        item.setProgress(choices.length() / 2);
                    }
                    item.setOnSeekBarChangeListener(this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case 0:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.survey_q_write, parent, false);
                }

                TextView prevAnswerView = (TextView)convertView.findViewById(R.id.survey_question);
                String prevAnswerString = null;

                // Get the previous text answer
                try {
                    prevAnswerString = (String) answers.get(question.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A missing text answer shows as an empty field.
                prevAnswerString = prevAnswerString == null ? "" : prevAnswerString;
                prevAnswerView.setText(prevAnswerString);

                prevAnswerView.setTextColor(getContext().getResources().getColor(R.color.dyd_orange));
                prevAnswerView.setTypeface(boldItalicFont);
                prevAnswerView.setTextSize(16.0f);

                break;

            default:
                convertView = new View(getContext());
        }

        // Set the question text
        try {
            TextView questionView = (TextView)convertView.findViewById(R.id.survey_question);
            if (questionView != null) {
                questionView.setText(question.getString("body"));
            }

            questionView.setTypeface(boldFont);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Must match the four values getItemViewType returns, 0 to 3, so ListView keeps a separate
     * recycle pool for each row type.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Fires for user drags and for programmatic progress changes alike; getView attaches this
     * listener only after it sets the progress, so only later changes are recorded.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Update the label text when the slider value changes
        LinearLayout mLinearLayout = (LinearLayout) seekBar.getParent();
        // An untagged parent means the slider is not yet bound to a question.
        if (mLinearLayout.getTag() == null) {
            return;
        }
        int index = Integer.valueOf(mLinearLayout.getTag().toString());
        TextView textView = (TextView)mLinearLayout.findViewById(R.id.survey_seekbar_text);
        JSONObject question;

        try {
            question = new JSONObject(getItem(index).toString());
            // Progress is used directly as the choice index, which holds because max is choices -
            // 1.
            textView.setText(question.getJSONArray("choices").getJSONObject(progress).getString("text"));
            textView.setTag(question.getJSONArray("choices").getJSONObject(progress).getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Assemble the answer from the slider label
        HashMap<String,Object> answerDict = new HashMap<String,Object>();
        answerDict.put("text",  textView.getText());
        answerDict.put("value", textView.getTag());

        // clearAdd 2 without isMultiple clears the list and adds the new value, so the stored list
        // holds exactly one value.
        recordAnswer(answerDict, index, false, 2);
    }

    /**
     * Left empty: only progress changes matter for the answer.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
