/*
 * Builds a read-only summary screen for one survey that has already been filled in. It reads the
 * survey ids and status from the launching intent and loads the saved answers from SurveyDao. On
 * each resume it clears the answer area, loads the root questions in a background task and passes
 * them to renderQuestions on the UI thread. renderQuestions walks the list and builds one disabled
 * view block per question type, recursing into the dependent questions of chosen options.
 * Consecutive group rows are collected into a section that flushGroup or closeGroup inserts once
 * the group ends, and the group fields are shared state across that walk and its recursive calls.
 * A bottom sheet exports the content as a PDF or an image, and a successful export result closes
 * the screen.
 */
package com.quavebex.encuestasV2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.encuestasV2.model.AnswerRecord;
import com.quavebex.encuestasV2.model.ContactRecord;
import com.quavebex.encuestasV2.model.VisitRecord;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.MscUtils;

import app.db.SurveyDao;
import app.core.listener.ClickListener;
import app.export.ScreenshotExporter;
import logging.core.Logger;
import corp.msc.pro.R;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity that shows the stored answers without allowing edits; its views are rebuilt from
 * scratch on every onResume, so nothing rendered is kept across a pause.
 */
public class formularioResumenActivity extends AppCompatActivity {
    /**
     * Data access for answers, options, dependent questions, attachments and root questions;
     * onCreate creates it before any load runs.
     */
    private SurveyDao database;

    /**
     * Survey id from the intent; root and dependent questions are loaded with it, while the
     * answers use a separate resolved-survey id.
     */
    private int pollId;

    /**
     * Serializable survey object from the intent extras; its hint and text name the exported file
     * and fill the header, and it stays null when the extra is missing.
     */
    private QuestionData pollObject;

    /**
     * Saved answer rows for the resolved survey. onCreate loads them only when the status is
     * neither New nor Draft, and copyAnswers and addObservation read them on every render.
     */
    private List<ContactRecord> savedAnswers;

    /**
     * Request code passed to both the PDF and the image export; onActivityResult matches it to
     * close the screen after a successful share.
     */
    private final int requestCodeSharePDF = 1222;

    /**
     * pollLabel and summaryView are header views; bindHeaderLabels writes fixed texts into them.
     */
    private TextView pollLabel;
    private TextView summaryView;

    /**
     * Header views for the account, user and date captions, filled by bindHeaderLabels.
     */
    private TextView accountLabel;

    private TextView userLabel;

    private TextView dateLabel;

    /**
     * Header views that every renderQuestions call hides and clears.
     */
    private TextView titleView;

    private TextView parentQuestionView;

    /**
     * Opens the export chooser; setLoading disables it while an export runs.
     */
    private ExtendedFloatingActionButton shareButton;

    /**
     * Receives every top-level question block; onResume clears it before each render.
     */
    private LinearLayout answersLayout;

    /**
     * Overlay that setLoading shows and hides around an export.
     */
    private RelativeLayout progressLayout;

    /**
     * Section for the currently open group, which a status 6 question starts. closeGroup adds the
     * title, attachments, rows and observation to it, inserts it, then sets it back to null.
     */
    private LinearLayout sectionLayout;

    /**
     * Holds one row per member question of the open group; closeGroup adds it inside
     * sectionLayout.
     */
    private LinearLayout rowsLayout;

    /**
     * Params shared by sectionLayout, rowsLayout and the group title, with a 25 px top margin.
     */
    private LinearLayout.LayoutParams sectionParams;

    /**
     * Position of the open group, used as the question id for its attachments and observation;
     * closeGroup resets it to 0.
     */
    private int groupId = 0;

    /**
     * Question id that marks the members of the open group; -1 means no group is open. Only a
     * value above 0 makes flushGroup or the end of renderQuestions close the group.
     */
    private int activeGroupId = -1;

    /**
     * Number of answer options of the open group. Each member row scans columns 0 to this value,
     * with column 0 being the row label.
     */
    private int groupColumnCount = 0;

    /**
     * Row counter inside the open group. Row 0 is the group question itself and produces an empty
     * row; member questions start at 1.
     */
    private int rowIndex = 0;

    /**
     * Copied from the group question's synced flag; decides whether closeGroup adds an observation
     * field.
     */
    private boolean groupHasObservation = false;

    /**
     * Copied from the group question's active flag; decides whether closeGroup adds the group's
     * attachments.
     */
    private boolean groupHasAttachments = false;

    /**
     * Counts the option cells of every member row that has been built.
     */
    private int cellCount = 0;

    /**
     * Base directories for stored media, filled from MediaType in onCreate. File names saved with
     * the answers are appended to them.
     */
    private String imagePath = "";

    private String audioPath = "";

    private String videoPath = "";

    /**
     * Directory for survey attachments, read only after MediaType.Attachment has been given the
     * app files dir as its base path.
     */
    private String attachmentPath = "";

    /**
     * Fifth field of photo tags. It becomes "1" while a member row with the sent flag is built,
     * and goes back to "0" after each row and at the start of each media question.
     */
    private String tagSuffix = "0";

    /**
     * MATCH_PARENT width and WRAP_CONTENT height; used when most blocks and sections are inserted
     * into their parent.
     */
    private ViewGroup.LayoutParams wrapLayoutParams;

    /**
     * Title of the open group, shown as its label when closeGroup runs.
     */
    private String groupTitle = "";

    /**
     * Root questions of the survey, cached so that later resumes render without querying again.
     */
    private List<com.quavebex.encuestasV2.model.SurveyStatus> questions = new ArrayList<>();

    /**
     * Header captions parsed by bindHeaderLabels; null when parsing found none or failed.
     */
    Etiquetas labels;

    /**
     * Shows a bottom sheet with two exports of the R.id.scContent view. Both name the output hint
     * + "_" + text, so hint "Visita" and text "Tienda 12" give "Visita_Tienda 12". Loading stays
     * on until onActivityResult turns it off.
     */
    private void showShareSheet() {
        BottomSheetDialog bottomSheet = new BottomSheetDialog(formularioResumenActivity.this, 0);
        View chooserView = LayoutInflater.from(formularioResumenActivity.this).inflate(R.layout.poll_sharing_chooser_bottom_sheet, null);
        bottomSheet.setContentView(chooserView);
        MaterialCardView shareAsPDF = chooserView.findViewById(R.id.cvPDF);
        shareAsPDF.setOnClickListener(view -> {
            // Disables the share button and shows the overlay before the export starts;
            // onActivityResult reverses this whatever the result.
            setLoading(true);
            ScreenshotExporter.exportPdf(formularioResumenActivity.this, R.id.scContent, (pollObject.getHint() + "_" + (pollObject.getText())), requestCodeSharePDF);
        });
        MaterialCardView shareAsImage = chooserView.findViewById(R.id.cvImage);
        shareAsImage.setOnClickListener(view -> {
            setLoading(true);
            // Uses the same request code as the PDF path, so a successful image share also closes
            // the screen.
            ScreenshotExporter.shareImage(formularioResumenActivity.this, R.id.scContent, (pollObject.getHint() + "_" + (pollObject.getText())), requestCodeSharePDF);
        });
        AppCompatImageView close = chooserView.findViewById(R.id.ivClose);
        // Only the close icon dismisses the sheet; choosing an export leaves it open underneath.
        close.setOnClickListener(view -> bottomSheet.dismiss());
        bottomSheet.show();
    }

    /**
     * Builds the read-only answer field used by every question type: gray multi-line text capped
     * at 15 lines, wrapped instead of scrolling sideways, and disabled so it cannot be edited.
     */
    private EditText createAnswerField() {
        EditText editTmp = new EditText(this);
        editTmp.setTextColor(Color.GRAY);
        editTmp.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editTmp.setScrollContainer(true);
        editTmp.setHorizontallyScrolling(false);
        editTmp.setMaxLines(15);
        editTmp.setEnabled(false);
        return editTmp;
    }

    /**
     * Black 18 sp label used for question titles, group titles and the observation caption.
     */
    private TextView createLabel() {
        TextView textTmp = new TextView(this);
        textTmp.setTextColor(Color.BLACK);
        textTmp.setTextSize(18);
        return textTmp;
    }

    /**
     * Any returning activity clears the loading state, but only RESULT_OK for the share request
     * code closes the summary.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setLoading(false);
        if (requestCode == requestCodeSharePDF && resultCode == Activity.RESULT_OK) {
            closeScreen();
        }
    }

    /**
     * Closes with the slide-down exit animation after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeScreen();
    }

    /**
     * The order matters: extras are read before initViews because the header is filled from
     * pollObject, and bindHeaderLabels runs last because it writes to views that initViews finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formulario_resumen);
        Context context = getApplicationContext();

        database = new SurveyDao(context);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Stores the account extra in the shared Globals field, not in this activity.
            Globals.pendingCount = bundle.getInt("IdCuenta");
            pollId = bundle.getInt("IdEncuesta");

            // The status decides whether answers are loaded. For New or Draft, no resolved survey
            // is read and savedAnswers stays null.
            SurveyStatus status = SurveyStatus.fromValue(bundle.getInt("Estado"));
            pollObject = (QuestionData) bundle.getSerializable("ObjetoEncuesta");
            if (!status.equals(SurveyStatus.New) && !status.equals(SurveyStatus.Draft)) {
                int resolvedId = bundle.getInt("IdEncuestaResuelta");
                // Answers are loaded by the resolved-survey id, not by pollId.
                savedAnswers = database.loadResponseValues(resolvedId);
            }
        }

        // Shared insertion params for question blocks: full width, height of their content.
        wrapLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        initViews();

        // Applies the app's slide transition setup to this activity.
        AppComponents.dialogs.setupSlideTransitions(this);
        // Media directories are read once here; onResume reads the same MediaType values again to
        // create the folders.
        imagePath = MediaType.Image.getValue();

        audioPath = MediaType.Audio.getValue();

        videoPath = MediaType.Video.getValue();

        MediaType attachmentType = MediaType.Attachment;
        // The base path must be set before getValue so that attachmentPath points into this app's
        // files directory.
        attachmentType.setBasePath(getApplicationContext().getFilesDir().getAbsolutePath());

        attachmentPath = attachmentType.getValue();

        bindHeaderLabels();
    }

    /**
     * Rebuilds on every resume. Removing all views first stops blocks from being added twice, the
     * three media directories are created before the render checks files in them, and the load
     * task renders once the data is ready.
     */
    @Override
    protected void onResume() {
        super.onResume();
        answersLayout.removeAllViews();
        String imageDirectory = MediaType.Image.getValue();
        String audioDirectory = MediaType.Audio.getValue();
        String videoDirectory = MediaType.Video.getValue();
        FileManager.createDirectories(imageDirectory);
        FileManager.createDirectories(audioDirectory);
        FileManager.createDirectories(videoDirectory);
        new SummaryLoadTask().execute();
    }

    /**
     * bind the account, user and poll label to the header
     */
    @SuppressLint("SetTextI18n")
    public void bindHeaderLabels() {
        // Labels come from the order database of the appPedidos application object. Any failure,
        // including a cast to a different application class, is logged and leaves the header as
        // initViews set it.
        try {
            labels = MscUtils.parseEtiquetas(((appPedidos) getApplicationContext()).getOrderDatabase());
            // Without labels nothing is written here, so the header keeps its layout and initViews
            // texts.
            if (labels != null) {
                accountLabel.setText(labels.getLblCuenta().toLowerCase());
                userLabel.setText(labels.getLblUsuario());
                // The summary title combines a fixed prefix with the module name that
                // AppComponents returns for the dynamic-forms section.
                summaryView.setText("Resumen de " + AppComponents.dialogs.getModuleName(getApplicationContext(), Section.FormulariosDinamicos));
                dateLabel.setText("Fecha");
                // pollLabel is the same view (txtTituloEncuesta) that initViews filled with the
                // survey hint, so this line replaces that text whenever labels load.
                pollLabel.setText("Encuesta");
            }
        } catch (Exception exception) {
            Logger.logError(exception);
        }
    }

    /**
     * Finds the header and content views and wires the home and share buttons; it must run after
     * pollObject is read, because the header values come from it.
     */
    public void initViews() {
        accountLabel = findViewById(R.id.txtTituloCuenta);

        userLabel = findViewById(R.id.txtTituloUsuario);
        pollLabel = findViewById(R.id.txtTituloEncuesta);
        shareButton = findViewById(R.id.fbShareInformation);
        progressLayout = findViewById(R.id.contentProgress);
        summaryView = findViewById(R.id.tvResumen);
        ImageView homeButton = findViewById(R.id.btnCerrarEncuesta);
        // The home icon leaves the screen the same way as back and a successful export.
        homeButton.setOnClickListener(v -> closeScreen());

        TextView currentDate = findViewById(R.id.txtTituloFecha);
        TextView currentUsername = findViewById(R.id.txtUsuario);
        TextView currentAccount = findViewById(R.id.txtCuenta);
        TextView labelTitleCurrentSurvey = findViewById(R.id.txtTituloEncuesta);

        // Without a survey object, the date, user, account and survey title keep their layout
        // text.
        if (pollObject != null) {
            // The user name comes from the current user of the appPedidos application object.
            String username = ((appPedidos) this.getApplicationContext()).getCurrentUser().getName();
            // pollObject's label is passed through formatDateTimeDisplay to give the date shown.
            currentDate.setText(AppComponents.dialogs.formatDateTimeDisplay(pollObject.getLabel()));
            currentUsername.setText(username);
            currentAccount.setText(pollObject.getText());
            labelTitleCurrentSurvey.setText(pollObject.getHint());
        }

        parentQuestionView = findViewById(R.id.tvPreguntaPadre);
        titleView = findViewById(R.id.tvTitle);
        answersLayout = findViewById(R.id.llRespuestas);
        // ClickListener's onClicked gets the tap and opens the export chooser.
        shareButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View view) {
                showShareSheet();
            }
        });
    }

    /**
     * Finishes and overrides the exit animation; called from the home icon, back press and a
     * successful export.
     */
    public void closeScreen() {
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    /**
     * Keeps the share button disabled for as long as the progress overlay is visible, so a second
     * export cannot start during the first.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            shareButton.setEnabled(false);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);
            shareButton.setEnabled(true);
        }
    }

    // Metodos para el formulario--------------------------------------------------------------------

    /**
     * renderQuestions iterates the list to create questions for UI
     *
     * @param questions   list of questions
     * @param view        parent view
     * @param refresh     check if refresh view
     * @param identifier  value to identify the view, parent id
     * @param firstChild  value to determine the position to add in the view, position in parent
     */
    private void renderQuestions(List<com.quavebex.encuestasV2.model.SurveyStatus> questions, LinearLayout view, boolean refresh, int identifier, int firstChild) {
        // The header question views are hidden and cleared at the start of every call, including
        // recursive ones.
        parentQuestionView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        parentQuestionView.setText("");
        titleView.setText("");
        // Options of the last choice or group question. They are reloaded only for types 2, 3, 7
        // and 6; other types leave the list unchanged.
        List<AnswerRecord> answersKey = new ArrayList<>();
        // Insertion index in the parent view. Each finished block or closed group moves it on by
        // one, so blocks keep list order starting at firstChild.
        int currentChild = firstChild;
        for (com.quavebex.encuestasV2.model.SurveyStatus question : questions) {
            // Questions whose idQuestion equals the open group's id are rows of that group and go
            // to the else branch. Every status 6 question also goes there and opens a new group.
            if (question.idQuestion != activeGroupId && question.status != 6) {
                // Any open group ends before a standalone question and is inserted ahead of it, at
                // currentChild.
                currentChild = flushGroup(currentChild, view, refresh, identifier);
                int questionType = question.status;
                if (questionType == 2 || questionType == 7 || questionType == 3)
                    answersKey = database.loadAnswerOptions(question.position);
                switch (question.status) {
                    // The first saved record for this question supplies the text in its name
                    // field; without a record, the placeholder stays.
                    case 1: { // Text
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Every block after the first in its parent gets a 25 px top margin, so
                        // the first block sits flush.
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        // In recursive calls each block takes the parent question's id as its view
                        // id, which lets refreshChildren find these children by that id.
                        if (refresh)
                            container.setId(identifier);

                        TextView labelTmp = createLabel();

                        labelTmp.setText(label);
                        EditText editTmp = createAnswerField();

                        editTmp.setText("Pregunta opcional no respondida");

                        // Passing idAnswer 0 makes copyAnswers match on the question id alone.
                        List<ContactRecord> temp = copyAnswers(id, 0);

                        if (!temp.isEmpty()) {
                            editTmp.setText(temp.get(0).name);
                        }
                        // Applies italics only when the placeholder is still shown.
                        styleUnanswered(editTmp);
                        // Both branches add the label the same way; attachments go between the
                        // label and the answer.
                        if (attachment)
                            container.addView(labelTmp, parentParams);
                        else
                            container.addView(labelTmp, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        container.addView(editTmp);

                        // The observation field ends the block; sent is passed to it as the
                        // required flag for its tag.
                        if (obs)
                            addObservation(container, id, sent);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }
                    // Options were loaded above. The order here is label, attachments,
                    // observation, then the answer and its dependent questions, unlike the other
                    // types, where the observation comes last.
                    case 2: {
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        TextView labelTmp = createLabel();

                        labelTmp.setText(label);
                        EditText editTmp = createAnswerField();

                        editTmp.setText("Pregunta opcional no respondida");
                        container.addView(labelTmp, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        if (obs)
                            addObservation(container, id, sent);
                        // The answer field is only added for a chosen option, followed by its dependent questions
                        for (AnswerRecord answer : answersKey) {
                            // An option counts as chosen when a saved record has this question id
                            // and the option id as idType.
                            if (!copyAnswers(id, answer.idAnswer).isEmpty()) {
                                editTmp.setText(answer.value);
                                container.addView(editTmp);
                                // Dependent questions of the chosen option are looked up by pollId
                                // and option id, and rendered into this container right after the
                                // answer field.
                                List<com.quavebex.encuestasV2.model.SurveyStatus> children = database.loadDependentQuestions(pollId, answer.idAnswer);
                                if (!children.isEmpty()) {
                                    renderQuestions(children, container, true, id, container.getChildCount());
                                }
                            }
                        }
                        // When no option matched, the field was never added, so only the label,
                        // attachments and observation appear for this question.
                        styleUnanswered(editTmp);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }
                    // Chosen options split two ways. An option with dependent questions gets its
                    // own label, value field and child questions; all other chosen options are
                    // joined into one comma-separated field.
                    case 3: { // Multiple choice
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        EditText editTmp = createAnswerField();

                        if (attachment)
                            addAttachments(container, id);

                        boolean hasNested = false;
                        String mstr = "";
                        // Example: options A (with dependents), B and C are all saved and listed
                        // in that order. A gives a label, "A" and its children; B and C build mstr
                        // "B, C", shown under a second label.
                        for (AnswerRecord answer : answersKey) {
                            List<ContactRecord> temp = copyAnswers(id, answer.idAnswer);
                            if (!temp.isEmpty()) {
                                int idAnswer = answer.idAnswer;
                                List<com.quavebex.encuestasV2.model.SurveyStatus> children = database.loadDependentQuestions(pollId, idAnswer);
                                if (children.size() > 0) {
                                    // Nested question
                                    TextView labelTmp = createLabel();
                                    labelTmp.setText(label);
                                    container.addView(labelTmp);
                                    EditText etTmp = createAnswerField();
                                    etTmp.setText(answer.value);
                                    container.addView(etTmp);
                                    int mQuestion = answer.idQuestion;
                                    // refreshChildren inserts the children into the container
                                    // right after etTmp, because the container is etTmp's parent.
                                    refreshChildren(etTmp, answer.idAnswer, true, children);
                                    hasNested = true;
                                } else { // Normal question
                                    if (mstr.isEmpty())
                                        mstr = answer.value;
                                    else
                                        mstr = mstr + ", " + answer.value;
                                }
                            }
                        }
                        // With no dependent-bearing option chosen, one label is shown with either
                        // the joined values or the italic placeholder.
                        if (!hasNested) {
                            TextView labelTmp = createLabel();
                            labelTmp.setText(label);
                            container.addView(labelTmp);
                            if (mstr.isEmpty()) {
                                editTmp.setText("Pregunta opcional no respondida");
                                styleUnanswered(editTmp);
                                container.addView(editTmp);
                            } else {
                                editTmp.setText(mstr);
                                container.addView(editTmp);
                            }
                        } else {
                            // If dependent-bearing options were chosen and no plain ones, nothing
                            // more is added, so no unanswered placeholder appears for this
                            // question.
                            if (!mstr.isEmpty()) { // Nested and normal in the same question
                                TextView labelTmp = createLabel();
                                labelTmp.setText(label);
                                container.addView(labelTmp);
                                editTmp.setText(mstr);
                                container.addView(editTmp);
                            }
                        }
                        if (obs)
                            addObservation(container, id, sent);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }
                    // Label-only entry: bold text with no answer lookup, attachments or
                    // observation.
                    case 4: { // Labels
                        String label = question.label;
                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams;
                        parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        if (refresh)
                            container.setId(identifier);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        TextView labelTmp = createLabel();
                        labelTmp.setTypeface(labelTmp.getTypeface(), Typeface.BOLD);
                        labelTmp.setText(label);
                        container.addView(labelTmp, parentParams);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }
                    // Same lookup as the text type: the first saved record's name, or the
                    // placeholder if there is none.
                    case 5: {
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        TextView labelTmp = createLabel();

                        labelTmp.setText(label);
                        EditText editTmp = createAnswerField();

                        editTmp.setText("Pregunta opcional no respondida");

                        List<ContactRecord> temp = copyAnswers(id, 0);

                        if (!temp.isEmpty()) {
                            editTmp.setText(temp.get(0).name);
                        }
                        styleUnanswered(editTmp);
                        container.addView(labelTmp, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        container.addView(editTmp);

                        if (obs)
                            addObservation(container, id, sent);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }
                    // The saved record's idType holds the chosen option id, which is looked up in
                    // answersKey for the text shown; for example, idType 42 shows the value of the
                    // option whose idAnswer is 42.
                    case 7: { // Select
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        TextView labelTmp = createLabel();

                        labelTmp.setText(label);
                        EditText editTmp = createAnswerField();

                        editTmp.setText("Pregunta opcional no respondida");

                        List<ContactRecord> temp = copyAnswers(id, 0);
                        // -1 means no saved answer. An idType that matches no option keeps the
                        // placeholder, but its dependent questions are still loaded.
                        int idOption = -1;
                        if (!temp.isEmpty()) {
                            idOption = temp.get(0).idType;
                            for (int i = 0; i < answersKey.size(); i++) {
                                if (answersKey.get(i).idAnswer == idOption) {
                                    editTmp.setText(answersKey.get(i).value);
                                    break;
                                }
                            }
                        }
                        styleUnanswered(editTmp);
                        if (attachment)
                            container.addView(labelTmp, parentParams);
                        else
                            container.addView(labelTmp, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        container.addView(editTmp);

                        if (obs)
                            addObservation(container, id, sent);
                        view.addView(container, currentChild, wrapLayoutParams);
                        // Dependent questions of the chosen option are appended to this container
                        // after its observation, at the container's current child count.
                        if (idOption != -1) {
                            List<com.quavebex.encuestasV2.model.SurveyStatus> children = database.loadDependentQuestions(pollId, idOption);
                            if (children.size() > 0) {
                                renderQuestions(children, container, true, id, container.getChildCount());
                            }
                        }
                        currentChild++;
                        break;
                    }//select
                    // The saved name is resolved against imagePath and decoded into an ImageView
                    // when the file exists.
                    case 8: { // Photo
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        TextView labelQuestion = createLabel();
                        labelQuestion.setText(label);
                        tagSuffix = "0";
                        ImageView imageAnswer = new ImageView(this);
                        EditText hiddenAnswer = createAnswerField();
                        List<ContactRecord> answers = copyAnswers(id, 0);
                        String fileName = "";
                        if (!answers.isEmpty()) {
                            fileName = answers.get(0).name;
                            // The stored value may be the complete file path or only the file name
                            String fileToSearch = fileName.contains(imagePath) ? fileName : imagePath + fileName;
                            // A missing file, or one that BitmapFactory cannot decode, leaves the
                            // ImageView with no image.
                            if (FileManager.fileExists(fileToSearch)) {
                                Bitmap bmp = BitmapFactory.decodeFile(fileToSearch);
                                if (bmp != null) {
                                    fileName = answers.get(0).name;
                                    imageAnswer.setImageBitmap(bmp);
                                    imageAnswer.setBackgroundColor(Color.parseColor("#D9DEE2"));
                                }
                            }
                        }

                        // Whether the block counts as empty depends only on a saved name being
                        // present, not on the image having loaded.
                        boolean isEmpty = PollUtils.isBlank(fileName);
                        imageAnswer.setClickable(false);
                        // Comma-separated tag that starts with the question id and carries
                        // tagSuffix as its fifth field.
                        imageAnswer.setTag(id + ",,0,0," + tagSuffix + ",0");

                        if (attachment)
                            container.addView(labelQuestion, parentParams);
                        else
                            container.addView(labelQuestion, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        if (!isEmpty)
                            container.addView(imageAnswer);
                        else {
                            hiddenAnswer.setText("Pregunta opcional no respondida");
                            styleUnanswered(hiddenAnswer);
                            container.addView(hiddenAnswer);
                        }
                        if (obs)
                            addObservation(container, id, sent);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }//photo
                    // Only the file's existence under videoPath is checked; when it exists, an
                    // italic not-available message is shown instead of the media.
                    case 10: { // Video
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        TextView labelQuestion = createLabel();
                        labelQuestion.setText(label);
                        tagSuffix = "0";
                        EditText hiddenAnswer = createAnswerField();
                        List<ContactRecord> answers = copyAnswers(id, 0);
                        boolean isEmpty = true;
                        if (!answers.isEmpty()) {
                            String fileName = answers.get(0).name;
                            if (new File(videoPath + fileName).exists()) {
                                isEmpty = false;
                                hiddenAnswer.setText("No disponible en este formato, lo invitamos a visitar la versi\u00f3n web para ver el detalle");
                                styleUnanswered(hiddenAnswer);
                            }
                        }
                        if (attachment)
                            container.addView(labelQuestion, parentParams);
                        else
                            container.addView(labelQuestion, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        if (!isEmpty)
                            container.addView(hiddenAnswer);
                        else {
                            hiddenAnswer.setText("Pregunta opcional no respondida");
                            styleUnanswered(hiddenAnswer);
                            container.addView(hiddenAnswer);
                        }
                        if (obs)
                            addObservation(container, id, sent);
                        // An answered video block takes MATCH_PARENT height; an unanswered one
                        // wraps its content.
                        ViewGroup.LayoutParams toContainer = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isEmpty ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
                        view.addView(container, currentChild, toContainer);
                        currentChild++;
                        break;
                    }// Video
                    // A file found under audioPath shows the not-available message and stores the
                    // record's address in Globals.lastMessage.
                    case 9: { // Audio
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        TextView labelQuestion = createLabel();
                        labelQuestion.setText(label);
                        EditText answerQuestion = createAnswerField();
                        tagSuffix = "0";
                        TextView labelAddress = new TextView(this);
                        // Negative id derived from the question id (id 5 gives -6), used as the
                        // anchor for the BELOW rule on addressAnswer.
                        labelAddress.setId(id * -1 - 1);
                        TextView addressAnswer = new TextView(this);

                        labelAddress.setTextSize(16);
                        addressAnswer.setTextSize(16);

                        RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        paramsRelative.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                        paramsRelative.topMargin = 25;

                        RelativeLayout.LayoutParams paramsAnswerAddress = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        paramsAnswerAddress.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                        paramsAnswerAddress.addRule(RelativeLayout.BELOW, labelAddress.getId());
                        paramsAnswerAddress.topMargin = 15;

                        labelAddress.setLayoutParams(paramsRelative);
                        addressAnswer.setLayoutParams(paramsAnswerAddress);

                        RelativeLayout layoutLabels = new RelativeLayout(this);
                        RelativeLayout.LayoutParams paramLayoutLabels = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        layoutLabels.setLayoutParams(paramLayoutLabels);
                        List<ContactRecord> answers = copyAnswers(id, 0);

                        EditText hiddenAnswer = createAnswerField();
                        boolean isEmpty = true;
                        if (!answers.isEmpty()) {
                            String fileName = answers.get(0).name;
                            String fullPath = audioPath + fileName;
                            File file = new File(fullPath);

                            if (file.exists()) {
                                isEmpty = false;
                                answerQuestion.setText("No disponible en este formato, lo invitamos a visitar la versi\u00f3n web para ver el detalle");
                                styleUnanswered(answerQuestion);
                                Globals.lastMessage = answers.get(0).address;
                            }
                        }
                        if (attachment)
                            container.addView(labelQuestion, parentParams);
                        else
                            container.addView(labelQuestion, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        if (!isEmpty)
                            container.addView(answerQuestion);
                        else {
                            hiddenAnswer.setText("Pregunta opcional no respondida");
                            styleUnanswered(hiddenAnswer);
                            container.addView(hiddenAnswer);
                        }

                        // layoutLabels goes after the answer and before the observation.
                        container.addView(layoutLabels);
                        if (obs)
                            addObservation(container, id, sent);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }// Audio
                    // The saved name is decoded from imagePath; unlike the photo type, the block
                    // counts as answered only when decoding returns a bitmap.
                    case 11: {
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        TextView labelQuestion = createLabel();
                        labelQuestion.setText(label);
                        ImageView imageAnswer = new ImageView(this);
                        boolean isEmpty = true;
                        List<ContactRecord> answersChronometer = copyAnswers(id, 0);

                        // Tag with every field after the id fixed at 0; tagSuffix is not used
                        // here.
                        imageAnswer.setTag(id + ",," + "0,0,0,0");
                        EditText hiddenAnswer = createAnswerField();
                        if (!answersChronometer.isEmpty()) {
                            Bitmap bmp = BitmapFactory.decodeFile(imagePath + answersChronometer.get(0).name);
                            if (bmp != null) {
                                imageAnswer.setImageBitmap(bmp);
                                imageAnswer.setBackgroundColor(Color.parseColor("#D9DEE2"));
                                isEmpty = false;
                            }
                        }
                        imageAnswer.setClickable(false);
                        if (attachment)
                            container.addView(labelQuestion, parentParams);
                        else
                            container.addView(labelQuestion, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        if (!isEmpty)
                            container.addView(imageAnswer);
                        else {
                            hiddenAnswer.setText("Pregunta opcional no respondida");
                            styleUnanswered(hiddenAnswer);
                            container.addView(hiddenAnswer);
                        }

                        if (obs)
                            addObservation(container, id, sent);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }
                    // The stored value uses a dot and is shown with the device locale's decimal
                    // separator.
                    case 12: { // Numeric
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        TextView labelQuestion = createLabel();
                        labelQuestion.setText(label);
                        EditText editQuestion = createAnswerField();
                        editQuestion.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        editQuestion.setScrollContainer(true);
                        editQuestion.setHorizontallyScrolling(false);
                        editQuestion.setMaxLines(15);
                        editQuestion.setEnabled(false);
                        // Tag holds the question id followed by two zero fields and "nd".
                        editQuestion.setTag(id + "," + "0,0," + "nd");

                        // The input type and key listener are replaced with decimal-number
                        // settings; the field stays disabled.
                        editQuestion.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        editQuestion.setKeyListener(new DigitsKeyListener(false, true));

                        editQuestion.setText("Pregunta opcional no respondida");
                        List<ContactRecord> answers = copyAnswers(id, 0);
                        if (!answers.isEmpty()) {
                            // Stored "3.5" shows as "3,5" on a locale whose separator is a comma;
                            // only dots are replaced.
                            editQuestion.setText(answers.get(0).name.replace(".", String.valueOf(symbols.getDecimalSeparator())));
                        }
                        styleUnanswered(editQuestion);
                        if (attachment)
                            container.addView(labelQuestion, parentParams);
                        else
                            container.addView(labelQuestion, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        container.addView(editQuestion);

                        if (obs)
                            addObservation(container, id, sent);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }//numeric
                    // The field gets the question id as its view id and a tag of the id plus two
                    // zero fields.
                    case 13: { // Short text
                        String label = question.label;
                        int id = question.position;
                        boolean sent = question.sent;
                        boolean obs = question.synced;
                        boolean attachment = question.active;

                        LinearLayout container = new LinearLayout(this);
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (currentChild > 0)
                            parentParams.setMargins(0, 25, 0, 0);
                        container.setLayoutParams(parentParams);
                        container.setOrientation(LinearLayout.VERTICAL);
                        if (refresh)
                            container.setId(identifier);

                        TextView labelQuestion = createLabel();
                        labelQuestion.setText(label);
                        EditText editText = createAnswerField();
                        editText.setId(id);
                        editText.setText("");
                        List<ContactRecord> answers = copyAnswers(id, 0);

                        if (!answers.isEmpty()) {
                            editText.setText(answers.get(0).name);
                        } else
                            editText.setText("Pregunta opcional no respondida");
                        styleUnanswered(editText);
                        editText.setTag(id + "," + "0,0");
                        if (attachment)
                            container.addView(labelQuestion, parentParams);
                        else
                            container.addView(labelQuestion, parentParams);
                        if (attachment)
                            addAttachments(container, id);
                        container.addView(editText);

                        if (obs)
                            addObservation(container, id, sent);
                        view.addView(container, currentChild, wrapLayoutParams);
                        currentChild++;
                        break;
                    }//short text
                }//switch
            } else {
                // A status 6 question closes any open group, resets the row counter, loads its
                // options as columns and starts new section and row layouts, then falls through to
                // build row 0.
                if (question.status == 6) {
                    currentChild = flushGroup(currentChild, view, refresh, identifier);
                    rowIndex = 0;
                    answersKey = database.loadAnswerOptions(question.position);
                    activeGroupId = question.position;
                    // The column count equals the option count, so the loop below covers the label
                    // column plus one column per option.
                    groupColumnCount = answersKey.size();
                    groupTitle = question.label;
                    groupId = question.position;
                    groupHasObservation = question.synced;
                    groupHasAttachments = question.active;
                    sectionLayout = new LinearLayout(this);
                    rowsLayout = new LinearLayout(this);
                    sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    sectionParams.setMargins(0, 25, 0, 0);
                    sectionLayout.setLayoutParams(sectionParams);
                    sectionLayout.setOrientation(LinearLayout.VERTICAL);
                    rowsLayout.setLayoutParams(sectionParams);
                    rowsLayout.setOrientation(LinearLayout.VERTICAL);
                }
                int questionType = question.status;

                String groupName = question.label;
                // Row 0, the group question itself, builds an empty row; only later rows get a
                // label and an answer.
                int rowNumber = rowIndex;

                int questionId = question.position;
                boolean sendData = question.sent;

                LinearLayout rowModule = new LinearLayout(this);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowModule.setLayoutParams(rowParams);
                rowModule.setOrientation(LinearLayout.VERTICAL);
                String groupValue = "";
                // Example with options A, B and C: columns run from 0 to 3. Column 0 adds the row
                // label and moves on; columns 1 to 3 check A, B and C.
                for (int column = 0; column <= groupColumnCount; column++) {
                    TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    cellParams.column = column;
                    if (rowNumber != 0) {
                        if (column == 0) {
                            cellParams.width = 400;
                            cellParams.rightMargin = 1;
                            cellParams.leftMargin = 1;
                            cellParams.bottomMargin = 1;
                            cellParams.topMargin = 1;
                            LinearLayout tempFirstCell = new LinearLayout(this);
                            tempFirstCell.setLayoutParams(rowParams);
                            TextView labelGroup = createLabel();
                            labelGroup.setTextSize(16);
                            labelGroup.setText(groupName);
                            tempFirstCell.addView(labelGroup);
                            // A row with the sent flag sets tagSuffix to "1" until the row is
                            // finished.
                            if (sendData)
                                tagSuffix = "1";
                            rowModule.addView(tempFirstCell);
                            continue;
                        } else {
                            cellParams.width = 200;
                            cellParams.rightMargin = 1;
                            cellParams.leftMargin = 1;
                            cellParams.bottomMargin = 1;
                            cellParams.topMargin = 1;
                            cellParams.gravity = Gravity.CENTER;
                            // A type 2 row keeps only the last chosen option because a later match
                            // overwrites; other rows join every chosen option. With A and C saved,
                            // type 2 shows "C" and the others show "A, C".
                            if (questionType == 2) {
                                List<ContactRecord> temp = copyAnswers(questionId, answersKey.get(column - 1).idAnswer);
                                if (!temp.isEmpty()) {
                                    groupValue = answersKey.get(column - 1).value;
                                }
                            } else {
                                List<ContactRecord> temp = copyAnswers(questionId, answersKey.get(column - 1).idAnswer);
                                if (!temp.isEmpty()) {
                                    if (groupValue.isEmpty())
                                        groupValue = answersKey.get(column - 1).value;
                                    else
                                        groupValue = groupValue + ", " + answersKey.get(column - 1).value;
                                }
                            }
                            cellCount++;
                        }
                    }
                }
                // Each member row ends with one read-only field holding the combined value or the
                // placeholder.
                if (rowNumber != 0) {
                    EditText userValue = createAnswerField();

                    if (groupValue.isEmpty())
                        groupValue = "Pregunta opcional no respondida";
                    userValue.setText(groupValue);
                    styleUnanswered(userValue);
                    rowModule.addView(userValue);
                }
                rowsLayout.addView(rowModule);
                // Resets the suffix so the next row or photo tag starts at "0".
                tagSuffix = "0";
                rowIndex++;
            }//else
        }
        // A group still open when the list ends is inserted at the final position; a group whose
        // position is 0 or below is not closed here.
        if (activeGroupId > 0) {
            closeGroup(currentChild, view, refresh, identifier, groupHasObservation, groupHasAttachments);
        }
    }

    /**
     * Closes the open group, if any, at currentChild, and returns the next insertion position.
     */
    private int flushGroup(int currentChild, LinearLayout view, boolean refresh, int identifier) {
        // Closing inserts the section at currentChild, so the next block goes one index later;
        // currentChild 3 places the group at 3 and returns 4.
        if (activeGroupId > 0) {
            closeGroup(currentChild, view, refresh, identifier, groupHasObservation, groupHasAttachments);
            return currentChild + 1;
        }
        return currentChild;
    }

    /**
     * shows the placeholder texts for unanswered or unavailable answers in italics
     *
     * @param textView view holding the answer text
     */
    private void styleUnanswered(TextView textView) {
        // Exact match against the two placeholder texts; any other text keeps the normal style.
        if (textView.getText().toString().equals("Pregunta opcional no respondida") || textView.getText().toString().equals("No disponible en este formato, lo invitamos a visitar la versi\u00f3n web para ver el detalle")) {
            textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
        }
    }

    /**
     * add the group label and the table data to the UI
     *
     * @param pos        postion in the parent layout
     * @param layout     parent layout
     * @param updateView check if is necesary to set new id
     * @param parentId   parent id
     * @param observacion adds the observation field of the group
     * @param adjuntos    adds the attachments of the group
     */
    private void closeGroup(int pos, LinearLayout layout, boolean updateView, int parentId, boolean observacion, boolean adjuntos) {
        // Order inside the section is title, attachments, rows, observation; the observation is
        // never marked required here.
        TextView textGroupName = createLabel();
        textGroupName.setText(groupTitle);
        // Only recursive renders give the section the parent question's id.
        if (updateView)
            sectionLayout.setId(parentId);
        sectionLayout.addView(textGroupName, sectionParams);
        if (adjuntos)
            addAttachments(sectionLayout, groupId);
        sectionLayout.addView(rowsLayout);
        if (observacion)
            addObservation(sectionLayout, groupId, false);
        layout.addView(sectionLayout, pos, wrapLayoutParams);
        // Clearing the group state lets the next status 6 question start a fresh group and stops
        // flushGroup from inserting this one again; rowsLayout is replaced when the next group
        // opens.
        sectionLayout = null;
        sectionParams = null;
        activeGroupId = -1;
        groupTitle = "";
        rowIndex = 0;
        groupHasObservation = false;
        groupHasAttachments = false;
        groupId = 0;
    }

    /**
     * add the object of observation (text) with the correspond tag
     *
     * @param containerView LinearLayout to display in UI
     * @param id          id of the parent view
     * @param isRequired    to check if the question is mandatory or not
     */
    private void addObservation(LinearLayout containerView, int id, boolean isRequired) {
        // The required flag becomes the second field of the tag; the third field is always 1.
        String requiredIndicator = isRequired ? "1" : "0";
        TextView label = createLabel();
        label.setText(getString(R.string.poll_field_observation_label));
        EditText answerView = createAnswerField();
        // Unlike answer fields, observation text is black.
        answerView.setTextColor(Color.BLACK);
        answerView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        answerView.setScrollContainer(true);
        answerView.setHorizontallyScrolling(false);
        answerView.setMaxLines(15);
        answerView.setEnabled(false);
        answerView.setTag(id + "," + requiredIndicator + ",1");
        int index = 0;
        // Uses the first saved record for this id that has a non-blank email. The observation text
        // is stored in email, which copyAnswers does not copy, so savedAnswers is read directly.
        for (; index < savedAnswers.size(); index++) {
            if (savedAnswers.get(index).id == id && savedAnswers.get(index).email != null && !PollUtils.isBlank(savedAnswers.get(index).email.trim())) {
                answerView.setText(savedAnswers.get(index).email);
                break;
            }
        }
        // The label and the field are always added, even when no observation was saved and the
        // field stays empty.
        containerView.addView(label);
        containerView.addView(answerView);
    }

    /**
     * addAttachments displays the images or place holders for the attachments of a survey
     *
     * @param layout   LinearLayout to display in UI
     * @param id        id of the parent view
     */
    private void addAttachments(LinearLayout layout, int id) {
        // Attachments are loaded by question id; each record's subject holds the file name.
        List<VisitRecord> attachments = database.loadAttachments(id);
        for (VisitRecord attachment : attachments) {
            ImageView imageView = new ImageView(this);
            // Only type 1 gets a bitmap; other types add an ImageView with no image but the same
            // tag.
            if (attachment.type == 1) { //Image
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap;
                // A missing file shows the not-found drawable and gets a click listener.
                if (FileManager.fileExists(attachmentPath + attachment.subject)) {
                    bitmap = BitmapFactory.decodeFile(attachmentPath + attachment.subject, options);
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attachment_not_found, options);
                    imageView.setOnClickListener(new AttachmentNotFoundListener(getApplicationContext()));
                }
                imageView.setImageBitmap(bitmap);
            }
            // Tag ends in 1, while the answer image tags built above end in 0.
            imageView.setTag(id + "," + attachment.subject + ",0,0,0,1");
            layout.addView(imageView);
        }
    }

    /**
     * refreshChildren call to override the view (child)
     *
     * @param parentView parent view of the question
     * @param id       id of the question
     * @param refresh    check if is necessary to refresh the view (aka repaint view)
     * @param form       list of data
     * @return true if the child questions were rendered
     */
    public boolean refreshChildren(View parentView, int id, boolean refresh, List form) {
        // The parent of parentView must be a LinearLayout; the children are inserted just after
        // parentView.
        LinearLayout parent = (LinearLayout) parentView.getParent();
        boolean rendered = false;
        if (refresh && form.size() > 0) {
            // Recursive render with refresh set, so each child block takes id as its view id.
            renderQuestions(form, parent, true, id, parent.indexOfChild(parentView) + 1);
            rendered = true;
        } else if (form.size() > 0) {
            for (int i = 0; i < form.size(); i++) {
                parent.removeView(parent.findViewById(id));
            }
        }
        return rendered;
    }

    /**
     * copyAnswers creates a copy of the first saved answer that matches
     *
     * @param id       id of the initial position
     * @param idAnswer id of the answer position
     * @return list with the copied answer, empty when none matches
     */
    private List<ContactRecord> copyAnswers(int id, int idAnswer) {
        // Returns at most one record, because the loop stops at the first match.
        List<ContactRecord> tempContactRecords = new ArrayList<>();
        for (ContactRecord contRec : savedAnswers) {
            // A positive idAnswer also requires idType to match; 0 or less matches on question id
            // alone. (7, 0) returns the first record with id 7, while (7, 3) needs id 7 and idType
            // 3.
            if (idAnswer > 0) {
                if (contRec.id == id && contRec.idType == idAnswer) {
                    // Copies id, idType, name, phone and address only; email is not copied.
                    ContactRecord answer = new ContactRecord();
                    answer.id = contRec.id;
                    answer.idType = contRec.idType;
                    answer.name = contRec.name;
                    answer.phone = contRec.phone;
                    answer.address = contRec.address;
                    tempContactRecords.add(answer);
                    break;
                }
            } else {
                if (contRec.id == id) {
                    ContactRecord answer = new ContactRecord();
                    answer.id = contRec.id;
                    answer.idType = contRec.idType;
                    answer.name = contRec.name;
                    answer.phone = contRec.phone;
                    answer.address = contRec.address;
                    tempContactRecords.add(answer);
                    break;
                }
            }
        }
        return tempContactRecords;
    }

    /**
     * SummaryLoadTask load the information of a survey in background
     */
    @SuppressLint("StaticFieldLeak")
    private class SummaryLoadTask extends AsyncTask {

        /**
         * Blocking progress dialog shown while loading; it stays null if showing it failed.
         */
        private AlertDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Root questions are queried only when the cache is empty, so later resumes reuse the
            // first result.
            if (questions.isEmpty())
                questions = database.loadRootQuestions(pollId);
            return "";
        }

        @Override
        protected void onPostExecute(Object object) {
            // Runs on the UI thread, so views can be built here; renders the root questions from
            // index 0 of answersLayout with no parent id.
            renderQuestions(questions, answersLayout, false, 0, 0);
            try {
                // Errors on dismiss, including a null dialog, are logged and do not stop the
                // screen.
                progressDialog.dismiss();
            } catch (Exception exception) {
                Logger.logError(exception);
            }

        }

        @Override
        protected void onPreExecute() {
            try {
                // Indeterminate and not cancelable, so the user waits until onPostExecute
                // dismisses it.
                progressDialog = ProgressDialog.show(formularioResumenActivity.this, "", getResources().getString(R.string.cargando), true, false);
            } catch (Exception exception) {
                Logger.logError(exception);
            }
        }
    }

}
