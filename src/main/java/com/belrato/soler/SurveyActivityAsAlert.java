package com.belrato.soler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Scene;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one question at a time from the campaign_questions extra, starting from an intro screen at
 * index -1. Answers build up in memory and are returned only at the end: the answers extra (a JSON
 * string) and campaign_id, with RESULT_OK. Quitting returns RESULT_CANCELED with no data.
 */
public class SurveyActivityAsAlert extends android.support.v7.app.AppCompatActivity {
    // Variables de inicialización
    JSONArray questions;
    JSONObject campaignData;
    JSONArray answers;
    /**
     * Index of the question on screen. -1 means the intro; after the last question it points one
     * past the end.
     */
    int currentIndex;

    // Elementos para las animaciones de la UI
    ViewGroup sceneRoot;

    /**
     * Types are 1 free text, 2 slider, 3 single choice and 4 multiple choice. Order matters:
     * "multiple" set to true wins over any widget_type. A question with choices but a missing or
     * unknown widget_type falls back to 1.
     */
    private int getQuestionType(JSONObject question) {
        /**
         * Método para interpretar el tipo de pregunta que se va a desplegar en pantalla
         * @param  question    JSONObject  Objeto que contiene la información sobre la pregunta.
         * @return int                     Entero que identifica el tipo de pregunta que se desea desplegar
         */

        // Determinamos el tipo de pregunta por el formato del JSON del que proviene
        if(question.isNull("choices")) return 1;

        // Por defecto las preguntas de seleccion son de selección única
        boolean isMultiple = false;
        try {
            // A missing or non-boolean "multiple" leaves it false.
            isMultiple = question.getBoolean("multiple");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(isMultiple) return 4; // 4 es el identificador para list multiple

        // En este punto identificamos por el widget_type
        String widgetType = "";
        try {
            // A missing widget_type leaves the empty string, which matches neither check.
            widgetType = question.getString("widget_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(widgetType.contentEquals("list")) return 3; // 3 es list simple
        if(widgetType.contentEquals("slider")) return 2;  // 2 es slider

        return 1;
    }

    /**
     * Fills a freshly inflated layout. questionType must match the layout picked by
     * getLayoutForType, because survey_user_input_view is cast to that layout's widget. Any choice
     * whose text or value cannot be read is skipped.
     */
    private void bindQuestion(View questionView, int questionType, int questionIndex) {
        /**
         * Método para armar la pregunta en pantalla de acuerdo al tipo de pregunta y los datos
         * de la pregunta
         * @param  questionView    View      View a la que se le agregan todos los elementos
         * @param  questionType    int       Tipo de pregunta (1 a 4) Leer getQuestionType
         * @param  questionIndex   int       Indice de la pregunta que corresponde en el JSON.
         */

        // Colección de elementos utilizados
        JSONObject question;
        JSONArray choices;
        String questionBody = "";
        LinearLayout ll;
        RadioGroup rg;
        SeekBar bar;

        // Obtenemos la pregunta
        try {
            // A bad index leaves the view unbound.
            question = this.questions.getJSONObject(questionIndex);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Obtenemos el body de la pregunta
        try {
            questionBody = question.getString("body");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Las fuentes de la pregunta
        Typeface roboto_bold = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
        Typeface roboto_regular = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Regular.ttf");

        // Preparamos la fuente de la pregunta
        TextView tv = (TextView)questionView.findViewById(R.id.survey_question);
        tv.setText(questionBody);
        tv.setTypeface(roboto_bold);

        // Obtenemos las opciones para las preguntas que lo tengan
        try {
            // Text questions have no choices. The empty array keeps the loops below from running.
            choices  = question.getJSONArray("choices");
        } catch (JSONException e) {
            choices = new JSONArray();
        }

        // Identificamos que tipo de pregunta es, para obtener el identificador de acuerdo a este
        switch (questionType) {
            case 2:
                // SLIDER
                final JSONArray sliderChoices = choices;
                final TextView seekbarText = (TextView) questionView.findViewById(R.id.survey_seekbar_text);
                seekbarText.setTypeface(roboto_bold);

                /**
                 * identificadores
                 *
                 * R.id.survey_user_input_view es NO nulo. Para accesar al seek bar
                 * SeekBar bar = (SeekBar) v.findViewById(R.id.survey_user_input_view);
                 * para accesar al texto que se muestra debajo del seekbar deslizable
                 * TextView seekbarText = (TextView) v.findViewById(R.id.survey_seekbar_text);
                 *
                 */

                bar = (SeekBar) questionView.findViewById(R.id.survey_user_input_view);
                try {
                    // Progress runs over choice indexes, so max is count - 1. The start is count /
                    // 2 in integer division, since Math.round gets an int. 5 choices give max 4
                    // and start 2; 4 choices give max 3 and start 2.
                    bar.setMax(question.getJSONArray("choices").length() - 1);
                    bar.setProgress(Math.round(question.getJSONArray("choices").length() / 2));
                    // The tag carries the value that collectAnswer sends. It is set here as well
                    // as in the listener so that an untouched slider still has a value. If the
                    // choice at the start index cannot be read, the tag stays unset.
                    bar.setTag(choices.getJSONObject(bar.getProgress()).get("value"));
                    seekbarText.setText(choices.getJSONObject(bar.getProgress()).getString("text"));
                    // El valor (o index) inicial es la mitad del largo del array de choices
                    // El texto es el campo text del JSON en esa misma posición

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // El valor al igual que en el EdiText se registra en el tag
                // Colocamos un escucha para que al mover, se actualice el valor
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            // progress stays within 0..max, so it indexes an existing choice.
                            seekbarText.setText(sliderChoices.getJSONObject(progress).getString("text"));
                            seekBar.setTag(sliderChoices.getJSONObject(progress).get("value"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });


                break;
            case 3:
                // SINGLE LIST (RADIO BUTTON)

                /**
                 * identificadores
                 *
                 * Layout tiene el nombre asignado survey_q_checklist
                 * R.id.survey_user_input_view Es un RadioGroup, para accesar al group de radio buttons
                 * RadioGroup rg = (RadioGroup) v.findViewById(R.id.survey_user_input_view);
                 *
                 */

                rg = (RadioGroup) questionView.findViewById(R.id.survey_user_input_view);

                String text;
                Object value;
                for (int i = 0; i<choices.length(); i++) {
                    try {
                        JSONObject choice = choices.getJSONObject(i);
                        text = choice.getString("text");
                        value = choice.get("value");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }

                    RadioButton rb = new RadioButton(this);
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 7, 10, 7);
                    rb.setLayoutParams(params);

                    rb.setText(text);
                    rb.setEllipsize(TextUtils.TruncateAt.END);
                    rb.setTypeface(roboto_regular);
                    rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    // The button id is the choice index, so collectAnswer can find the checked
                    // button by the id the group reports. Ids start at 0, which never equals -1,
                    // the group's "none checked" value.
                    rb.setId(i);

                    rb.setTag(value); // En un tag guardamos la información asociada a esta opción
                    rg.addView(rb);

                    final RadioGroup.LayoutParams params2 = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    params2.setMargins(20, 10, 20, 10);
                    View divisor = new View(this);
                    divisor.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    divisor.setLayoutParams(params2);

                    // Dividers go only between choices: 3 choices give 5 children.
                    if(i != choices.length()-1)
                        rg.addView(divisor);
                }

                break;
            case 4:
                // LIST MULTIPLE (CHECK LIST)

                /**
                 * identificadores
                 *
                 * Layout tiene el nombre asignado survey_q_multichecklist
                 * R.id.survey_user_input_view Es un LinearLayout, para accesar al group de check textview
                 * LinearLayout ll = (LinearLayout) v.findViewById(R.id.survey_user_input_view);
                 * para determinar si está seleccionado una opción se puede usar
                 * check.isChecked() que regresa un bool.
                 *
                 */

                ll = (LinearLayout) questionView.findViewById(R.id.survey_user_input_view);

                for (int i = 0; i<choices.length(); i++) {
                    try {
                        JSONObject choice = choices.getJSONObject(i);
                        text = choice.getString("text");
                        value = choice.get("value");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }

                    CheckedTextView ctv = new CheckedTextView(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 7, 10, 7);
                    ctv.setLayoutParams(params);
                    ctv.setGravity(Gravity.CENTER_VERTICAL);
                    ctv.setCheckMarkDrawable(R.drawable.checkbox);
                    ctv.setTypeface(roboto_regular);
                    ctv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    ctv.setText(text);

                    ctv.setTag(value); // El valor lo registramos en el tag
                    // Tapping toggles the check; the state is read later through isChecked.
                    ctv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CheckedTextView ctv = (CheckedTextView) view;
                            ctv.toggle();
                        }
                    });
                    ll.addView(ctv);

                    final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    params2.setMargins(20, 10, 20, 10);
                    // Dividers are ImageViews, not CheckedTextViews, so collectAnswer and
                    // isAnswerEmpty skip them when the cast fails.
                    ImageView divisor = new ImageView(this);
                    divisor.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    divisor.setLayoutParams(params2);

                    if(i != choices.length()-1)
                        ll.addView(divisor);
                }
                break;
            default:
                // WRITE
                // En este caso el identificador R.id.survey_user_input_view al ser un editText
                // no es nulo
                break;
        }

    }


    /**
     * Each layout must give survey_user_input_view the widget that bindQuestion and collectAnswer
     * cast it to: SeekBar for 2, RadioGroup for 3, LinearLayout for 4 and EditText otherwise.
     */
    private int getLayoutForType(int type) {
        /**
         * Método para obtener el layout de acuerdo al tipo de pregunta.
         * @param   type    int
         * @return  int
         */
        int layout = R.layout.survey_q_write; // Default

        switch (type) {
            case 2:
                layout = R.layout.survey_q_slider;
                break;
            case 3:
                layout = R.layout.survey_q_checklist;
                break;
            case 4:
                layout = R.layout.survey_q_multichecklist;
                break;
        }

        return layout;
    }

    /**
     * Reads the input of the question now on screen, looked up by id across the whole activity. It
     * must therefore run before showNextQuestion swaps the scene. The result is {"body": text,
     * "choices": [values]}. Text questions fill only body and the others only choices, so an
     * unanswered choice question gives an empty choices list.
     */
    private  JSONObject collectAnswer(int type) {
        /**
         * Method to get all input and register the answer in the JSON to send to the endpoint
         * @param   type            int             Identifies the type of question (1..4, see getQuestionType)
         * @return  JSONObjects     JSONObject      The answer to be send to the endpoint
         */

        // buld JSON object w/ the information
        JSONObject answer = new JSONObject();

        // Load the default for the swipe
        View v = findViewById(R.id.survey_user_input_view);

        try {
            answer.put("body", "");
            answer.put("choices", new JSONArray());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (type) {
            case 2:
                // El valor (o index) inicial es la mitad del largo del array de choices
                SeekBar bar = (SeekBar) v;
                try {
                    // The tag holds the current choice value, set by bindQuestion and by the
                    // slider listener.
                    answer.getJSONArray("choices").put(bar.getTag());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                // SINGLE LIST (RADIO BUTTON)
                RadioGroup rg = (RadioGroup) v;
                // -1 means no button is checked. Ids equal choice indexes, as set in bindQuestion.
                int index = rg.getCheckedRadioButtonId();
                if(index != -1) {
                    View selectedButton = rg.findViewById(index);
                    Object value = selectedButton.getTag();

                    try {
                        answer.getJSONArray("choices").put(value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 4:
                // LIST MULTIPLE (CHECK LIST)
                LinearLayout ll = (LinearLayout) v;
                // Every checked option adds its value, in display order.
                for (int i = 0; i<ll.getChildCount(); i++) {
                    CheckedTextView ctv;
                    try {
                        ctv = (CheckedTextView) ll.getChildAt(i);
                    } catch (ClassCastException e) {
                        continue;
                    }
                    if(ctv.isChecked()) {
                        try {
                            answer.getJSONArray("choices").put(ctv.getTag());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 1:
                // WRITE
                EditText editText = (EditText) v;
                try {
                    answer.put("body", editText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return answer;
    }

    /**
     * Returns true when the question on screen has no input. If the question at i cannot be read,
     * type stays 0 and the result is true; this is what happens at i = -1, the intro.
     */
    private boolean isAnswerEmpty(int i) {
        /**
         * Método para obtener si la pregunta fue respondida por el usuario
         * a.k.a está vacía.
         * @param  i     int        Índice de la pregunta
         * @return bool
         */
        boolean empty = true;

        View v = findViewById(R.id.survey_user_input_view);


        // obtenemos el tipo de pregunta
        int type = 0;
        try {
            type = getQuestionType(questions.getJSONObject(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (type) {
            case 2:
                // El slider siempre tiene un valor seleccionado
                empty = false;
                break;
            case 3:
                // SINGLE LIST (RADIO BUTTON)
                RadioGroup rg = (RadioGroup) v;
                int index = rg.getCheckedRadioButtonId();
                empty = index == -1;
                break;
            case 4:
                // LIST MULTIPLE (CHECK LIST)
                LinearLayout ll = (LinearLayout) v;
                for (int j = 0; j<ll.getChildCount(); j++) {
                    CheckedTextView ctv;
                    try {
                        ctv = (CheckedTextView) ll.getChildAt(j);
                    } catch (ClassCastException e) {
                        continue;
                    }
                    // Stops at the first checked option. With no options the result stays true.
                    empty = !ctv.isChecked();
                    if(!empty) break;
                }
                break;
            case 1:
                // WRITE
                EditText editText = (EditText) v;
                empty = editText.getText().toString().isEmpty();
                break;
            default:
                break;
        }

        return empty;
    }


    /**
     * Returns false once the index passes the last question, leaving currentIndex one past the
     * end; the caller then finishes.
     */
    private boolean showNextQuestion() {
        /**
         * Método cambia la pantalla para mostrar la siguiente pregunta, es utilizado también para iniciar
         * el cuestionario (al inicio del mismo se coloca el indice en -1)
         * @param  none
         * @return bool
         */
        currentIndex++;
        // Primero revisamos que haya más preguntas que desplegar

        JSONObject question;
        try {
            question = questions.getJSONObject(currentIndex);
        } catch (JSONException e) {
            return false;
        }

        int questionType = getQuestionType(question);
        int layout = getLayoutForType(questionType);

        Scene mScene;
        Transition mTransition;
        // Scene and TransitionManager need API 19 and Slide needs API 21. So 21 and up slides in,
        // 19 to 20 uses ChangeBounds, and older versions swap views without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 >> Usaremos Scene y TransitionManager
            View v = View.inflate(this, layout, null);
            bindQuestion(v, questionType, currentIndex);
            mScene = new Scene(sceneRoot, v);
            mTransition = new Slide(Gravity.RIGHT);
            TransitionManager.go(mScene, mTransition);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            View v = View.inflate(this, layout, null);
            bindQuestion(v, questionType, currentIndex);
            sceneRoot.removeAllViews();
            sceneRoot.addView(v);
            // Standard para todos desde API 4
        } else {
            // Before API 21 a Scene only takes a ViewGroup as its layout, hence the cast. Every
            // question layout root must be a ViewGroup here.
            ViewGroup v = (ViewGroup) View.inflate(this, layout, null);
            bindQuestion(v, questionType, currentIndex);
            mScene = new Scene(sceneRoot, v);
            mTransition = new ChangeBounds();
            TransitionManager.go(mScene, mTransition);
        }

        // Obtenemos el textview donde se coloca la página
        TextView page = (TextView) findViewById(R.id.survey_page_number);
        // Shows a 1-based position: index 0 of 5 questions formats with 1 and 5.
        page.setText(String.format(getString(R.string.SURVEY_PAGE_NUMBER), currentIndex+1, questions.length()));

        return true;
    }


    /**
     * Handles the next button for both the intro and each question. An unanswered question asks
     * for confirmation first. The answer is recorded either way, then the next question is shown,
     * or after the last one the activity returns its result.
     */
    public void didTapPositiveButton (View v) {
        /**
         * Método que se ejecuta al dar click en el botón derecho
         * del lado de abajo.
         * @param  v              View           El view que manda a llamar
         * @return None
         */

        /**
         * identificadores
         *
         * R.id.survey_top_row se hace visible con View.VISIBLE.
         *
         */

        View topRow = findViewById(R.id.survey_top_row);
        // Made visible on every tap, starting with the one that leaves the intro.
        topRow.setVisibility(View.VISIBLE);

        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // Hides the soft keyboard a text answer may have opened before the view is replaced.
        if(focus != null) {
            assert keyboard != null;
            keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // isAnswerEmpty returns true at index -1, so the index check is what sends the intro tap
        // to the direct path.
        if(isAnswerEmpty(currentIndex) && currentIndex >= 0) {
            // No responde y no está todavía en la pantalla inicial

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Cancel only closes the dialog and keeps the same question. setCancelable(false)
            // means back or an outside touch cannot dismiss it.
            builder.setMessage(R.string.SURVEY_IGNORE_EMPTY_ANSWER)
                    .setPositiveButton(R.string.SURVEY_CONTINUE_NEXT_QUESTION, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int questionType = 0;
                            try {
                                questionType = getQuestionType(questions.getJSONObject(currentIndex));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            JSONObject answer = new JSONObject();
                            try {
                                // Each record is {"q_id": question id, "result": collectAnswer
                                // output}. It is collected before showNextQuestion replaces the
                                // input view.
                                answer.put("q_id", questions.getJSONObject(currentIndex).getString("id"));
                                answer.put("result", collectAnswer(questionType));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            answers.put(answer);

                            if(!showNextQuestion()) {
                                // No hay más preguntas: regresamos las respuestas
                                Intent returnIntent = new Intent();
                                try {
                                    // The result carries the campaign id and all answers as one
                                    // JSON string; nothing is sent earlier.
                                    returnIntent.putExtra("campaign_id", campaignData.getJSONObject("campaign").getString("id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                returnIntent.putExtra("answers", answers.toString());
                                setResult(RESULT_OK,returnIntent);
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(R.string.CANCEL, null)
                    .setCancelable(false);

            AlertDialog alert = builder.create();
            alert.show();

        } else {

            // Same recording and finishing steps as the confirmation path.
            int questionType = 0;
            try {
                questionType = getQuestionType(questions.getJSONObject(currentIndex));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject answer = new JSONObject();
            try {
                answer.put("q_id", questions.getJSONObject(currentIndex).getString("id"));
                answer.put("result", collectAnswer(questionType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The intro tap (index -1) has no question, so it records no answer.
            if (currentIndex >= 0) {
                answers.put(answer);
            }

            if(!showNextQuestion()) {
                // No hay más preguntas: regresamos las respuestas

                Intent returnIntent = new Intent();
                try {
                    returnIntent.putExtra("campaign_id", campaignData.getJSONObject("campaign").getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                returnIntent.putExtra("answers", answers.toString());
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onBackPressed() {
        /*
            Preguntamos al usuario si desea abandonar la encuesta.
         */
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.SURVEY_SHOULD_QUIT)
                .setPositiveButton(R.string.SURVEY_DO_NOT_QUIT, null)
                .setNegativeButton(R.string.SURVEY_QUIT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cerramos esta actividad con resultado cancelado
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Modo dialog
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Touches outside the window do not close the survey.
        setFinishOnTouchOutside(false);

        // Se ejectua el setContentView después de configurar la ventana
        setContentView(R.layout.activity_survey_activity_as_alert);

        // Retrieve data from previous activity
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String questionsData = extras.getString("campaign_questions");
            // A missing or unparsable extra falls back to an empty array or object. With no
            // questions, the first tap past the intro finishes at once.
            try {
                this.questions = new JSONArray(questionsData);
            } catch (Exception e) {
                this.questions = new JSONArray();
            }
            try {
                this.campaignData = new JSONObject(extras.getString("campaign_data"));
            } catch (Exception e) {
                this.campaignData = new JSONObject();
            }

        }

        // Se registr el array de respuestas, sólo se envía al finalizar
        this.answers = new JSONArray();

        // Obtenemos la ViewGroup para realizar los Scene y las trasiciones
        this.sceneRoot = (ViewGroup) findViewById(R.id.survey_activity_scene_root);

        // El índice inicia en -1, antes de la primera pregunta
        this.currentIndex = -1;


        // Preparamos la fuente
        Typeface roboto_bold = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Bold.ttf");
        Typeface roboto_regular = Typeface.createFromAsset(getAssets(), "fonts/roboto/RobotoCondensed-Regular.ttf");

        // Obtenemos el textview que muestra el nombre
        TextView campaignName = (TextView) findViewById(R.id.survey_activity_campaign_title);
        campaignName.setTypeface(roboto_bold);

        try {
            campaignName.setText(campaignData.getJSONObject("campaign").getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView intro = (TextView) findViewById(R.id.survey_intro_text);
        // Used when the campaign data has no provider name.
        String provider = "Filapp";

        try {
            provider = campaignData.getJSONObject("provider").getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Ponemos texto en la sección de introducción
        intro.setText(String.format(getString(R.string.SURVEY_INTRO_TEXT), provider));
        intro.setTypeface(roboto_regular);

        // Preparamos la fuente en los botones
        Button startButton = (Button) findViewById(R.id.survey_start_button);
        startButton.setTypeface(roboto_bold);

        Button nextBtn = (Button) findViewById(R.id.survey_next_page_bttn);
        nextBtn.setTypeface(roboto_bold);

        // Obtenemos la URL de la imagen
        String url = null;
        try {
            // url stays null when provider or logo_url is missing, and then only the default image
            // shows.
            url = campaignData.getJSONObject("provider").getString("logo_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Obtenemos las vista con la imagen
        NetworkImageView niv = (NetworkImageView) findViewById(R.id.survey_activity_campaign_logo);

        // Ponemos la imagen default del logo
        niv.setDefaultImageResId(R.drawable.ic_launcher);

        // Programamos la carga de la imagen si esta existe
        if(url != null) {
            RequestManager requestManager = RequestManager.getInstance(getApplicationContext());
            niv.setImageUrl(url, requestManager.getImageLoader());
            niv.setErrorImageResId(R.drawable.ic_launcher);
        }


    }
}
