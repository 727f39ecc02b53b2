/*
 * Runs one survey as a paged form: an account step, an introduction screen, then one question per
 * screen taken from `questions` at `currentIndex`. cargarPregunta rebuilds each screen from the
 * answers held in the shared `respuestas` list. almacenarRespuestas reads the widgets in
 * llRespuestas back into that list before every move or automatic save, so both must agree on
 * which child views exist and in what order. Camera, recorder and scanner results come back
 * through onActivityResult or a broadcast and are stored at once. Leaving or finishing goes
 * through the action codes of handleAction, and insertarEncuesta writes `respuestas` through
 * SurveyDao and may start the send task.
 */
package com.quavebex.encuestasV2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.quavebex.barscanner.BarScannerActivity;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.NotificationRestriction;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.helpers.AppHelper;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.encuestasV2.model.AnswerRecord;
import com.quavebex.encuestasV2.model.ContactRecord;
import com.quavebex.encuestasV2.model.VisitRecord;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.permission.PermissionManager;
import com.quavebex.permission.PermissionResultListener;
import com.quavebex.util.AnalyticsLogger;
import com.quavebex.util.MscUtils;

import core.data.scan.ScanResult;
import app.db.DataDao;
import app.db.OrderDatabase;
import app.db.SurveyDao;
import app.sync.remote.SurveySyncService;
import app.records.LocationSnapshot;
import corp.msc.pro.R;
import logging.core.Logger;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps all survey state in instance fields. The phase flags selectingAccount and
 * showingIntroduction decide whether a navigation step acts on the account list, the introduction,
 * or the question at currentIndex. It implements PermissionResultListener so that
 * onPermissionResult can go on to the camera, recorder or scanner once a permission request is
 * answered.
 */
public class frmEncuesta extends Activity implements PermissionResultListener {

	/**
	 * These media widgets are created again by their loader each time a question of that type is
	 * built. onActivityResult and the signature receiver update whichever instance the last load
	 * created.
	 */
	public ImageView imgFirma;
	public ImageView imgFoto;
	public ImageView imgAudio;
	public ImageView imgVideo;
	public ImageView imgLector;

	/**
	 * btnAceptar is bound to the flright view and gets the search listener. The account steps show
	 * and hide it together with the list.
	 */
	public FrameLayout btnAceptar;
	public FrameLayout btnCancel;
	/**
	 * Progress bar shown around the account query in loadAccountList.
	 */
	public FrameLayout pBar;
	public FrameLayout btnPrevious;
	public FrameLayout btnNext;

	/**
	 * Created by cargarPreguntaAudio and updated by the audio result to show the recording's
	 * duration and date.
	 */
	private TextView tvDuration;
	private TextView tvDateTime;

	/**
	 * Created by cargarPreguntaLector. The scan result writes the code here, and the type-13
	 * branch of almacenarRespuestas reads it back as the answer's name.
	 */
	private EditText txtCodigo;
	EditText txtBuscar;

	/**
	 * Survey definition id from the IdEncuesta extra. Questions are loaded for it when the
	 * introduction is left.
	 */
	int idEncuesta = 0;
	private int idUsuario;
	/**
	 * Row id of the stored answered survey. It stays 0 until insertarEncuesta inserts one, unless
	 * a draft passed its id in. handleAction deletes that row's details when the user leaves with
	 * no answers.
	 */
	int idEncuestaResuelta = 0;
	/**
	 * For surveys that are neither New nor Draft, the id whose saved answers onCreate loads.
	 * insertarEncuesta also sets it after every save, and the missing-file check uses it.
	 */
	private int idEncuestaGuardada = 0;
	/**
	 * Index into `questions`. verificarPreguntaActual may move it further to skip hidden child
	 * questions, in the direction given by movingBack.
	 */
	int currentIndex = 0;
	/**
	 * Only reset to 0 once a grid is fully answered. preguntaAnterior reads currentIndex 0
	 * together with gridIndex 0 as "on the first question".
	 */
	int gridIndex = 0;
	/**
	 * Result code of the last video recording. onPostResume shows the camera-failure dialog when
	 * it equals -2, then resets it to 0 so the dialog appears once.
	 */
	private int cameraResult = 0;

	/**
	 * Main question text. It shows the note when the question has one and the label otherwise, and
	 * it also holds the introduction and account prompts.
	 */
	private TextView tvPreguntaPadre;
	private TextView tvTitle;
	/**
	 * The two required markers: the parent one sits beside the main text and the child one beside
	 * the subtitle used when a note is present.
	 */
	private TextView tvRequeridoPadre;
	private TextView tvRequeridoHija;
	TextView tvNomEncuesta;

	/**
	 * Fetched in onCreate. Both keyboard helpers use it, so it must exist before any question is
	 * built.
	 */
	private InputMethodManager inputMethodManager;

	// Pantalla de selección de cuenta / introducción
	Boolean selectingAccount = true;
	/**
	 * Container for the current question's widgets. Readers in almacenarRespuestas find answer
	 * views by type and order among its children. Attachments therefore come first, answer widgets
	 * next and the observation field last.
	 */
	private LinearLayout llRespuestas;
	/**
	 * True while the introduction is shown. cargarPregunta and almacenarRespuestas do nothing in
	 * this phase.
	 */
	Boolean showingIntroduction = false;
	/**
	 * Scratch flag for almacenarRespuestas. A branch sets it when it stores an answer, and it is
	 * reset to false after the switch completes. An early return leaves it as it was.
	 */
	private Boolean answered = false;
	/**
	 * Set by preguntaAnterior and cleared by preguntaSiguiente. While true, the required-answer
	 * and configuration checks don't block, and verificarPreguntaActual skips hidden questions
	 * backwards.
	 */
	Boolean movingBack = false;
	/**
	 * Set when a signature image is loaded or received. It tells almacenarRespuestas to replace
	 * the stored signature answer, and that store clears it again.
	 */
	private Boolean signatureTaken = false;
	private DataDao dataDao;
	private OrderDatabase orderDatabase;
	private Context context;
	private AlertDialog dialog;
	/**
	 * Set only when a photo file decodes. The type-11 branch stores the answer while it is true
	 * and then clears it.
	 */
	private Boolean photoTaken = false;
	private Boolean audioRecorded = false;
	private Boolean videoRecorded = false;
	/**
	 * True when the scanner field holds a code from a scan or from a saved answer. False after an
	 * invalid scan, which makes the type-13 branch drop the answer.
	 */
	private Boolean codeScanned = false;

	private String nombreEncuesta;
	private String introduccion;
	/**
	 * Base folder for the question's own attachment files. onCreate builds it from the app's
	 * internal files directory.
	 */
	String attachmentFolder = "";
	private String signatureFileName = "";
	/**
	 * Generated file names that the camera, recorder and video screens write to. They are reset to
	 * "" after each store, and the next load sets them again.
	 */
	private String photoFileName = "";
	private String audioFileName = "";
	private String videoFileName = "";
	/**
	 * Duration text in mm:ss form. It is stored in the audio answer's phone field.
	 */
	private String audioDuration = "";
	/**
	 * Captured once in onCreate and later passed to insertResolvedSurvey as the start date.
	 */
	private String fechaInicio;
	/**
	 * Start coordinates taken from the launching intent and saved with the resolved survey. End
	 * coordinates are read at save time instead.
	 */
	private String latitudInicio = "";
	private String longitudInicio = "";
	private com.quavebex.encuestasV2.model.SurveyStatus currentQuestion;
	/**
	 * Questions in display order. The list is loaded once, the first time the introduction is
	 * left.
	 */
	List<com.quavebex.encuestasV2.model.SurveyStatus> questions = new ArrayList<com.quavebex.encuestasV2.model.SurveyStatus>();
	/**
	 * Rows of the grid question being shown. They are loaded as children of its position and
	 * cleared once the grid is answered, or when the introduction is shown.
	 */
	private List<com.quavebex.encuestasV2.model.SurveyStatus> gridQuestions = new ArrayList<com.quavebex.encuestasV2.model.SurveyStatus>();
	/**
	 * When non-empty, the grid loader and reader use this list for the rows instead of
	 * gridQuestions.
	 */
	private List<com.quavebex.encuestasV2.model.SurveyStatus> filteredGridQuestions = new ArrayList<com.quavebex.encuestasV2.model.SurveyStatus>();
	/**
	 * Options of the loaded question in database order. The closed, multiple, combo and grid
	 * readers map each widget's position back to an index in this list.
	 */
	private List<AnswerRecord> answerOptions = new ArrayList<AnswerRecord>();
	/**
	 * The question whose widgets are in llRespuestas, which almacenarRespuestas dispatches on. It
	 * is null until the first question is shown, and storing then does nothing.
	 */
	private com.quavebex.encuestasV2.model.SurveyStatus loadedQuestion;
	/**
	 * Saved values of loadedQuestion flattened into strings. cargarPregunta rebuilds it, and each
	 * loader reads fixed positions from it.
	 */
	private List<String> respuestasPregunta;
	SurveyDao surveyDao;
	AnalyticsLogger analytics;
	Bundle analyticsParams;
	Etiquetas etiquetas;
	/**
	 * Remember which action asked for a permission, so onPermissionResult knows what to open after
	 * a grant.
	 */
	private boolean cameraRequested = false;
	boolean videoRequested = false;
	/**
	 * Progress dialog created by Envia before the sync and dismissed when it finishes.
	 */
	private AlertDialog progressDialog;
	long timestamp = 0L;

	/**
	 * View that mostrarTeclado gave focus to. ocultarTeclado hides the keyboard from it first and
	 * then clears it.
	 */
	public View focusedView = null;

	ListView lvCuentas = null;
	ScrollView scContent = null;

	TextView tvTitleCuenta = null;
	/**
	 * State of the answered survey as a whole, not of a question. isUnsaved() enables editing, the
	 * keyboard and the back-key dialog, and confirmarSalida branches on its ordinal.
	 */
	SurveyStatus status = null;
	private String imageFolder = "";
	private String audioFolder = "";
	private String videoFolder = "";

	/**
	 * Default toast for an empty account choice. loadLabels replaces it with the configured
	 * account label.
	 */
	String selectAccountMessage = "Debe seleccionar un elemento de la lista de cuentas para aplicarle la encuesta";

	/**
	 * Working copy of every answer. In each ContactRecord, id holds the question position and
	 * idType the chosen option. name holds text, a date or a file name, phone and address hold the
	 * audio duration and date, and email holds the observation text.
	 */
	List<ContactRecord> respuestas;

	private Toast toast = null;

	String logPrefix = "";

	public frmEncuesta() {
		super();
	}

	/**
	 * Back navigation. On the account step it only fixes the buttons. From the introduction it
	 * returns to the account list. From the first question it stores and shows the introduction.
	 * Otherwise it stores and steps back one question. movingBack is set first so the required
	 * checks don't block.
	 */
	static void preguntaAnterior(frmEncuesta encuesta) {
		appPedidos.currentMethod = encuesta.logPrefix + "preguntaAnterior()";
		encuesta.btnPrevious.setVisibility(View.VISIBLE);
		encuesta.btnNext.setVisibility(View.VISIBLE);
		encuesta.movingBack = true;
		if (encuesta.selectingAccount) {
			encuesta.btnPrevious.setVisibility(View.GONE);
			encuesta.btnNext.setVisibility(View.VISIBLE);
		} else if (encuesta.showingIntroduction) {
			encuesta.selectingAccount = true;
			encuesta.showingIntroduction = false;
			encuesta.showAccountSelection();
		} else {
			// Index 0 with gridIndex 0 is the first question. Storing here ignores the result
			// because the introduction is shown either way.
			if (encuesta.currentIndex == 0 && encuesta.gridIndex == 0) {
				encuesta.almacenarRespuestas(false);
				encuesta.showingIntroduction = true;
				encuesta.showIntroduction();
			} else {
				// Even when going back, a main text longer than 500 characters still fails, and
				// the user stays on this question.
				if (!encuesta.almacenarRespuestas(false)) {
					return;
				}
				// cargarPregunta runs verificarPreguntaActual, which keeps decrementing past child
				// questions whose parent option isn't answered, because movingBack is true.
				encuesta.currentIndex--;
				encuesta.cargarPregunta();
			}
			encuesta.cancelToast();
		}
	}

	/**
	 * Forward navigation. The account step needs a chosen account and the introduction loads the
	 * questions. On a question it stores with validation messages, then either moves on or, on the
	 * last question, opens the finish dialogs.
	 */
	static void preguntaSiguiente(frmEncuesta encuesta) {
		appPedidos.currentMethod = encuesta.logPrefix + "preguntaSiguiente()";
		try {
			if (!encuesta.selectingAccount && !encuesta.showingIntroduction) {
				// Handles the last question first. A question with `sent` set, which marks it
				// required, must store successfully before confirmarSalida. A question without it
				// goes straight to confirmarSalida only when the survey is no longer editable.
				// Errors are logged and the normal flow below continues.
				if (encuesta.questions.get(encuesta.currentIndex).sent) {
					boolean confirmed;
					encuesta.movingBack = false;
					try {
						if (encuesta.currentIndex == encuesta.questions.size() - 1
								&& encuesta.almacenarRespuestas(false)) {
							encuesta.confirmarSalida(true);
							confirmed = true;
						} else {
							confirmed = false;
						}
					} catch (Exception e) {
						Logger.logException(e);
						confirmed = false;
					}
					if (confirmed) {
						return;
					}
				} else if (!encuesta.status.isUnsaved() && encuesta.currentIndex == encuesta.questions.size() - 1) {
					encuesta.confirmarSalida(true);
					return;
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		// Both buttons are hidden while the step runs and shown again at the end. Early returns
		// restore only the buttons that their screen needs.
		encuesta.btnPrevious.setVisibility(View.GONE);
		encuesta.btnNext.setVisibility(View.GONE);
		encuesta.movingBack = false;
		if (encuesta.selectingAccount) {
			// Globals.pendingCount carries the chosen account id, seeded from the IdCuenta extra.
			// Zero or less counts as no account, so the user stays on the list.
			int account = Globals.pendingCount;
			if (account <= 0) {
				encuesta.tMsgbox(encuesta.selectAccountMessage);
				encuesta.btnNext.setVisibility(View.VISIBLE);
				return;
			}
			// Saves the chosen account, with Globals.lastError alongside it, on the
			// resolved-survey row before the list is hidden.
			encuesta.surveyDao.updateResolvedAccount(encuesta.idEncuestaResuelta, account, Globals.lastError);
			encuesta.btnPrevious.setVisibility(View.VISIBLE);
			encuesta.selectingAccount = false;
			encuesta.showingIntroduction = true;
			encuesta.lvCuentas.setVisibility(View.GONE);
			encuesta.tvTitleCuenta.setVisibility(View.GONE);
			encuesta.scContent.setVisibility(View.VISIBLE);
			encuesta.btnAceptar.setVisibility(View.GONE);
			encuesta.showIntroduction();
		} else if (encuesta.showingIntroduction) {
			encuesta.showingIntroduction = false;
			appPedidos.currentMethod = encuesta.logPrefix + "cargarListaPreguntas()";
			// Questions are loaded only once. Coming back through the introduction reuses the list
			// and the current index.
			if (encuesta.questions.isEmpty()) {
				encuesta.questions = encuesta.surveyDao.loadVisibleQuestions(encuesta.idEncuesta);
			}
			encuesta.cargarPregunta();
		} else {
			// A failed store keeps the user on the question. Both buttons come back because the
			// normal restore at the end is skipped.
			if (!encuesta.almacenarRespuestas(false)) {
				encuesta.btnPrevious.setVisibility(View.VISIBLE);
				encuesta.btnNext.setVisibility(View.VISIBLE);
				return;
			}
			// After the last question is stored, an editable survey calls insertarEncuesta with
			// finalize set, which only opens the finish or draft dialog. A non-editable survey is
			// sent directly.
			if (encuesta.currentIndex == encuesta.questions.size() - 1) {
				if (encuesta.status.isUnsaved()) {
					encuesta.insertarEncuesta(false, false, true);
				} else {
					encuesta.sendSurvey();
				}
			} else {
				encuesta.currentIndex++;
				encuesta.cargarPregunta();
			}
		}
		encuesta.btnPrevious.setVisibility(View.VISIBLE);
		encuesta.btnNext.setVisibility(View.VISIBLE);
		encuesta.cancelToast();
	}

	/**
	 * Shows the survey name and introduction text in the question area. It also clears the
	 * required markers and the grid rows so that a later grid question loads them again.
	 */
	final void showIntroduction() {

		llRespuestas.removeAllViews();

		tvNomEncuesta.setText(nombreEncuesta);
		tvPreguntaPadre.setVisibility(View.VISIBLE);
		tvPreguntaPadre.setText(introduccion);
		tvTitle.setText("");
		tvTitle.setVisibility(View.GONE);
		tvRequeridoPadre.setText("");
		tvRequeridoPadre.setVisibility(View.GONE);
		tvRequeridoHija.setText("");
		tvRequeridoHija.setVisibility(View.GONE);
		gridQuestions.clear();
		btnPrevious.setVisibility(View.VISIBLE);
		btnNext.setVisibility(View.VISIBLE);
	}

	/**
	 * Works only while the survey is editable. It prefers the view that mostrarTeclado focused and
	 * falls back to the window's current focus.
	 */
	final void ocultarTeclado() {

		appPedidos.currentMethod = logPrefix + "ocultarTeclado()";

		if (!status.isUnsaved()) return;

		if (focusedView != null) {
			ocultarTeclado(focusedView);
			return;
		}
		try {
			if (getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (NullPointerException e) {
			Logger.logException(e);
		}
	}

	/**
	 * Dispatches on the request codes used by this activity: 11 for the camera, 9 for the audio
	 * recorder, 10 for the video recorder and 13 for the scanner. Each accepted result marks its
	 * media as taken and calls almacenarRespuestas(true), which stores without showing messages.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 11) {
			if (resultCode == RESULT_OK) {
				this.onPhotoTaken();
			}
		} else if (requestCode == 9) {
			if (resultCode == RESULT_OK) {

				// Globals.totalPages is read as seconds. For example, 125 gives 125000/60000 = 2
				// minutes and 125 % 60 = 5 seconds, formatted as 02:05.
				int minutes = Globals.totalPages * 1000 / 60000;
				int seconds = (Globals.totalPages * 1000 / 1000) % 60;

				this.audioDuration = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

				tvDuration.setText(String.format(getString(R.string.poll_media_file_duration), this.audioDuration));
				// Globals.lastMessage supplies the recording date text. The audio branch of
				// almacenarRespuestas saves the same value into the answer's address field.
				tvDateTime.setText(String.format(getString(R.string.poll_media_file_datetime), Globals.lastMessage));
				imgAudio.setImageResource(R.drawable.audio);
				audioRecorded = true;

				almacenarRespuestas(true);
			}
		} else if (requestCode == 10) {

			// Kept whatever the outcome, so that onPostResume can react to the result code after
			// the activity resumes.
			this.cameraResult = resultCode;

			if (resultCode == RESULT_OK) {

				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

				/* Obtenemos el video */
				File file = new File(this.videoFolder + this.videoFileName);

				/* Obtenemos la imagen thumbnail del video */
				Bitmap bMap = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
				this.imgVideo.setImageBitmap(bMap);
				int width = display.getWidth();
				int height = display.getHeight();

				// The minimum size is 40% of the display. On a 1080x1920 screen that is 432 by 768
				// pixels.
				this.imgVideo.setMinimumWidth((int) (width * 0.4));
				this.imgVideo.setMinimumHeight((int) (height * 0.4));

				this.videoRecorded = true;
				almacenarRespuestas(true);
			}
		} else if (requestCode == 13 && data != null) {

			this.codeScanned = true;
			try {
				Bundle bundle = data.getExtras();

				String code = bundle.getString("CODE_SCANNED");
				String format = bundle.getString("CODE_SCANNED_FORMAT");

				// A blank or missing code becomes "", so the length check and ScanResult always
				// get a non-null string.
				if (PollUtils.isBlank(code)) {
					code = "";
				}
				if (TextUtils.isEmpty(format))
					format = "";

				ScanResult scan = new ScanResult(format, code);

				// Codes that ScanResult can't check are shown as read, cut to their first 500
				// characters. Checkable codes are shown through toString() only when valid.
				// Otherwise the field is cleared and codeScanned reset, so the next store drops
				// the answer.
				if (!scan.isCheckable()) {

					if (code.length() > 500) {
						this.txtCodigo.setText(code.substring(0, 500));
					} else {
						this.txtCodigo.setText(code);
					}
				}
				else {

					if (scan.isValid()) {
						this.txtCodigo.setText(scan.toString());
					} else {
						this.codeScanned = false;
						this.txtCodigo.setText("");
						tMsgbox(getString(R.string.poll_code_scan_invalid_message));
					}
				}
			} catch (Exception e) {
				// Any failure while reading the extras counts as no scan, so nothing is stored.
				this.codeScanned = false;
			}

			if (this.codeScanned) {
				almacenarRespuestas(true);
			}
		}
	}

	/**
	 * Receives the signature's file name through the mscPollSignatureReceiver broadcast registered
	 * in onCreate. It decodes the image from imageFolder, shows it and stores the answer at once.
	 */
	private BroadcastReceiver signatureBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			appPedidos.currentMethod = logPrefix + "signatureBroadcastReceiver.onReceive()";
			Bundle extras = intent.getExtras();
			signatureFileName = extras.getString("mscPollSignatureFilename");

			try {
				// cargar la imagen y desplegar en el layout
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bfile = BitmapFactory.decodeFile(imageFolder + signatureFileName, options);
				imgFirma.setImageBitmap(bfile);
				signatureTaken = true;
				almacenarRespuestas(true);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The log prefix is set before anything else, so every later currentMethod entry carries
		// it.
		logPrefix = "mscPollClassHorizontal.";
		appPedidos.currentMethod = logPrefix + "onCreate()";
		// The platform requires requestWindowFeature to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encuestas);


		Section section = Section.FormulariosDinamicos;
		ScreenId screen = ScreenId.FrmEncuesta;
		ActivityAction activityAction = ActivityAction.Entrar_mostrar;
		LifecycleEvent lifecycle = LifecycleEvent.onCreate;
		section.getCode();
		screen.getCode();
		// Records the screen entry. onPause and onResume record the same section and screen with
		// their own lifecycle event.
		MscUtils.recordAppUse(this.getApplicationContext(), section.getCode(), screen.getCode(), activityAction, lifecycle);

		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		this.context = getApplicationContext();
		// A DAO owned by this activity and released in onDestroy. dataDao and orderDatabase come
		// from the application object instead.
		surveyDao = new SurveyDao(this.context);
		dataDao = ((appPedidos) context).getDataDao();
		orderDatabase = ((appPedidos) context).getOrderDatabase();

		this.fechaInicio = PollUtils.formatDateTime((Date) null);

		this.analytics = new AnalyticsLogger();

		Bundle extras = getIntent().getExtras();
		this.idUsuario = extras.getInt("IdUsuario");
		// The account id goes into the shared Globals.pendingCount, which the account steps and
		// insertarEncuesta read.
		Globals.pendingCount = extras.getInt("IdCuenta");
		this.idEncuesta = extras.getInt("IdEncuesta");
		this.nombreEncuesta = extras.getString("Encuesta");
		this.introduccion = extras.getString("Introduccion");
		this.status = SurveyStatus.fromValue(extras.getInt("Estado"));
		this.latitudInicio = extras.getString("LatitudInicio");
		this.longitudInicio = extras.getString("LongitudInicio");

		// New and Draft surveys both run as Draft. A draft reloads its saved answers by
		// IdEncuestaResuelta. A new one starts empty with idEncuestaResuelta 0, so
		// insertarEncuesta will insert a row. Other states load answers under idEncuestaGuardada.
		if (status.equals(SurveyStatus.New) || status.equals(SurveyStatus.Draft)) {
			if (status.equals(SurveyStatus.Draft)) {
				this.idEncuestaResuelta = extras.getInt("IdEncuestaResuelta");
				respuestas = surveyDao.loadResponseValues(this.idEncuestaResuelta);
			} else {
				this.status = SurveyStatus.Draft;

				respuestas = new ArrayList<ContactRecord>();
			}

		} else {
			this.idEncuestaGuardada = extras.getInt("IdEncuestaResuelta");
			respuestas = surveyDao.loadResponseValues(this.idEncuestaGuardada);
		}

		AppComponents.dialogs.applyTheme(frmEncuesta.this);
		this.imageFolder = MediaType.Image.getValue();
		this.audioFolder = MediaType.Audio.getValue();
		this.videoFolder = MediaType.Video.getValue();
		MediaType attachment = MediaType.Attachment;
		// The attachment base path is set to internal storage before its value is read, so
		// attachmentFolder points there.
		attachment.setBasePath(getApplicationContext().getFilesDir().getAbsolutePath());
		this.attachmentFolder = attachment.getValue();


		appPedidos.currentMethod = logPrefix + "initComponents";
		this.lvCuentas = (ListView) findViewById(R.id.lvCuentas);
		this.scContent = (ScrollView) findViewById(R.id.scContent);
		this.tvTitleCuenta = (TextView) findViewById(R.id.tvTitleCuenta);
		this.btnCancel = (FrameLayout) findViewById(R.id.btnCancel);
		this.btnAceptar = (FrameLayout) findViewById(R.id.flright);
		this.pBar = (FrameLayout) findViewById(R.id.pBar);
		this.txtBuscar = (EditText) findViewById(R.id.txtBuscar);
		this.tvPreguntaPadre = (TextView) findViewById(R.id.tvPreguntaPadre);
		this.tvTitle = (TextView) findViewById(R.id.tvTitle);
		this.tvNomEncuesta = (TextView) findViewById(R.id.tvNomEncuesta);
		this.tvRequeridoPadre = (TextView) findViewById(R.id.tvRequeridoPadre);
		this.tvRequeridoHija = (TextView) findViewById(R.id.tvRequeridoHija);
		this.btnPrevious = (FrameLayout) findViewById(R.id.previous);
		this.btnNext = (FrameLayout) findViewById(R.id.next);
		this.llRespuestas = (LinearLayout) findViewById(R.id.llRespuestas);
		this.txtBuscar.setText("");

		// Each listener gets this activity and calls back into it. The next button uses the static
		// preguntaSiguiente path and the back button uses preguntaAnterior.
		this.btnCancel.setOnClickListener(new FormActionListener(this));
		this.btnAceptar.setOnClickListener(new SearchClickListener2(this));
		this.btnPrevious.setOnClickListener(new PreviousClickListener(this));
		this.btnNext.setOnClickListener(new NextItemClickListener(this));
		this.txtBuscar.addTextChangedListener(new SearchTextWatcher(this));

		// selectingAccount starts true, so the first screen is the account step.
		showAccountSelection();

		// Registered on the application context, so onDestroy must unregister it from that same
		// context.
		getApplicationContext().registerReceiver(signatureBroadcastReceiver, new IntentFilter("mscPollSignatureReceiver"));

		// Runs after the views are bound because it writes into tvTitleCuenta.
		loadLabels();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters first so that no signature broadcast reaches an activity whose DAOs have
		// been released.
		getApplicationContext().unregisterReceiver(signatureBroadcastReceiver);

		try {

			if (surveyDao != null) {
				// Releases the DAOs and drops the references, so later code in this instance must
				// not use them.
				surveyDao.release();
				surveyDao = null;
			}

			if (dataDao != null) {
				dataDao.releaseDatabase();
				dataDao = null;
			}

			context = null;
			dialog = null;

		} catch (Exception e) {
			Logger.logException(e);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is logged for analytics whatever state the survey is in.
		appPedidos.currentMethod = logPrefix + "onKeyDown()";

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "dynamics_forms");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analytics.logEvent(getApplicationContext(), "back", this.analyticsParams);

		}


		// A first back press while the survey is editable opens the leave dialog, with draft, list
		// and cancel, instead of closing. With no answers at all, handleAction discards the
		// resolved row and finishes.
		if (status.isUnsaved()
				&& (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			handleAction("");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		Section section = Section.FormulariosDinamicos;
		ScreenId screen = ScreenId.FrmEncuesta;
		ActivityAction activityAction = ActivityAction.Entrar_mostrar;
		LifecycleEvent lifecycle = LifecycleEvent.onPause;
		section.getCode();
		screen.getCode();
		MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screen.getCode(), activityAction, lifecycle);
	}


	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The value -2 stored from the video result is handled once and reset to 0, so the failure
		// dialog doesn't appear on later resumes.
		if (cameraResult == -2) {
			this.cameraResult = 0;

			AppComponents.dialogs.buildAlertDialog(getString(R.string.app_name), getString(R.string.label_camera_fail),
					this, null, null, false, null, false, false, R.string.label_entendido, 0);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		Section section = Section.FormulariosDinamicos;
		ScreenId screen = ScreenId.FrmEncuesta;
		ActivityAction activityAction = ActivityAction.Entrar_mostrar;
		LifecycleEvent lifecycle = LifecycleEvent.onResume;
		section.getCode();
		screen.getCode();
		MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screen.getCode(), activityAction, lifecycle);

		String imageFolder = MediaType.Image.getValue();
		String audioFolder = MediaType.Audio.getValue();
		String videoFolder = MediaType.Video.getValue();

		// The media folders are made on every resume, before any recorder or camera can write into
		// them.
		FileManager.createDirectories(new String[] { imageFolder });
		FileManager.createDirectories(new String[] { audioFolder });
		FileManager.createDirectories(new String[] { videoFolder });

		// The question is rebuilt on every resume, including the return from the camera, recorder
		// and scanner. What its views show is stored first, and they are then recreated from
		// respuestas each time.
		almacenarRespuestas(true);
		cargarPregunta();
	}

	/**
	 * Passes the target file name and whether the survey is editable. The result comes back to
	 * onActivityResult with code 9.
	 */
	private void openAudioRecorder() {
		Intent intent = new Intent(this, Audio.class);
		Bundle b = new Bundle();
		b.putString("mscPollAudioFilename", this.audioFileName);
		b.putBoolean("mscPollMediaFileEditable", status.isUnsaved());
		b.putBoolean("mscPollMediaFileAttachment", false);
		intent.putExtras(b);
		startActivityForResult(intent, 9);
	}

	/**
	 * Opens the scanner, whose result comes back with code 13. Callers check the camera permission
	 * first.
	 */
	private void openBarcodeScanner() {
		Intent i = new Intent();
		i.setClass(this, BarScannerActivity.class);
		startActivityForResult(i, 13);
	}

	/**
	 * Same contract as the audio recorder, returning with code 10 and writing to videoFileName.
	 */
	final void openVideoRecorder() {
		Intent intent = new Intent(this, Video.class);
		Bundle b = new Bundle();
		b.putString("mscPollVideoFilename", this.videoFileName);
		b.putBoolean("mscPollMediaFileEditable", status.isUnsaved());
		b.putBoolean("mscPollMediaFileAttachment", false);
		intent.putExtras(b);
		startActivityForResult(intent, 10);
	}

	/**
	 * Builds the screen for currentIndex. It skips hidden questions, sets the header texts and
	 * markers, loads the options and saved values, then adds the attachments, the type's widgets
	 * and, where configured, an observation field, in that order.
	 */
	final void cargarPregunta() {
		appPedidos.currentMethod = logPrefix + "cargarPregunta()";

		// Neither phase has a question to draw. onResume calls this in every phase.
		if (showingIntroduction || selectingAccount) {
			return;
		}


		// May move currentIndex past hidden child questions or end the survey. False means there
		// is nothing to show here.
		if (!verificarPreguntaActual()) {
			return;
		}

		tvPreguntaPadre.setText("");
		tvPreguntaPadre.setVisibility(View.GONE);
		tvTitle.setText("");
		tvTitle.setVisibility(View.GONE);
		tvRequeridoPadre.setVisibility(View.GONE);
		tvRequeridoPadre.setText("");
		tvRequeridoHija.setVisibility(View.GONE);
		tvRequeridoHija.setText("");

		answerOptions.clear();

		ocultarTeclado();

		try {

			// An index outside the list closes the activity with a configuration message instead
			// of crashing.
			currentQuestion = questions.get(currentIndex);

			// Grid questions (type 6) load their rows as the questions whose parent is this one's
			// position.
			if (currentQuestion.status == 6) {
				gridQuestions = surveyDao.loadQuestionsByParent(currentQuestion.position, "=");
			}

			// With a note, the note becomes the main text and the label a subtitle, with the star
			// beside the subtitle. Types 4 and 6 never get a star here. Without a note, the label
			// is the main text and only grids skip the star.
			if (currentQuestion.note.length() > 0) {
				tvPreguntaPadre.setVisibility(View.VISIBLE);
				String t = currentQuestion.note;
				this.tvPreguntaPadre.setText(t);

				tvTitle.setVisibility(View.VISIBLE);
				String t2 = currentQuestion.label;
				this.tvTitle.setText(t2);

				if (currentQuestion.status != 6 && currentQuestion.status != 4) {
					if (currentQuestion.sent) {
						tvRequeridoHija.setVisibility(View.VISIBLE);
						tvRequeridoHija.setText("*");
					} else {
						tvRequeridoHija.setText("");
					}
				} else {
					tvRequeridoHija.setText("");
				}


			} else {
				tvPreguntaPadre.setVisibility(View.VISIBLE);
				String t = currentQuestion.label;
				this.tvPreguntaPadre.setText(t);

				if (currentQuestion.status != 6) {
					if (currentQuestion.sent) {
						tvRequeridoPadre.setVisibility(View.VISIBLE);
						tvRequeridoPadre.setText("*");
					} else {
						tvRequeridoPadre.setText("");
					}
				} else {
					tvRequeridoPadre.setText("");
				}

			}
		} catch (IndexOutOfBoundsException e) {
			tMsgbox("Ocurrió un error, revise la configuración de la encuesta");
			finish();
			return;
		}

		loadedQuestion = currentQuestion;

		// Options are loaded by the question's position and keep the database order that the
		// readers rely on.
		answerOptions = surveyDao.loadAnswerOptions(loadedQuestion.position);

		// Respuestas ya guardadas para la pregunta actual
		appPedidos.currentMethod = logPrefix + "setRespuestasPreguntaActual()";
		respuestasPregunta = new ArrayList<String>();
		// Flattens the saved answers in list order. Types 1 and 8 to 12 add name, phone and
		// address, types 5 and 13 add name, and the rest add the option id as text. A non-blank
		// observation is added after. For example, option 17 with observation "ok" gives
		// ["17","ok"].
		for (ContactRecord answer : respuestas) {
			if (loadedQuestion.position == answer.id) {
				switch (loadedQuestion.status) {
				case 1:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					respuestasPregunta.add(answer.name);
					respuestasPregunta.add(answer.phone);
					respuestasPregunta.add(answer.address);
					break;
				case 5:
				case 13:
					respuestasPregunta.add(answer.name);
					break;
				default:
					respuestasPregunta.add(String.valueOf(answer.idType));
					break;
				}
				if (!PollUtils.isBlank(answer.email)) {
					respuestasPregunta.add(answer.email);
				}
			}
			// For grids, each saved answer whose id matches a grid row adds an "option,row" key,
			// the form cargarPreguntaGrid matches. For example, option 5 in row 42 gives "5,42".
			if (loadedQuestion.status == 6) {
				List<com.quavebex.encuestasV2.model.SurveyStatus> gridRows = filteredGridQuestions.isEmpty() ? gridQuestions : filteredGridQuestions;
				for (com.quavebex.encuestasV2.model.SurveyStatus row : gridRows) {
					if (row.position == answer.id) {
						respuestasPregunta.add(answer.idType + "," + answer.id);
					}
				}
			}
		}

		// The old widgets are removed only now, after the previous question was stored by the
		// caller.
		llRespuestas.removeAllViews();

		// Questions flagged active show their definition attachments above the answer widgets.
		// Images are decoded from attachmentFolder, audio and video get icons with players, and a
		// missing file gets a not-found icon and listener.
		if (loadedQuestion.active) {
			LinearLayout rootView = llRespuestas;
			int questionId = loadedQuestion.position;

			List<VisitRecord> urls = surveyDao.loadAttachments(questionId);

			for (VisitRecord record : urls) {

				ImageView image = new ImageView(this);

				switch (record.type) {
				case 1: //Imagen

					Bitmap thumb;
					BitmapFactory.Options options = new BitmapFactory.Options();

					// An existing file is decoded at full size. A missing one shows the built-in
					// not-found image and a listener that reports it.
					if (FileManager.fileExists(this.attachmentFolder + record.subject)) {
						thumb = BitmapFactory.decodeFile(this.attachmentFolder + record.subject, options);
					} else {
						thumb = BitmapFactory.decodeResource(getResources(), R.drawable.attachment_not_found, options);
						image.setOnClickListener(new AttachmentNotFoundListener(getApplicationContext()));
					}

					image.setImageBitmap(thumb);

					break;

				case 2: //Audio

					File file = new File(attachmentFolder + record.subject);
					image.setImageResource(R.drawable.audio);

					if (file.exists()) {
						image.setOnClickListener(new AudioClickListener(this, record));
					} else {
						image.setOnClickListener(new AttachmentNotFoundListener(getApplicationContext()));
					}

					// The height scales 200 reference pixels to the screen. On a 1920-pixel-tall
					// display, getSizeLV returns 1920/960*200 = 400.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getSizeLV(10, 200).y);
					params.gravity = Gravity.CENTER;
					image.setLayoutParams(params);

					break;

				case 3: //Video

					File file2 = new File(attachmentFolder + record.subject);

					if (file2.exists()) {

						Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

						image.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file2.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND));

						int width = display.getWidth();
						int height = display.getHeight();

						image.setMinimumWidth((int) (width * 0.4));
						image.setMinimumHeight((int) (height * 0.4));

						image.setOnClickListener(new VideoClickListener2(this, record));

					} else {
						image.setImageResource(R.drawable.video);
						image.setOnClickListener(new AttachmentNotFoundListener(getApplicationContext()));

					}

					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getSizeLV(10, 200).y);
					params2.gravity = Gravity.CENTER;
					image.setLayoutParams(params2);

					break;
				}

				// The tag packs the question id and file name with fixed trailing fields. A record
				// type other than 1, 2 or 3 still adds an empty ImageView with this tag.
				String url = new StringBuilder().append(questionId).append(",").append(record.subject).append(",0,0,0,1").toString();
				image.setTag(url);

				rootView.addView(image);
			}
		}
		LinearLayout rootView;
		// Dispatches on the question type, and most branches log a view event first. Title
		// questions (type 4) have no case and add no widgets.
		switch (loadedQuestion.status) {
		case 1: // Pregunta abierta

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "dynamics_forms");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analyticsParams.putString("question_type", "alphanumeric_question");
			this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

			appPedidos.currentMethod = logPrefix + "cargarPreguntaAbierta()";
			rootView = llRespuestas;
			cargarPreguntaAbiertaTexto(rootView);

			break;
		case 2: // Pregunta cerrada

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "dynamics_forms");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analyticsParams.putString("question_type", "closed_question");
			this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

			appPedidos.currentMethod = logPrefix + "cargarPreguntaCerrada()";
			rootView = llRespuestas;
			cargarPreguntaCerrada(rootView, answerOptions);

			break;
		case 3: // Pregunta multiple

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "dynamics_forms");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analyticsParams.putString("question_type", "multiple_selection_question");
			this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

			appPedidos.currentMethod = logPrefix + "cargarPreguntaMultiple()";
			rootView = llRespuestas;
			cargarPreguntaMultiple(rootView, answerOptions);

			break;
		case 5: // Pregunta de fecha

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "dynamics_forms");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analyticsParams.putString("question_type", "date_question");
			this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

			appPedidos.currentMethod = logPrefix + "cargarPreguntaFecha()";
			rootView = llRespuestas;
			cargarPreguntaFecha(rootView);

			break;
		case 6: // Pregunta Grid

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "dynamics_forms");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analyticsParams.putString("question_type", "grid_question");
			this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

			appPedidos.currentMethod = logPrefix + "cargarPreguntaGrid()";
			rootView = llRespuestas;
			cargarPreguntaGrid(rootView, answerOptions);

			break;
		case 7: // Pregunta combo

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "dynamics_forms");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analyticsParams.putString("question_type", "list_question");
			this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

			appPedidos.currentMethod = logPrefix + "cargarPreguntaCombo()";
			rootView = llRespuestas;
			cargarPreguntaCombo(rootView, answerOptions);

			break;
		case 8: // Pregunta de firma

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "dynamics_forms");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analyticsParams.putString("question_type", "firm_question");
			this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

			appPedidos.currentMethod = logPrefix + "cargarPreguntaFirma()";
			rootView = llRespuestas;
			cargarPreguntaFirma(rootView);

			break;
		case 9: // Pregunta de audio
			cargarPreguntaAudio();
			break;
		case 10: // Pregunta de video

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "dynamics_forms");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analyticsParams.putString("question_type", "video_question");
			this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

			appPedidos.currentMethod = logPrefix + "cargarPreguntaVideo()";
			rootView = llRespuestas;
			cargarPreguntaVideo(rootView);

			break;
		case 11: // Pregunta de imagen
			cargarPreguntaImagen();
			break;
		case 12: // Pregunta abierta numerica
			cargarPreguntaAbiertaNumerica();
			break;
		case 13: // Pregunta de lector
			cargarPreguntaLector();
			break;

		}

		// Questions with synced set get an observation label and field added last. That is where
		// the readers in almacenarRespuestas look for the observation.
		if (loadedQuestion.synced) {
			loadObservation(llRespuestas, loadedQuestion.position, loadedQuestion.sent, loadedQuestion.status);
		}

	}

	/**
	 * Builds a numeric field. Saved values use "." as the decimal point and are shown with the
	 * locale's separator, and storing converts them back. For example, 3.5 shows as 3,5 in a comma
	 * locale. The second setInputType replaces the multi-line type set above.
	 */
	@SuppressLint("NewApi")
	private void cargarPreguntaAbiertaNumerica() {

		this.analyticsParams = new Bundle();
		this.analyticsParams.putString("module_id", "dynamics_forms");
		this.analyticsParams.putString("view_type", "horizontal_view_type");
		this.analyticsParams.putString("question_type", "numeric_question");
		this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

		appPedidos.currentMethod = logPrefix + "cargarPreguntaAbiertaNumerica()";

		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());

		EditText txt = new EditText(this);
		txt.setTextColor(Color.BLACK);
		txt.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		txt.setScrollContainer(true);
		txt.setHorizontallyScrolling(false);
		txt.setMaxLines(15);
		txt.setEnabled(status.isUnsaved());

		txt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// DigitsKeyListener(false, true) allows no sign but does allow a decimal separator.
		txt.setKeyListener(new DigitsKeyListener(false, true));

		if (!respuestasPregunta.isEmpty()) {
			txt.setText(respuestasPregunta.get(0).replace(".", String.valueOf(dfs.getDecimalSeparator())));
		}

		llRespuestas.addView(txt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// The keyboard opens only for an empty field. mostrarTeclado itself refuses when the
		// survey is read-only or the question shows attachments.
		if (txt.getText().toString().length() == 0) {
			mostrarTeclado(txt);
		}

	}


	/**
	 * Builds the audio control: an icon that opens the recorder, and duration and date texts
	 * stacked in a RelativeLayout. The texts get ids so the BELOW rules can refer to them.
	 */
	private void cargarPreguntaAudio() {

		this.analyticsParams = new Bundle();
		this.analyticsParams.putString("module_id", "dynamics_forms");
		this.analyticsParams.putString("view_type", "horizontal_view_type");
		this.analyticsParams.putString("question_type", "audio_question");
		this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

		appPedidos.currentMethod = logPrefix + "cargarPreguntaAudio()";

		imgAudio = new ImageView(this);
		imgAudio.setId(R.id.poll_media_control);

		tvDuration = new TextView(this);
		tvDuration.setId(R.id.poll_media_duration);

		tvDateTime = new TextView(this);

		tvDuration.setTextSize(16);
		tvDateTime.setTextSize(16);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp1.addRule(RelativeLayout.BELOW, imgAudio.getId());
		lp1.topMargin = 25;

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp2.addRule(RelativeLayout.BELOW, tvDuration.getId());
		lp2.topMargin = 15;

		tvDuration.setLayoutParams(lp1);
		tvDateTime.setLayoutParams(lp2);

		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rl.setLayoutParams(backgroundParams);
		rl.addView(tvDuration);
		rl.addView(tvDateTime);

		// Reset on every load, so the audio answer is replaced only when a file is found or a new
		// recording arrives.
		audioRecorded = false;

		// A saved answer gives the file name, duration and date at positions 0 to 2, reloaded into
		// the fields the store writes back. If the file is gone, audioRecorded stays false and the
		// saved answer is kept unchanged.
		if (!respuestasPregunta.isEmpty()) {
			this.audioFileName = respuestasPregunta.get(0);
			File file = new File(this.audioFolder + this.audioFileName);

			if (file.exists()) {
				imgAudio.setImageResource(R.drawable.audio);
				tvDuration.setText(String.format(getString(R.string.poll_media_file_duration), respuestasPregunta.get(1)));
				tvDateTime.setText(String.format(getString(R.string.poll_media_file_datetime), respuestasPregunta.get(2)));
				this.audioDuration = respuestasPregunta.get(1);
				Globals.lastMessage = respuestasPregunta.get(2);
				audioRecorded = true;
			} else {
				imgAudio.setImageResource(R.drawable.audiogris);
			}

		} else {
			imgAudio.setImageResource(R.drawable.audiogris);
			// No answer yet, so a new file name is built from the user id for the recorder to
			// write.
			this.audioFileName = AppComponents.dialogs.buildBackupName(this.idUsuario, ".mp3");
		}

		imgAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				analyticsParams = new Bundle();
				analyticsParams.putString("module_id", "dynamics_forms");
				analyticsParams.putString("view_type", "horizontal_view_type");
				analyticsParams.putString("question_type", "audio_question");
				analytics.logEvent(getApplicationContext(), "add_item", analyticsParams);

				// Recording needs at least 100 MB free and then the microphone permission. Without
				// the permission, the explanation dialog comes first and the grant resumes through
				// onPermissionResult.
				if (FileManager.getFreeSpaceMb() < 100L) {
					showNoSpaceMessage(frmEncuesta.this);
				} else if (PermissionManager.getInstance(frmEncuesta.this).isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
					openAudioRecorder();
				} else {
					requestAudioPermission();
				}
			}
		});

		llRespuestas.addView(imgAudio, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		llRespuestas.addView(rl, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * True when the geolocation section is among the menu modules of this package. handleAction
	 * shows its restriction messages only in that case.
	 */
	private boolean hasGeolocation() {

		appPedidos applicationData = (appPedidos) getApplicationContext();

		Section section = Section.Geolocalizacion;

		return applicationData.getOrderDatabase().getMenuModules(applicationData.getPackageId()).contains(section);
	}

	/**
	 * Editable surveys get the searchable account list. Otherwise a disabled spinner shows the
	 * survey's account above the prompt, and only the next button stays visible.
	 */
	final void showAccountSelection() {

		this.analyticsParams = new Bundle();
		this.analyticsParams.putString("module_id", "dynamics_forms");
		this.analyticsParams.putString("view_type", "horizontal_view_type");
		this.analyticsParams.putString("sub_module_id", "accounts");
		this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);


		if (status.isUnsaved()) {
			loadAccountList();
			return;
		}

		tvTitleCuenta.setVisibility(View.GONE);
		lvCuentas.setVisibility(View.GONE);
		btnAceptar.setVisibility(View.GONE);
		llRespuestas.removeAllViews();
		tvPreguntaPadre.setVisibility(View.VISIBLE);
		tvPreguntaPadre.setText(getString(R.string.poll_select_account_message));
		tvNomEncuesta.setText(nombreEncuesta);
		tvTitle.setText("");
		tvTitle.setVisibility(View.GONE);
		tvRequeridoPadre.setText("");
		tvRequeridoPadre.setVisibility(View.GONE);
		tvRequeridoHija.setText("");
		tvRequeridoHija.setVisibility(View.GONE);

		Spinner cuenta = new Spinner(this);
		cuenta.setPadding(5, 0, 5, 0);

		Cursor c = null;
		try {

			c = dataDao.getCntasCursorByIdu(idUsuario);

			// The arrays are sized from the cursor's row count and filled in cursor order, so an
			// index in texts matches the spinner position.
			int[] values = new int[c.getCount()];
			String[] texts = new String[c.getCount()];

			int pos = 0;
			if (c.moveToFirst()) {
				do {
					values[pos] = c.getInt(c.getColumnIndex("_id"));
					texts[pos++] = c.getString(c.getColumnIndex("nom"));
				} while (c.moveToNext());
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, texts);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cuenta.setAdapter(adapter);

			// Globals.currentPage becomes the account's position in the cursor, or 0 when there is
			// no account, and the spinner selects that position.
			if (Globals.pendingCount != 0) {
				Globals.currentPage = AppComponents.dialogs.getCursorPositionById(Globals.pendingCount, c);
			} else {
				Globals.currentPage = 0;
			}

			cuenta.setSelection(Globals.currentPage);
			cuenta.setEnabled(false);

			LayoutParams pLayoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT, 50);

			llRespuestas.addView(cuenta, 0, pLayoutParams);

		} catch (Exception e) {
			// The cursor is closed in finally whether or not reading it failed.
			Logger.logException(e);
		} finally {
			// this gets called even if there is an exception somewhere above
			if (c != null)
				c.close();
		}

		btnPrevious.setVisibility(View.GONE);
		btnNext.setVisibility(View.VISIBLE);
	}


	/**
	 * Runs Envia. It shows a progress dialog, starts the survey sync in the background, then
	 * closes this activity.
	 */
	public void sendSurvey() {
		new Envia(false).execute();
	}

	/**
	 * Queries the user's accounts filtered by the search text. It remembers where
	 * Globals.pendingCount appears so the list can scroll to it, then shows the list in place of
	 * the question area.
	 */
	public void loadAccountList() {

		btnAceptar.setVisibility(View.VISIBLE);
		btnPrevious.setVisibility(View.GONE);

		llRespuestas.removeAllViews();

		tvPreguntaPadre.setVisibility(View.VISIBLE);
		tvPreguntaPadre.setText(getString(R.string.poll_select_account_message));
		tvNomEncuesta.setText(nombreEncuesta);
		tvTitle.setText("");
		tvTitle.setVisibility(View.GONE);
		tvRequeridoPadre.setText("");
		tvRequeridoPadre.setVisibility(View.GONE);
		tvRequeridoHija.setText("");
		tvRequeridoHija.setVisibility(View.GONE);

		pBar.setVisibility(View.VISIBLE);

		btnAceptar.setVisibility(View.GONE);

		List<AnswerRecord> elements = new ArrayList<AnswerRecord>();


		Cursor c = null;
		int selectedIndex = -1;
		try {
			c = dataDao.searchCntas(idUsuario, this.txtBuscar.getText().toString(), Globals.pendingCount);
			if (c.moveToFirst()) {
				AnswerRecord item;
				do {
					item = new AnswerRecord();
					item.idAnswer = c.getInt(c.getColumnIndex("_id"));
					item.value = c.getString(c.getColumnIndex("nom"));

					// The cursor position equals the index in elements because every row is added,
					// so it can select the list item.
					if (item.idAnswer == Globals.pendingCount)
						selectedIndex = c.getPosition();

					elements.add(item);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			// this gets called even if there is an exception somewhere above
			if (c != null)
				c.close();
		}


		lvCuentas.setVisibility(View.VISIBLE);
		tvTitleCuenta.setVisibility(View.VISIBLE);
		scContent.setVisibility(View.GONE);

		AccountAdapter atAdapter = new AccountAdapter(elements, this, Globals.pendingCount);
		lvCuentas.setAdapter(atAdapter);

		// The selected account is placed 10 pixels below the top of the list. No scroll happens if
		// the account isn't in the filtered results.
		if (selectedIndex > -1)
			lvCuentas.setSelectionFromTop(selectedIndex, 10);

		pBar.setVisibility(View.GONE);

		btnAceptar.setVisibility(View.VISIBLE);

	}


	/**
	 * The photo counts as taken only if the file decodes. A cancelled or empty capture leaves
	 * photoTaken false and stores nothing.
	 */
	protected void onPhotoTaken() {

		appPedidos.currentMethod = logPrefix + "onPhotoTaken()";

		// cargar la imagen y desplegar en el layout
		Bitmap bfile = BitmapFactory.decodeFile(this.imageFolder + this.photoFileName);

		if (bfile != null) {
			imgFoto.setImageBitmap(bfile);
			photoTaken = true;
			almacenarRespuestas(true);
		}

	}



	public void loadLabels() {

		try {

			// When labels are configured, the account title and the empty-choice message use the
			// lower-cased account label instead of the defaults.
			this.etiquetas = MscUtils.parseEtiquetas(orderDatabase);

			if (this.etiquetas != null) {
				this.tvTitleCuenta.setText("Seleccionar " + this.etiquetas.getLblCuenta().toLowerCase());
				this.selectAccountMessage = "Debe seleccionar un elemento de la lista de " + this.etiquetas.getLblTituloCuenta().toLowerCase() + " para aplicarle la encuesta";
			}

		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * Closes the search box and brings back the survey name and the action buttons.
	 */
	public void hideSearch() {
		ocultarTeclado(txtBuscar);
		txtBuscar.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		tvNomEncuesta.setVisibility(View.VISIBLE);
		btnNext.setVisibility(View.VISIBLE);
		btnAceptar.setVisibility(View.VISIBLE);
	}


	/**
	 * Editable surveys only. It clears focusedView after hiding, so the no-argument version then
	 * falls back to the window focus.
	 */
	private void ocultarTeclado(View c) {

		appPedidos.currentMethod = logPrefix + "ocultarTeclado()";


		if (!status.isUnsaved()) return;

		try {

			inputMethodManager.hideSoftInputFromWindow(c.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			this.focusedView = null;

		} catch (NullPointerException e) {
			Logger.logException(e);
		}
	}

	/**
	 * Static helpers let the listener classes reach private members of this activity.
	 */
	static void showNoSpaceMessage(frmEncuesta encuesta) {
		encuesta.tMsgbox("No hay espacio suficiente en el dispositivo para realizar esta encuesta");
	}

	static void showKeyboard(frmEncuesta encuesta, View view) {
		encuesta.mostrarTeclado(view);
	}

	static void launchCamera(frmEncuesta encuesta) {
		// The camera writes to imageFolder + photoFileName and returns with code 11, which
		// onActivityResult handles.
		MscUtils.openCamera(encuesta, encuesta.imageFolder, encuesta.photoFileName, 11, Section.FormulariosDinamicos);
	}


	/**
	 * Decides whether currentQuestion may be shown. A question with idAnswer 0 always shows. A
	 * child question shows only when some stored answer chose its parent option. Otherwise the
	 * index steps in the current direction and the check repeats.
	 */
	private boolean verificarPreguntaActual() {

		appPedidos.currentMethod = logPrefix + "verificarPreguntaActual()";


		// An index past the end means there is no question to show.
		if (questions.size() < currentIndex + 1) {
			return false;
		}

		currentQuestion = questions.get(currentIndex);

		// verificar que no sea una respuesta hija

		if (currentQuestion.idAnswer == 0) {
			return true;
		}

		for (int i = respuestas.size() - 1; i >= 0; i--) {
			// For example, if question 3 has idAnswer 40 and no stored answer has idType 40,
			// moving forward from index 2 skips from 3 to 4.
			if (respuestas.get(i).idType == currentQuestion.idAnswer) { // respuesta padre

				return true;
			}
		}


		// If the skipped question is the last one, an editable survey opens the finish dialog
		// through insertarEncuesta and any other survey closes.
		if (currentIndex == questions.size() - 1) { //Ultima pregunta

			if (status.isUnsaved())
				insertarEncuesta(false, false, true);
			else
				finish();

			return false;
		}


		currentIndex = currentIndex + (movingBack ? -1 : 1);

		return verificarPreguntaActual();
	}


	// Elimina en cascada las respuestas de las preguntas hijas de una opción
	private void removeChildAnswers(int optionId) {

		// Loads the questions that depend on this option and removes their stored answers. It
		// deletes the media files of signature, image, audio and video answers. It then repeats
		// for each removed question's own options, so deeper descendants go too. Questions that
		// had no answer are not followed further.
		List<com.quavebex.encuestasV2.model.SurveyStatus> rows = surveyDao.loadChildQuestions(optionId);
		if (!rows.isEmpty()) {

			for (com.quavebex.encuestasV2.model.SurveyStatus row : rows) {
				for (int i = respuestas.size() - 1; i >= 0; i--) {
					ContactRecord rRow = respuestas.get(i);
					if (row.position == rRow.id) {
						row.removed = true;

						respuestas.remove(rRow);
						switch (row.status) {
							case 8:
								FileManager.deleteFile(imageFolder, rRow.name);
								break;
							case 9:
								FileManager.deleteFile(audioFolder, rRow.name);
								break;
							case 10:
								FileManager.deleteFile(videoFolder, rRow.name);
								break;
							case 11:
								FileManager.deleteFile(imageFolder, rRow.name);
								break;

						}
					}
				}
			}

			for (com.quavebex.encuestasV2.model.SurveyStatus row : rows) {
				if (row.removed) {
					List<AnswerRecord> rows2;
					rows2 = surveyDao.loadAnswerOptions(row.position);
					for (AnswerRecord row2 : rows2) {
						removeChildAnswers(row2.idAnswer);
					}
				}
			}
		}
	}

	/**
	 * Handles a permission result. With never-ask-again, it explains and offers the settings
	 * screen. On a grant, it resumes the action recorded by the request flags. On a refusal, it
	 * only logs the cancel event.
	 */
	@Override
	public void onPermissionResult(boolean handled, boolean granted, boolean neverAskAgain, String permission) {

		if (neverAskAgain) {

			this.analyticsParams = new Bundle();
			this.analyticsParams.putString("module_id", "blocked_permissions");
			this.analyticsParams.putString("view_type", "horizontal_view_type");
			this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

			View.OnClickListener acceptListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					analyticsParams = new Bundle();

					if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
						analyticsParams.putString("module_id", "dynamics_forms");
						analyticsParams.putString("view_type", "horizontal_view_type");
						analyticsParams.putString("permission_id", "microphone");
						analytics.logEvent(getApplicationContext(), "permission_confirmation_accept", analyticsParams);
					}
					else {
						analyticsParams.putString("module_id", "dynamics_forms");
						analyticsParams.putString("view_type", "horizontal_view_type");
						analyticsParams.putString("permission_id", "camera");
						analytics.logEvent(getApplicationContext(), "permission_confirmation_accept", analyticsParams);
					}

					PermissionManager.getInstance(frmEncuesta.this).openAppSettings();

				}
			};

			View.OnClickListener cancelListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					analyticsParams = new Bundle();

					if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
						analyticsParams.putString("module_id", "dynamics_forms");
						analyticsParams.putString("view_type", "horizontal_view_type");
						analyticsParams.putString("permission_id", "microphone");
						analytics.logEvent(getApplicationContext(), "permission_confirmation_cancel", analyticsParams);
					}
					else {
						analyticsParams.putString("module_id", "dynamics_forms");
						analyticsParams.putString("view_type", "horizontal_view_type");
						analyticsParams.putString("permission_id", "camera");
						analytics.logEvent(getApplicationContext(), "permission_confirmation_cancel", analyticsParams);
					}

				}
			};

			// The dialog uses the camera texts by default and the audio texts when the blocked
			// permission was RECORD_AUDIO.
			String title = getString(R.string.Permisos_Camara);
			String message = getString(R.string.Permiso_Camara_Bloqueado);

			if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
				title = getString(R.string.Permisos_Audio);
				message = getString(R.string.Permiso_Audio_Bloqueado);
			}

			AppComponents.dialogs.showConfirmDialogButtons(title, message, this, getLayoutInflater(),
					acceptListener, cancelListener, R.string.aceptar_string, R.string.cancelar_string);

		} else if (granted) {

			if (permission.equals(Manifest.permission.CAMERA)) {

				// The camera grant serves photo, video and scanner alike. The flags decide which
				// opens, and the scanner is the fallback when neither flag is set.
				if (cameraRequested) {
					cameraRequested = false;
					MscUtils.openCamera(this, this.imageFolder, this.photoFileName, 11, Section.FormulariosDinamicos);
				}

				else if (videoRequested) {

					PermissionManager permissionManager = PermissionManager.getInstance(this);

					// Video also needs the microphone. videoRequested stays set until the audio
					// grant, whose branch then opens the video recorder.
					if (!permissionManager.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
						requestAudioPermission();

					} else {
						videoRequested = false;
						openVideoRecorder();

					}

				} else {
					startActivityForResult(new Intent(this, BarScannerActivity.class), 13);
				}

			} else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
				// An audio grant opens the video recorder when video asked for it and the audio
				// recorder otherwise.
				if (videoRequested) {
					videoRequested = false;
					openVideoRecorder();
				} else {
					openAudioRecorder();
				}
			}
		} else {

			this.analyticsParams = new Bundle();

			if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
				this.analyticsParams.putString("module_id", "dynamics_forms");
				this.analyticsParams.putString("view_type", "horizontal_view_type");
				this.analyticsParams.putString("permission_id", "microphone");
				this.analytics.logEvent(getApplicationContext(), "permission_confirmation_cancel", this.analyticsParams);
			}
			else {
				this.analyticsParams.putString("module_id", "dynamics_forms");
				this.analyticsParams.putString("view_type", "horizontal_view_type");
				this.analyticsParams.putString("permission_id", "camera");
				this.analytics.logEvent(getApplicationContext(), "permission_confirmation_cancel", this.analyticsParams);
			}

		}

	}


	/**
	 * Builds a free-text field. A read-only survey loses its key listener so the text can't be
	 * changed. setTrimmedInputLength is given the same 500 that almacenarRespuestas uses as the
	 * limit.
	 */
	private void cargarPreguntaAbiertaTexto(LinearLayout rootview) {

		EditText txt = new EditText(this);
		txt.setTextColor(Color.BLACK);
		txt.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		txt.setScrollContainer(true);
		txt.setHorizontallyScrolling(false);
		txt.setMaxLines(15);

		if (!status.isUnsaved()) {
			txt.setKeyListener(null);
		}

		AppComponents.dialogs.setTrimmedInputLength("", txt, 500);

		if (!respuestasPregunta.isEmpty()) {
			txt.setText(respuestasPregunta.get(0));
		}

		rootview.addView(txt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		if (txt.getText().toString().length() == 0) {
			mostrarTeclado(txt);
		}

	}


	/**
	 * The radio buttons get ids 1 to n in option order. The saved option id, the first saved
	 * value, selects the matching one, and the reader maps each button back by its child index.
	 */
	private void cargarPreguntaCerrada(LinearLayout rootview, List<AnswerRecord> options) {

		RadioGroup rg = new RadioGroup(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		int option;
		int count = 0;
		int idRespuesta = 0;

		int selectedValue = 0;

		if (!respuestasPregunta.isEmpty()) {
			// For a closed question the first saved value is the option id as text, so parsing
			// yields the id to match.
			selectedValue = Integer.parseInt(respuestasPregunta.get(0));
		}

		for (AnswerRecord opt : options) {
			RadioButton rb = new RadioButton(this);
			option = opt.idAnswer;
			rb.setId(++idRespuesta);
			rb.setPadding(40, 10, 40, 10);
			rb.setTextColor(Color.BLACK);
			rb.setText(opt.value);
			rb.setEnabled(status.isUnsaved());

			rg.addView(rb, count++);

			if (selectedValue == option) {
				rg.check(rb.getId());
			}

		}

		rootview.addView(rg, layoutParams);

	}


	/**
	 * Builds a checkbox per option. A box is checked when any saved digits-only value equals its
	 * option id. Read-only surveys make the boxes unclickable.
	 */
	private void cargarPreguntaMultiple(LinearLayout rootview, List<AnswerRecord> options) {

		CheckBox cb;

		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);


		int option = 0;

		for (AnswerRecord opt : options) {
			cb = new CheckBox(this);
			option = opt.idAnswer;
			cb.setPadding(40, 10, 40, 10);
			cb.setTextColor(Color.BLACK);
			cb.setText(opt.value);
			cb.setClickable(status.isUnsaved());

			if (!respuestasPregunta.isEmpty()) {
				for (String v : respuestasPregunta) {
					// isDigitsOnly filters out non-numeric entries, such as observation text,
					// before parsing.
					if (TextUtils.isDigitsOnly(v)) {
						if (Integer.parseInt(v) == option) {
							cb.setChecked(true);
						}
					}
				}
			}

			rootview.addView(cb, layoutParams);
		}

	}


	/**
	 * Builds a spinner of option texts. The saved option id selects its index. Without a saved
	 * value the spinner stays on its first item, and storing always records the selected item, so
	 * a combo always gets an answer.
	 */
	private void cargarPreguntaCombo(LinearLayout rootview, List<AnswerRecord> options) {

		int option = 0;
		int count = 0;
		int pos = 0;

		Spinner cuenta = new Spinner(this);
		cuenta.setPadding(15, 0, 5, 0);
		cuenta.setEnabled(status.isUnsaved());

		String[] values = new String[options.size()];

		for (AnswerRecord a : options) {
			values[count++] = a.value;
		}

		LayoutParams pLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		ArrayAdapter<String> dataAdapter = new StringArrayAdapter(this, this, android.R.layout.simple_spinner_item, values);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		cuenta.setAdapter(dataAdapter);

		if (!respuestasPregunta.isEmpty()) {
			pos = Integer.parseInt(respuestasPregunta.get(0));
		}

		for (int y = 0; y < options.size(); y++) {
			option = options.get(y).idAnswer;
			if (option == pos) {
				cuenta.setSelection(y, true);
				break;
			}
		}

		rootview.addView(cuenta, pLayoutParams);

	}


	/**
	 * Month values pass straight through because Calendar.MONTH and DatePicker both count months
	 * from 0.
	 */
	private void cargarPreguntaFecha(LinearLayout rootview) {

		DatePicker picker = new DatePicker(this);
		picker.setEnabled(status.isUnsaved());

		if (!respuestasPregunta.isEmpty()) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(PollUtils.parseDate(respuestasPregunta.get(0)).getTime());

			picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		}

		rootview.addView(picker, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	}


	/**
	 * Builds a table with a header row of option texts and one row per grid question, each with a
	 * label cell and one radio button or checkbox per option. columns counts table rows and rows
	 * counts options. For example, 3 questions and 4 options give a 4 by 5 table.
	 */
	private void cargarPreguntaGrid(LinearLayout rootview, List<AnswerRecord> options) {

		int columns;
		int rows;
		TableRow tr = null;
		int idRespuesta = 0;

		// Filtered rows take the place of the full row list whenever any exist, both here and in
		// the reader.
		if (filteredGridQuestions.isEmpty()) {
			columns = gridQuestions.size();
		} else {
			columns = filteredGridQuestions.size();
		}
		rows = options.size();

		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);

		TableLayout table = new TableLayout(this);
		table.setHorizontalScrollBarEnabled(true);

		for (int i = 0; i <= columns; i++) {
			tr = new TableRow(this);
			TableRow.LayoutParams rowParam = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			tr.setLayoutParams(rowParam);

			for (int j = 0; j <= rows; j++) {

				TableRow.LayoutParams lparams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				lparams.column = j;

				if (i == 0) {
					if (j == 0) {

						// The label column is 400 pixels wide and each option column 200, with
						// 1-pixel margins forming the grid lines.
						lparams.width = 400;
						lparams.rightMargin = 1;
						lparams.leftMargin = 1;
						lparams.bottomMargin = 1;
						lparams.topMargin = 1;

						tr.addView(new TextView(this), j, lparams);

					} else {

						lparams.width = 200;
						lparams.rightMargin = 1;
						lparams.leftMargin = 1;
						lparams.bottomMargin = 1;
						lparams.topMargin = 1;

						TextView tv = new TextView(this);
						tv.setGravity(Gravity.CENTER);
						tv.setText(options.get(j - 1).value);
						tr.addView(tv, j, lparams);
					}
				} else {

					if (j == 0) {

						lparams.width = 400;
						lparams.rightMargin = 1;
						lparams.leftMargin = 1;
						lparams.bottomMargin = 1;
						lparams.topMargin = 1;

						LinearLayout activityView = new LinearLayout(this);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						activityView.setLayoutParams(layoutParams);


						TextView text = new TextView(this);
						TextView mandatory = new TextView(this);
						// A dark-red star beside the row label shows the row question is required.
						// It is hidden when the question's `sent` flag is off.
						mandatory.setTextColor(Color.rgb(139, 0, 0));
						mandatory.setText("*");
						mandatory.setTextSize(20);

						if (filteredGridQuestions.isEmpty()) {
							text.setText(gridQuestions.get(i - 1).label);
							if (gridQuestions.get(i - 1).sent) {
								mandatory.setVisibility(View.VISIBLE);
							} else {
								mandatory.setVisibility(View.GONE);
							}
						} else {
							text.setText(filteredGridQuestions.get(i - 1).label);
							if (filteredGridQuestions.get(i - 1).sent) {
								mandatory.setVisibility(View.VISIBLE);
							} else {
								mandatory.setVisibility(View.GONE);
							}
						}

						activityView.addView(text);
						activityView.addView(mandatory);

						tr.addView(activityView, j, lparams);

					} else {

						lparams.width = 200;
						lparams.rightMargin = 1;
						lparams.leftMargin = 1;
						lparams.bottomMargin = 1;
						lparams.topMargin = 1;
						lparams.gravity = Gravity.CENTER;

						// count 2 gives one radio button per cell, and any other value gives
						// checkboxes. The reader makes the same choice when casting the cells.
						if (this.loadedQuestion.count == 2) {
							RadioButton rb = new RadioButton(this);
							rb.setGravity(Gravity.CENTER);
							rb.setId(++idRespuesta);
							// These buttons sit in a TableRow and not in a RadioGroup, so the
							// framework gives them no mutual exclusion. The row is handed to
							// RadioRowClickListener instead.
							rb.setOnClickListener(new RadioRowClickListener(tr, rb, this));

							rb.setEnabled(status.isUnsaved());

							if (!respuestasPregunta.isEmpty()) {
								// Rebuilds the "option,row" key that cargarPregunta put in
								// respuestasPregunta. For example, option 5 of row question 42 is
								// "5,42".
								String key = new StringBuilder().append(options.get(j - 1).idAnswer).append(",").append(String.valueOf(gridQuestions.get(i - 1).position)).toString();
								for (String k : respuestasPregunta) {
									if (k.equals(key)) {
										rb.setChecked(true);
									}
								}
							}
							tr.addView(rb, j, lparams);
						} else {
							CheckBox cb = new CheckBox(this);
							cb.setGravity(Gravity.CENTER);
							cb.setId(++idRespuesta);
							cb.setClickable(status.isUnsaved());
							if (!respuestasPregunta.isEmpty()) {
								String key = new StringBuilder().append(options.get(j - 1).idAnswer).append(",").append(String.valueOf(gridQuestions.get(i - 1).position)).toString();
								for (String k : respuestasPregunta) {
									if (k.equals(key)) {
										cb.setChecked(true);
									}
								}
							}
							tr.addView(cb, j, lparams);
						}
					}

				}
			}
			table.addView(tr, i);
		}

		// The table sits inside a HorizontalScrollView. The reader finds it as child 0 of that
		// scroll view.
		horizontalScrollView.addView(table, 0, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		rootview.addView(horizontalScrollView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	}


	/**
	 * Shows the saved signature. A stored name already containing imageFolder is used as the path,
	 * and any other name is prefixed with it. signatureTaken is set only when the file decodes, so
	 * only then does storing replace the answer.
	 */
	private void cargarPreguntaFirma(LinearLayout rootview) {

		this.imgFirma = new ImageView(this);
		this.signatureFileName = "";
		signatureTaken = false;

		String fileName = "";

		if (!respuestasPregunta.isEmpty()) {

			fileName = respuestasPregunta.get(0);

		}

		String path;

		if (fileName.contains(this.imageFolder)) {
			path = fileName;
		} else {
			path = this.imageFolder + fileName;
		}

		File file = new File(path);

		Bitmap bm;

		if (file.exists()) {
			bm = BitmapFactory.decodeFile(path);

			if (bm == null) {
				this.imgFirma.setImageResource(R.drawable.firma);
			} else {
				fileName = respuestasPregunta.get(0);

				this.imgFirma.setImageBitmap(bm);
				signatureTaken = true;

				this.signatureFileName = respuestasPregunta.get(0);
			}
		} else {
			this.imgFirma.setImageResource(R.drawable.firma);
		}


		// The signature opens the capture screen only while editable, and it gets the current file
		// name.
		this.imgFirma.setClickable(status.isUnsaved());
		if (status.isUnsaved()) {
			this.imgFirma.setOnClickListener(new SignatureClickListener(this, fileName));
		}

		rootview.addView(this.imgFirma, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	}


	/**
	 * Same pattern as audio. A saved file shows its thumbnail at 40% of the screen and sets
	 * videoRecorded, and with no answer a new .mp4 name is generated.
	 */
	private void cargarPreguntaVideo(LinearLayout rootview) {

		this.imgVideo = new ImageView(this);
		this.videoRecorded = false;

		if (!respuestasPregunta.isEmpty()) {
			this.videoFileName = respuestasPregunta.get(0);
			File file = new File(this.videoFolder + this.videoFileName);

			if (file.exists()) {
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

				this.imgVideo.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND));

				int width = display.getWidth();
				int height = display.getHeight();

				this.imgVideo.setMinimumWidth((int) (width * 0.4));
				this.imgVideo.setMinimumHeight((int) (height * 0.4));


				this.videoRecorded = true;
			} else {
				this.imgVideo.setImageResource(R.drawable.video);
			}

		} else {
			this.videoFileName = AppComponents.dialogs.buildBackupName(this.idUsuario, ".mp4");
			this.imgVideo.setImageResource(R.drawable.video);
		}


		imgVideo.setOnClickListener(new VideoClickListener(this));

		// A recorded video fills the parent's height, while the empty placeholder only wraps its
		// icon.
		rootview.addView(imgVideo, new LayoutParams(LayoutParams.FILL_PARENT, this.videoRecorded ? LayoutParams.FILL_PARENT : LayoutParams.WRAP_CONTENT));

	}

	/**
	 * Adds the observation label and field. The field gets the poll_observation_control id, which
	 * the scanner reader looks for. Its tag packs the question id, the required flag and a
	 * trailing 1.
	 */
	private void loadObservation(LinearLayout layout, int questionId, boolean required, int questionType) {

		appPedidos.currentMethod = logPrefix + "loadObservation()";

		// The flag comes from the question's `sent` value, which cargarPregunta passes as
		// required.
		String requiredFlag = required ? "1" : "0";

		TextView label = new TextView(this);
		label.setTextSize(18);
		label.setText(getString(R.string.poll_field_observation_label));

		EditText txt = new EditText(this);
		txt.setId(R.id.poll_observation_control);
		txt.setTextColor(Color.BLACK);
		txt.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		txt.setScrollContainer(true);
		txt.setHorizontallyScrolling(false);
		txt.setMaxLines(15);
		txt.setEnabled(status.isUnsaved());
		txt.setTag(String.valueOf(questionId) + "," + requiredFlag + ",1");

		// La observación ocupa la posición siguiente a los valores propios de cada tipo
		switch (questionType) {
		case 1:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			// These positions mirror the lists built in cargarPregunta. A type-1 answer with an
			// observation has 4 entries and a date, scan, closed or combo answer has 2. Other
			// types never get their observation restored here.
			if (respuestasPregunta.size() == 4) {
				txt.setText(respuestasPregunta.get(3));
			}
			break;
		case 2:
		case 7:
		case 5:
		case 13:
			if (respuestasPregunta.size() == 2) {
				txt.setText(respuestasPregunta.get(1));
			}
			break;
		default:
			break;
		}

		layout.addView(label);
		layout.addView(txt);
	}

	/**
	 * Explains the request first. Only the accept button actually asks for RECORD_AUDIO, and the
	 * answer comes back through onPermissionResult.
	 */
	public void requestAudioPermission() {
		try {
			View.OnClickListener aceptarListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					analyticsParams = new Bundle();

					analyticsParams.putString("module_id", "dynamics_forms");
					analyticsParams.putString("view_type", "horizontal_view_type");
					analyticsParams.putString("permission_id", "microphone");
					analytics.logEvent(getApplicationContext(), "permission_confirmation_accept", analyticsParams);

					PermissionManager mPermissionManager = PermissionManager.getInstance(context);
					String[] permissions = { Manifest.permission.RECORD_AUDIO };
					mPermissionManager.requestPermissions(permissions, false, frmEncuesta.this);

				}

			};

			View.OnClickListener cancelarListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					analyticsParams = new Bundle();
					analyticsParams.putString("module_id", "dynamics_forms");
					analyticsParams.putString("view_type", "horizontal_view_type");
					analyticsParams.putString("permission_id", "microphone");
					analytics.logEvent(getApplicationContext(), "permission_confirmation_cancel", analyticsParams);

				}
			};

			AppComponents.dialogs.showConfirmDialogButtons(getString(R.string.Permisos_Audio),
					getString(R.string.Permiso_Audio_Solicitud), this, getLayoutInflater(), aceptarListener, cancelarListener, R.string.aceptar_string, R.string.cancelar_string);
		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * True when the values contain the record's option id as text. A null list or any error gives
	 * false. For example, values holding "17" match a record with idType 17.
	 */
	public boolean containsOption(List<String> values, ContactRecord currentValue) {
		if (values != null) {
			try {
				if (values.contains(String.valueOf(currentValue.idType))) {
					return true;
				}
			} catch (Exception ex) {
			}
		}
		return false;
	}


	/**
	 * Valid when the trimmed text has at most 500 characters, so 501 fails. show controls whether
	 * the too-long toast appears.
	 */
	private boolean validateLength(String input, boolean show) {

		boolean isValid = true;

		if (String.valueOf(input).trim().length() <= 500) {

		} else {
			isValid = false;
		}

		if (show && !isValid) {
			showTextTooLong();
		}

		return isValid;

	}


	private void showTextTooLong() {

		tMsgbox("Texto demasiado largo. Solo se permiten " + String.valueOf(500) + " caracteres como máximo");

	}


	/**
	 * Cancels the previous toast so messages replace each other instead of queueing. It then shows
	 * the custom toast layout in the app colour.
	 */
	private void tMsgbox(String msg) {
		appPedidos.currentMethod = logPrefix + "tMsgbox()";

		cancelToast();

		View view = View.inflate(this, R.layout.ctoast, null);

		// set the title
		TextView txtTitle = (TextView) view.findViewById(R.id.tvTitulo);
		View bgToastContainer = view.findViewById(R.id.bgToast);

		bgToastContainer.setBackgroundColor(AppComponents.dialogs.getAppColor(this.context));

		txtTitle.setText(msg);

		this.toast = new Toast(this.context);
		this.toast.setDuration(Toast.LENGTH_LONG);
		this.toast.setView(view);
		this.toast.show();
	}
	final void cancelToast() {
		try {
			if (toast != null) {
				toast.cancel();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Picks the end dialog by the survey state's ordinal. Ordinal 2 asks to send the pending
	 * survey, ordinal 3 offers to leave a sent one, and any other value shows the finish dialog
	 * when flag is set or the leave dialog otherwise. Reordering the state constants changes this
	 * mapping.
	 */
	private void confirmarSalida(boolean flag) {

		switch (this.status.ordinal()) {

			case 2: {
				handleAction("EnviarEncuestaPendiente");
				break;
			}
			case 3: {
				handleAction("FinEncuestaEnviada");
				break;
			}
			default:
				if (flag) {
					handleAction("Confirmar");
				} else {
					handleAction("");
				}
				break;
		}
	}

	/**
	 * Builds the photo control. A saved image that still decodes is shown and reused. Otherwise a
	 * new .jpg name is generated and photoTaken stays false, so the stored answer is replaced only
	 * after a new photo.
	 */
	private void cargarPreguntaImagen() {

		this.analyticsParams = new Bundle();
		this.analyticsParams.putString("module_id", "dynamics_forms");
		this.analyticsParams.putString("view_type", "horizontal_view_type");
		this.analyticsParams.putString("question_type", "image_question");
		this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

		appPedidos.currentMethod = logPrefix + "cargarPreguntaImagen()";

		this.imgFoto = new ImageView(this);
		photoTaken = false;

		if (!respuestasPregunta.isEmpty()) {
			Bitmap bfile = BitmapFactory.decodeFile(this.imageFolder + respuestasPregunta.get(0));
			if (bfile == null) {
				this.imgFoto.setImageResource(R.drawable.camara);
				this.photoFileName = AppComponents.dialogs.buildBackupName(this.idUsuario, ".jpg");
			} else {
				this.imgFoto.setImageBitmap(bfile);
				photoTaken = true;
				this.photoFileName = respuestasPregunta.get(0);
			}
		} else {
			this.photoFileName = AppComponents.dialogs.buildBackupName(this.idUsuario, ".jpg");
			this.imgFoto.setImageResource(R.drawable.camara);
		}

		this.imgFoto.setClickable(status.isUnsaved());
		if (status.isUnsaved()) {
			this.imgFoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					analyticsParams = new Bundle();
					analyticsParams.putString("module_id", "dynamics_forms");
					analyticsParams.putString("view_type", "horizontal_view_type");
					analyticsParams.putString("question_type", "image_question");
					analytics.logEvent(getApplicationContext(), "add_item", analyticsParams);

					// The flag is set before the permission check, so a camera grant that arrives
					// later opens the camera rather than the scanner.
					cameraRequested = true;
					PermissionManager permissionManager = PermissionManager.getInstance(frmEncuesta.this);

					if (permissionManager.isPermissionGranted(Manifest.permission.CAMERA))
						launchCamera(frmEncuesta.this);
					else
						requestCameraPermission();
				}
			});
		}

		llRespuestas.addView(this.imgFoto, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Same explain-then-request flow as the audio permission, for CAMERA.
	 */
	public void requestCameraPermission() {

		try {
			View.OnClickListener aceptarListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					analyticsParams = new Bundle();
					analyticsParams.putString("module_id", "dynamics_forms");
					analyticsParams.putString("view_type", "horizontal_view_type");
					analyticsParams.putString("permission_id", "camera");
					analytics.logEvent(getApplicationContext(), "permission_confirmation_accept", analyticsParams);

					PermissionManager mPermissionManager = PermissionManager
							.getInstance(frmEncuesta.this);
					String[] permissions = { Manifest.permission.CAMERA };
					mPermissionManager.requestPermissions(permissions, false,
							frmEncuesta.this);

				}

			};

			View.OnClickListener cancelarListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					analyticsParams = new Bundle();
					analyticsParams.putString("module_id", "dynamics_forms");
					analyticsParams.putString("view_type", "horizontal_view_type");
					analyticsParams.putString("permission_id", "camera");
					analytics.logEvent(getApplicationContext(), "permission_confirmation_cancel", analyticsParams);

				}
			};

			AppComponents.dialogs.showConfirmDialogButtons(getString(R.string.Permisos_Camara),
					getString(R.string.Permiso_Camara_Solicitud), this, getLayoutInflater(), aceptarListener, cancelarListener, R.string.aceptar_string, R.string.cancelar_string);
		} catch (Exception e) {
			Logger.logException(e);
		}

	}



	/**
	 * Reads the widgets of loadedQuestion into respuestas and validates them. Returns false when
	 * the user must stay. With toQuestion false (navigation) messages are shown. With true
	 * (resume, media results, dialog actions) they are hidden and a too-long observation is left
	 * out instead of blocking.
	 */
	private boolean almacenarRespuestas(boolean toQuestion) {

		appPedidos.currentMethod = logPrefix + "almacenarRespuestas()";

		// The account and introduction steps have nothing to store, so they always pass.
		if (selectingAccount || showingIntroduction) {
			return true;
		}

		if (loadedQuestion != null) {
			switch (loadedQuestion.status) {
			case 1: // Pregunta abierta
				// The first EditText is the answer and a second one is the observation. An empty
				// optional answer stores nothing, since the old one has already been removed.
				eliminarRespuestasPreguntaActual();

				EditText txtq1A = null;
				EditText txtq1B = null;

				for (int i = 0; i < llRespuestas.getChildCount(); i++) {
					if (llRespuestas.getChildAt(i) instanceof EditText) {
						if (txtq1A != null) {
							txtq1B = (EditText) llRespuestas.getChildAt(i);
							break;
						}
						txtq1A = (EditText) llRespuestas.getChildAt(i);
					}
				}

				if ((txtq1A == null || txtq1A.getText().toString().trim().length() == 0)
						&& loadedQuestion.sent && !movingBack) {

					if (toQuestion == false) {
						tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
					}

					return false;
				}

				// This check blocks even when going back or saving automatically. Only the message
				// is left out.
				if (txtq1A != null && txtq1A.getText().toString().trim().length() > 500) {
					if (toQuestion == false) {
						showTextTooLong();
					}

					return false;
				}

				if (txtq1A != null && txtq1A.getText().toString().trim().length() != 0) {
					ContactRecord newRow = new ContactRecord();
					newRow.id = loadedQuestion.position;
					newRow.name = txtq1A.getText().toString().trim();
					newRow.email = "";

					if (txtq1B != null) {
						if (validateLength(txtq1B.getText().toString(), toQuestion == false)) {
							if (txtq1B.getText().toString().trim().length() != 0) {
								newRow.email = txtq1B.getText().toString().trim();
							}
						} else if (toQuestion == false) {
							return false;
						}
					}

					respuestas.add(newRow);
					answered = true;
				}

				break;
			case 2: // Pregunta cerrada

				// The condition means moving forward with no options configured. That is a
				// configuration error and blocks with a message.
				if (!(movingBack || !answerOptions.isEmpty())) {
					if (toQuestion == false) {
						tMsgbox("Debe agregar respuestas a la pregunta, configure y vuelva a intentarlo");
					}
					return false;
				}

				eliminarRespuestasPreguntaActual();

				// A blank RadioGroup stands in when none is found, so the loop below runs over
				// zero buttons.
				RadioGroup rg = new RadioGroup(this);
				EditText txtq2 = null;

				// The RadioGroup comes before the observation field, and the first EditText found
				// ends the search.
				for (int i = 0; i < llRespuestas.getChildCount(); i++) {

					if (llRespuestas.getChildAt(i) instanceof RadioGroup) {
						rg = (RadioGroup) llRespuestas.getChildAt(i);
					} else if (llRespuestas.getChildAt(i) instanceof EditText) {
						txtq2 = (EditText) llRespuestas.getChildAt(i);
						break;
					}

				}


				// Button i maps to answerOptions.get(i) because cargarPreguntaCerrada added the
				// buttons in option order. Each unchecked option drops its child questions'
				// answers and media files through removeChildAnswers.
				for (int i = 0; i < rg.getChildCount(); i++) {
					RadioButton rb = (RadioButton) rg.getChildAt(i);
					if (rb.isChecked()) {
						ContactRecord newRow = new ContactRecord();
						newRow.id = loadedQuestion.position;
						newRow.idType = answerOptions.get(i).idAnswer;
						newRow.name = "";
						newRow.email = "";
						if (txtq2 != null) {

							if (validateLength(txtq2.getText().toString(), toQuestion == false)) {
								if (txtq2.getText().toString().trim().length() != 0) {
									newRow.email = txtq2.getText().toString().trim();
								}
							} else if (toQuestion == false) {
								return false;
							}
						}

						respuestas.add(newRow);
						answered = true;

					} else {
						removeChildAnswers(answerOptions.get(i).idAnswer);
					}
				}

				if (!answered && loadedQuestion.sent && !movingBack) {
					if (toQuestion == false) {
						tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
					}
					return false;
				}

				break;
			case 3: // Pregunta multiple

				if (!(movingBack || !answerOptions.isEmpty())) {
					if (toQuestion == false) {
						tMsgbox("Debe agregar respuestas a la pregunta, configure y vuelva a intentarlo");
					}
					return false;
				}

				eliminarRespuestasPreguntaActual();

				// vistas que no son opciones (adjuntos) desplazan el índice de la opción
				int skipped = 0;
				// Children are walked in order. A checkbox maps to option x - skipped, where
				// skipped counts earlier views that are neither checkboxes nor text fields. For
				// example, two attachment images followed by checkboxes at children 2 to 4 give
				// options 0 to 2. The observation is stored as its own row with idType 0.
				for (int x = 0; x < llRespuestas.getChildCount(); x++) {

					View view = llRespuestas.getChildAt(x);

					if (view != null) {

						if (view instanceof CheckBox) {
							if (((CheckBox) llRespuestas.getChildAt(x)).isChecked()) {
								ContactRecord newRow4 = new ContactRecord();
								newRow4.id = loadedQuestion.position;
								newRow4.idType = answerOptions.get(x - skipped).idAnswer;
								newRow4.name = "";
								newRow4.email = "";

								respuestas.add(newRow4);
								answered = true;
							} else {
								removeChildAnswers(answerOptions.get(x - skipped).idAnswer);
							}
							continue;
						}
						if (view instanceof EditText) {
							EditText txtMulti = (EditText) llRespuestas.getChildAt(x);
							if (txtMulti.getText().toString().trim().length() > 0) {
								ContactRecord newRow15 = new ContactRecord();
								newRow15.id = loadedQuestion.position;
								newRow15.idType = 0;
								newRow15.name = "";
								newRow15.email = txtMulti.getText().toString().trim();

								respuestas.add(newRow15);
							}
							continue;
						}
					}
					skipped++;

				}

				if (!answered && loadedQuestion.sent && !movingBack)
				{
					if (toQuestion == false) {
						tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
					}
					return false;
				}

				break;
			case 4: // pregunta título

				// A title question can't be passed moving forward. Reaching one this way blocks
				// with a configuration message.
				if (!movingBack) {
					if (toQuestion == false) {
						tMsgbox("Debe agregar preguntas hijas a la pregunta tipo título, configure y vuelva a intentarlo");
					}
					return false;
				}
				break;
			case 5: // Pregunta de fecha
				// Always stores a date, so a shown date question never counts as empty. The
				// calendar keeps the current time of day, and only the year, month and day come
				// from the picker.
				eliminarRespuestasPreguntaActual();

				DatePicker picker = new DatePicker(this);
				EditText txtq5 = null;

				for (int i5 = 0; i5 < llRespuestas.getChildCount(); i5++)
					if (llRespuestas.getChildAt(i5) instanceof DatePicker)
						picker = (DatePicker) llRespuestas.getChildAt(i5);
					else if (llRespuestas.getChildAt(i5) instanceof EditText) {
						txtq5 = (EditText) llRespuestas.getChildAt(i5);
						break;
					}

				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, picker.getYear());
				calendar.set(Calendar.MONTH, picker.getMonth());
				calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());

				ContactRecord newRow8 = new ContactRecord();

				newRow8.id = loadedQuestion.position;

				newRow8.name = PollUtils.formatDate(new Date(calendar.getTimeInMillis()));
				newRow8.email = "";

				if (txtq5 != null) {

					if (validateLength(txtq5.getText().toString(), toQuestion == false)) {
						if (txtq5.getText().toString().trim().length() != 0) {
							newRow8.email = txtq5.getText().toString().trim();
						}
					} else if (toQuestion == false) {
						return false;
					}
				}

				respuestas.add(newRow8);

				answered = true;

				break;
			case 6: // Grid

				// Both the option list and the row list must be non-empty when moving forward.
				if (!(movingBack || !answerOptions.isEmpty())) {
					if (toQuestion == false) {
						tMsgbox("Debe agregar respuestas a la pregunta, configure y vuelva a intentarlo");
					}
					return false;
				}


				if (filteredGridQuestions.isEmpty()) {
					if (!(movingBack || !gridQuestions.isEmpty())) {
						if (toQuestion == false) {
							tMsgbox("Debe agregar preguntas hijas a la pregunta tipo Grid, configure y vuelva a intentarlo");
						}
						return false;
					}
				} else {
					if (!(movingBack || !filteredGridQuestions.isEmpty())) {
						if (toQuestion == false) {
							tMsgbox("Debe agregar preguntas hijas a la pregunta tipo Grid, configure y vuelva a intentarlo");
						}
						return false;
					}
				}

				// The grid's table is child 0 of the HorizontalScrollView built by
				// cargarPreguntaGrid.
				TableLayout table = new TableLayout(this);
				for (int y = 0; y < llRespuestas.getChildCount(); y++) {
					if (llRespuestas.getChildAt(y) instanceof HorizontalScrollView)
						table = (TableLayout) ((HorizontalScrollView) llRespuestas.getChildAt(y)).getChildAt(0);
					else if (llRespuestas.getChildAt(y) instanceof EditText)
						break;
				}

				// One flag per data row, which is every table child except the header.
				Boolean[] validations = new Boolean[table.getChildCount() - 1];
				for (int q = 0; q < table.getChildCount() - 1; q++) {
					validations[q] = false;
				}

				TableRow row;
				// For each row it first drops that row question's stored answers, then adds one
				// answer per checked cell using option x - 1, since column 0 is the label. For
				// example, row 2 with cell 3 checked stores the second row question with the third
				// option.
				for (int y = 1; y < table.getChildCount(); y++) {

					row = (TableRow) table.getChildAt(y);
					for (int w = respuestas.size() - 1; w >= 0; w--) {
						ContactRecord row9 = respuestas.get(w);
						if (filteredGridQuestions.isEmpty()) {
							if (gridQuestions.get(y - 1).position == row9.id) {
								respuestas.remove(row9);
							}
						} else {
							if (filteredGridQuestions.get(y - 1).position == row9.id) {
								respuestas.remove(row9);
							}
						}
					}

					for (int x = 1; x < row.getChildCount(); x++) {
						if (this.loadedQuestion.count == 2) {
							RadioButton rb = (RadioButton) row.getChildAt(x);

							if (rb.isChecked()) {
								ContactRecord newRow9 = new ContactRecord();
								if (filteredGridQuestions.isEmpty()) {
									newRow9.id = gridQuestions.get(y - 1).position;
								} else {
									newRow9.id = filteredGridQuestions.get(y - 1).position;
								}

								newRow9.idType = answerOptions.get(x - 1).idAnswer;
								newRow9.name = "";

								respuestas.add(newRow9);
								validations[y - 1] = true;
							}
						} else {
							CheckBox cb = (CheckBox) row.getChildAt(x);

							if (cb.isChecked()) {
								ContactRecord newRow9 = new ContactRecord();
								if (filteredGridQuestions.isEmpty()) {
									newRow9.id = gridQuestions.get(y - 1).position;
								} else {
									newRow9.id = filteredGridQuestions.get(y - 1).position;
								}
								newRow9.idType = answerOptions.get(x - 1).idAnswer;
								newRow9.name = "";

								respuestas.add(newRow9);

								validations[y - 1] = true;
							}
						}
					}
					// The first empty required row blocks a forward move. Rows after it are not
					// stored again in this call and keep their earlier answers.
					if (validations[y - 1] == false && gridQuestions.get(y - 1).sent && !movingBack) {
						if (toQuestion == false) {
							tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
						}
						return false;
					}
				}


				// answered becomes false at the first required row without a check and true
				// otherwise. With no data rows it keeps its earlier value.
				for (int y = 1; y < table.getChildCount(); y++) {
					if (validations[y - 1] == false && gridQuestions.get(y - 1).sent) {
						answered = false;
						break;
					}
					answered = true;
				}

				// Once answered, the row list is cleared so the next grid loads its own rows. The
				// full list also resets gridIndex.
				if (answered) {
					if (filteredGridQuestions.isEmpty()) {
						gridQuestions.clear();
						gridIndex = 0;
					} else {
						filteredGridQuestions.clear();
					}
				}

				break;
			case 7: // Combo

				if (!(movingBack || !answerOptions.isEmpty())) {
					if (toQuestion == false) {
						tMsgbox("Debe agregar respuestas a la pregunta, configure y vuelva a intentarlo");
					}
					return false;
				}

				eliminarRespuestasPreguntaActual();

				Spinner spin_options = new Spinner(this);
				EditText txtq7 = null;

				for (int g = 0; g < llRespuestas.getChildCount(); g++) {

					if (llRespuestas.getChildAt(g) instanceof Spinner) {
						spin_options = (Spinner) llRespuestas.getChildAt(g);
					} else if (llRespuestas.getChildAt(g) instanceof EditText) {
						txtq7 = (EditText) llRespuestas.getChildAt(g);
						break;
					}

				}

				ContactRecord rowItem = new ContactRecord();

				rowItem.id = loadedQuestion.position;
				// The selected spinner position is the option's index, so a combo always stores
				// exactly one answer.
				rowItem.idType = answerOptions.get(spin_options.getSelectedItemPosition()).idAnswer;
				rowItem.name = "";
				rowItem.email = "";

				if (txtq7 != null) {

					if (validateLength(txtq7.getText().toString(), toQuestion == false)) {

						if (txtq7.getText().toString().trim().length() != 0) {
							rowItem.email = txtq7.getText().toString().trim();
						}

					} else if (toQuestion == false) {
						return false;
					}
				}

				respuestas.add(rowItem);

				answered = true;

				// If the selected option isn't among the values saved when the question was
				// loaded, the choice is new or changed. Moving forward then clears the child
				// answers under every option of this combo.
				boolean isValid = containsOption(this.respuestasPregunta, rowItem);

				if (!movingBack && !isValid) {

					for (int x = 0; x <= answerOptions.size() - 1; x++) {
						removeChildAnswers(answerOptions.get(x).idAnswer);
					}
				}

				break;
			case 8: // Firma

				// The signature is replaced only when one was captured or loaded. Otherwise any
				// earlier answer stays in respuestas.
				if (signatureTaken) {
					eliminarRespuestasPreguntaActual();

					EditText txtq8 = null;
					for (int i3 = 0; i3 < llRespuestas.getChildCount(); i3++) {
						if (llRespuestas.getChildAt(i3) instanceof EditText) {
							txtq8 = (EditText) llRespuestas.getChildAt(i3);
							break;
						}
					}

					String newFileName = AppComponents.dialogs.buildBackupName(this.idUsuario, ".png");

					// A file still named firma.png is renamed to a generated name and announced to
					// the media scanner. Any other name is stored as it is.
					if (signatureFileName.equals("firma.png")) {

						File currentFile = new File(this.imageFolder + signatureFileName);
						File Destino = new File(this.imageFolder + newFileName);
						if (currentFile.renameTo(Destino)) {

							try {
								Intent mediaScanIntent = new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								Uri contentUri = Uri.fromFile(Destino);
								mediaScanIntent.setData(contentUri);
								sendBroadcast(mediaScanIntent);
							} catch (Exception e) {
								Logger.logException(e);
							}

						}

					}
					else {
						newFileName = signatureFileName;
					}


					ContactRecord newRow11 = new ContactRecord();

					newRow11.id = loadedQuestion.position;
					newRow11.name = newFileName;
					newRow11.email = "";


					if (txtq8 != null) {
						if (validateLength(txtq8.getText().toString(), toQuestion == false)) {
							if (txtq8.getText().toString().trim().length() != 0) {
								newRow11.email = txtq8.getText().toString().trim();
							}
						} else if (toQuestion == false) {
							return false;
						}
					}

					respuestas.add(newRow11);
					// The flags are cleared after storing, so later automatic saves leave this
					// answer alone until a new signature arrives.
					answered = signatureTaken;
					signatureFileName = "";
					signatureTaken = false;
				}

				if (!answered && loadedQuestion.sent && !movingBack)
				{
					if (toQuestion == false) {
						tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
					}
					return false;
				}

				break;
			case 9: // Pregunta de audio

				// phone gets the mm:ss duration and address gets the Globals.lastMessage date.
				// Those globals and fields are cleared afterwards so the next recording starts
				// empty.
				if (audioRecorded) {
					eliminarRespuestasPreguntaActual();

					EditText txtq11 = null;
					for (int i3 = 0; i3 < llRespuestas.getChildCount(); i3++) {
						if (llRespuestas.getChildAt(i3) instanceof EditText) {
							txtq11 = (EditText) llRespuestas.getChildAt(i3);
							break;
						}
					}

					ContactRecord newRow12 = new ContactRecord();

					newRow12.id = loadedQuestion.position;
					newRow12.name = this.audioFileName;
					newRow12.phone = this.audioDuration;
					newRow12.address = Globals.lastMessage;
					newRow12.email = "";

					if (txtq11 != null) {

						if (validateLength(txtq11.getText().toString(), toQuestion == false)) {
							if (txtq11.getText().toString().trim().length() != 0) {
								newRow12.email = txtq11.getText().toString().trim();
							}
						} else if (toQuestion == false) {
							return false;
						}
					}

					respuestas.add(newRow12);

					this.audioDuration = "";
					Globals.totalPages = 0;
					Globals.lastMessage = "";
					answered = audioRecorded;
					this.audioFileName = "";
					audioRecorded = false;
				}

				if (!answered && loadedQuestion.sent && !movingBack) {
					if (toQuestion == false) {
						tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
					}
					return false;
				}

				break;
			case 10: // Pregunta de video

				// Same replace-only-when-new pattern as the signature. The video answer keeps only
				// its file name and the observation.
				if (videoRecorded) {
					eliminarRespuestasPreguntaActual();

					EditText txtq10 = null;

					for (int i3 = 0; i3 < llRespuestas.getChildCount(); i3++) {
						if (llRespuestas.getChildAt(i3) instanceof EditText) {
							txtq10 = (EditText) llRespuestas.getChildAt(i3);
							break;
						}
					}

					ContactRecord newRow13 = new ContactRecord();

					newRow13.id = loadedQuestion.position;
					newRow13.name = this.videoFileName;
					newRow13.email = "";

					if (txtq10 != null) {

						if (validateLength(txtq10.getText().toString(), toQuestion == false)) {
							if (txtq10.getText().toString().trim().length() != 0) {
								newRow13.email = txtq10.getText().toString().trim();
							}
						} else if (toQuestion == false) {
							return false;
						}
					}

					respuestas.add(newRow13);
					this.videoFileName = "";

					answered = true;
					videoRecorded = false;
				}

				if (!answered && loadedQuestion.sent && !movingBack) {
					if (toQuestion == false) {
						tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
					}
					return false;
				}

				break;
			case 11: // Pregunta de imagen

				// Replaced only after a new photo or a reload. editionState means this is the last
				// question and has a saved non-empty name. In that state an automatic save, or a
				// move back that has a saved name, stores the saved name instead of photoFileName.
				if (photoTaken) {
					eliminarRespuestasPreguntaActual();

					EditText txtq13 = null;
					for (int i3 = 0; i3 < llRespuestas.getChildCount(); i3++) {
						if (llRespuestas.getChildAt(i3) instanceof EditText) {
							txtq13 = (EditText) llRespuestas.getChildAt(i3);
							break;
						}

					}

					boolean editionState = currentIndex == questions.size() - 1 && !respuestasPregunta.isEmpty() && !respuestasPregunta.get(0).isEmpty();
					if ((toQuestion && editionState) || (movingBack && !respuestasPregunta.isEmpty()))
						photoFileName = respuestasPregunta.get(0);

					ContactRecord newRow14 = new ContactRecord();

					newRow14.id = loadedQuestion.position;
					newRow14.name = photoFileName;
					newRow14.email = "";

					if (txtq13 != null) {
						if (validateLength(txtq13.getText().toString(), toQuestion == false)) {
							if (txtq13.getText().toString().trim().length() != 0) {
								newRow14.email = txtq13.getText().toString().trim();
							}
						} else if (toQuestion == false) {
							return false;
						}
					}

					respuestas.add(newRow14);
					answered = photoTaken;
					photoFileName = "";
					photoTaken = false;
				}

				if (!answered && loadedQuestion.sent && !movingBack) {
					if (toQuestion == false) {
						tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
					}
					return false;
				}

				break;
			case 12: //Pregunta abierta numérica

				// The first EditText is the number and the second the observation. The value is
				// stored with "." as the decimal point, so 3,5 typed in a comma locale is saved as
				// 3.5.
				eliminarRespuestasPreguntaActual();

				DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());
				EditText txtq21 = null;
				EditText txtq21B = null;

				for (int i = 0; i < llRespuestas.getChildCount(); i++)
				{
					if (llRespuestas.getChildAt(i) instanceof EditText)
					{
						if (txtq21 != null) {
							txtq21B = (EditText) llRespuestas.getChildAt(i);
							break;
						}
						txtq21 = (EditText) llRespuestas.getChildAt(i);

					}

				}


				if ((txtq21 == null || String.valueOf(txtq21.getText()).trim().length() == 0) && loadedQuestion.sent && !movingBack)
				{

					if (toQuestion == false) {
						tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
					}
					return false;
				}

				// Passing false means validateLength shows nothing itself. The toast below appears
				// only on navigation.
				if (txtq21 != null && !validateLength(txtq21.getText().toString(), false))
				{
					if (toQuestion == false) {
						showTextTooLong();
					}
					return false;
				}

				if (txtq21 != null && String.valueOf(txtq21.getText()).trim().length() != 0) {
					ContactRecord newRow21 = new ContactRecord();

					newRow21.id = loadedQuestion.position;

					newRow21.name = txtq21.getText().toString().trim();
					newRow21.email = "";

					if (txtq21B != null) {

						if (validateLength(txtq21B.getText().toString(), toQuestion == false)) {

							if (txtq21B.getText().toString().trim().length() != 0) {
								newRow21.email = txtq21B.getText().toString().trim();
							}
						} else if (toQuestion == false) {
							return false;
						}
					}

					newRow21.name = newRow21.name.replace(String.valueOf(dfs.getDecimalSeparator()), ".");

					respuestas.add(newRow21);
					answered = true;
				}

				break;

			case 13: //Lector

				// The previous answer is removed before the check. A failed or rejected scan,
				// which leaves codeScanned false, therefore leaves the question with no answer.
				eliminarRespuestasPreguntaActual();

				if (codeScanned) {

					EditText txtObservation = null;

					// The observation is found by id rather than position, because txtCodigo is
					// also an EditText and comes earlier.
					for (int j = 0; j < llRespuestas.getChildCount(); j++)
					{
						if (llRespuestas.getChildAt(j) instanceof EditText)
						{
							EditText candidate = (EditText) llRespuestas.getChildAt(j);
							if (candidate.getId() == R.id.poll_observation_control) {
								txtObservation = candidate;
								break;
							}
						}
					}


					ContactRecord newRow16 = new ContactRecord();

					newRow16.id = loadedQuestion.position;
					newRow16.name = String.valueOf(txtCodigo.getText());
					newRow16.email = "";

					if (txtObservation != null) {

						if (validateLength(txtObservation.getText().toString(), toQuestion == false)) {

							if (txtObservation.getText().toString().trim().length() != 0) {
								newRow16.email = txtObservation.getText().toString().trim();
							}
						} else if (toQuestion == false) {
							return false;
						}
					}

					respuestas.add(newRow16);
					answered = true;
				}

				if (!answered && loadedQuestion.sent && !movingBack) {
					if (toQuestion == false) {
						tMsgbox("La pregunta es requerida, debe contestar la pregunta antes de avanzar");
					}
					return false;
				}

				break;

			}
			// Reached only when the branch didn't return early. It clears the flag for the next
			// call.
			answered = false;
		}

		return true;

	}


	/**
	 * The scanner button appears only while editable. The code field is read-only, not focusable
	 * and without a key listener, so scans and saved values are its only sources. codeScanned
	 * starts as "a saved value exists", so storing again keeps it.
	 */
	private void cargarPreguntaLector() {

		this.analyticsParams = new Bundle();
		this.analyticsParams.putString("module_id", "dynamics_forms");
		this.analyticsParams.putString("view_type", "horizontal_view_type");
		this.analyticsParams.putString("question_type", "reader_question");
		this.analytics.logEvent(getApplicationContext(), "view_screen", this.analyticsParams);

		if (status.isUnsaved()) {
			this.imgLector = new ImageView(this);
			this.imgLector.setImageResource(R.drawable.barcode);
			this.imgLector.setClickable(true);
			this.imgLector.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					analyticsParams = new Bundle();
					analyticsParams.putString("module_id", "dynamics_forms");
					analyticsParams.putString("view_type", "horizontal_view_type");
					analyticsParams.putString("question_type", "reader_question");
					analytics.logEvent(getApplicationContext(), "scan", analyticsParams);

					PermissionManager permissionManager = PermissionManager.getInstance(frmEncuesta.this);

					if (permissionManager.isPermissionGranted(Manifest.permission.CAMERA))
						openBarcodeScanner();
					else
						requestCameraPermission();

				}

			});

			llRespuestas.addView(this.imgLector, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		txtCodigo = new EditText(this);
		txtCodigo.setId(R.id.poll_code_scan_control);
		txtCodigo.setText("");

		txtCodigo.setTextColor(Color.BLACK);
		txtCodigo.setTextSize(18);

		txtCodigo.setScrollContainer(true);
		txtCodigo.setHorizontallyScrolling(true);
		txtCodigo.setBackgroundColor(Color.WHITE);

		txtCodigo.setKeyListener(null);
		txtCodigo.setFocusable(false);
		txtCodigo.setClickable(false);

		txtCodigo.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
		txtCodigo.setMaxLines(10);

		txtCodigo.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		txtCodigo.setVerticalScrollBarEnabled(true);
		txtCodigo.setMovementMethod(ScrollingMovementMethod.getInstance());
		txtCodigo.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

		codeScanned = !this.respuestasPregunta.isEmpty();

		if (codeScanned) {
			txtCodigo.setText(respuestasPregunta.get(0));
		}

		llRespuestas.addView(txtCodigo, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	}


	/**
	 * Shows an indeterminate progress dialog that can't be cancelled, starts the survey sync off
	 * the main thread, then dismisses it and closes the activity.
	 */
	private class Envia extends AsyncTask<Void, Void, Integer> {
		public Envia(boolean flag) {

		}

		@Override
		protected void onPostExecute(Integer result) {
			appPedidos.currentMethod = logPrefix + "Envia.onPostExecute()";
			try {
				progressDialog.dismiss();

			} catch (Exception ex) {
				Logger.logException(ex);
			}

			finish();
		}

		@Override
		protected void onPreExecute() {

			appPedidos.currentMethod = logPrefix + "Envia.onPreExecute()";
			try {
				progressDialog = ProgressDialog.show(frmEncuesta.this, "", "Enviando...", true, false);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {

			appPedidos.currentMethod = logPrefix + "Envia.doInBackground()";

			// The sync is started with SendEncuesta from the background thread, so the main thread
			// stays free while it starts.
			AppComponents.dialogs.startServiceSync(context, SyncType.SendEncuesta, null);

			return 1;
		}
	}

	/**
	 * Saves respuestas to the resolved survey, with the flags choosing the mode. With saveOnExit
	 * false and finalize true it only opens the finish dialog. (true, true, false) saves a draft
	 * and closes. (true, false, false) saves for the list path. (true, false, true) saves as
	 * pending, then sends or asks about missing files.
	 */
	final void insertarEncuesta(boolean saveOnExit, boolean asDraft, boolean finalize) {
		appPedidos.currentMethod = logPrefix + "InsertarEncuesta()";

		int valueId = idEncuestaResuelta;

		if (!saveOnExit && finalize) {
			handleAction("Confirmar");
			return;
		}

		// A final save continues as saveOnExit false, so the branch below marks it for sending.
		if (saveOnExit && finalize) {
			saveOnExit = false;
		}

		LocationSnapshot coords = AppComponents.location.getLocationInfo(this.getApplicationContext());
		// When no latitude is available, both coordinates are saved as empty strings.
		if (coords.getLatitude() == null) {
			coords.setLatitude("");
			coords.setLongitude("");
		}
		boolean isServerLocal;

		// isServerLocal ends true only on a final save. An existing row gets it here, after its
		// sent status is reset to 0, and a new row gets it from finalize below. For any existing
		// row saveOnExit becomes true, so its old detail rows are deleted before saving again.
		if (!saveOnExit && this.idEncuestaResuelta <= 0) {
			isServerLocal = false;
		} else {
			if (!saveOnExit) {
				surveyDao.updateSentStatus(this.idEncuestaResuelta, 0);
				isServerLocal = true;
			} else {
				isServerLocal = false;
			}
			saveOnExit = true;
		}

		// With no row yet, one is inserted, and its id is read back as the largest resolved-survey
		// id.
		if (valueId == 0) {

			surveyDao.insertResolvedSurvey(idEncuesta, idUsuario, latitudInicio, longitudInicio,
					coords.getLatitude(), coords.getLongitude(), Globals.pendingCount, Globals.lastError,
					saveOnExit, this.fechaInicio);
			valueId = surveyDao.maxResolvedSurveyId();
			this.idEncuestaResuelta = valueId;
			isServerLocal = finalize;

		}

		surveyDao.updateResolvedLocation(valueId, Globals.pendingCount, Globals.lastError, coords.getLatitude(), coords.getLongitude());

		this.idEncuestaGuardada = valueId;

		// Old details are removed first, so the saved rows mirror the current respuestas without
		// duplicates.
		if (saveOnExit) surveyDao.deleteResolvedSurveyDetails(valueId, false);

		// A save that isn't final gets sent status -1. A final one gets 0, and the in-memory state
		// becomes Pending.
		if (!isServerLocal) {
			surveyDao.updateSentStatus(valueId, -1);
		} else {
			surveyDao.updateSentStatus(valueId, 0);
			this.status = SurveyStatus.Pending;
		}

		for (int cont = 0; cont < respuestas.size(); cont++) {

			surveyDao.saveResponseValue(valueId, respuestas.get(cont).id,
					respuestas.get(cont).idType, respuestas.get(cont).name,
					respuestas.get(cont).email, respuestas.get(cont).phone,
					respuestas.get(cont).address, false, false, false);

		}

		// If nothing was saved, the resolved row and its details are removed, so an empty survey
		// leaves no record.
		List<ContactRecord> answers = surveyDao.loadResponseValues(valueId);

		if (answers.isEmpty()) {
			surveyDao.deleteResponseDetails(valueId);
			surveyDao.deleteResolvedSurvey(valueId);
		}

		answers.clear();

		// A draft shows its toast and closes. The list path returns to handleAction, which closes
		// afterwards. Everything else goes to sending.
		if (asDraft) {
			PollUtils.showToast(this.getApplicationContext(), getString(R.string.poll_save_as_draft_message), Toast.LENGTH_LONG);
			finish();
		} else if (saveOnExit && !isServerLocal) {
			if (!saveOnExit || isServerLocal)
				finish();
		} else {
			// A non-empty message from countMissingFiles lets the user send everything anyway or
			// cancel. Otherwise the survey is sent at once.
			String msg = new SurveySyncService((appPedidos) getApplicationContext()).countMissingFiles(this.getApplicationContext(), this.idEncuestaGuardada);

			if (!TextUtils.isEmpty(msg)) {
				String[] buttonActions = {"Accion_Enviar_Todos", "Accion_Cancelar"};
				String[] buttonLabels = { getString(R.string.poll_action_send_all), getString(R.string.poll_action_cancel) };
				showConfirmDialog(getString(R.string.poll_module_name), new StringBuilder().append(msg).append("<br /><br />").append(getString(R.string.poll_action_confirm_message)).toString(), buttonLabels, buttonActions);
			} else {
				sendSurvey();
			}
		}

	}

	/**
	 * Turns action codes into the next dialog or save, with the dialog buttons feeding their codes
	 * back in. With no answers at all it only discards the saved row's details and closes.
	 */
	private void handleAction(String actionCode) {

		if (respuestas.size() == 0) {
			if (this.idEncuestaResuelta > 0) surveyDao.deleteResolvedSurveyDetails(idEncuestaResuelta, true);
			finish();
			return;
		}

		try {
			// Dismisses any open dialog first. A null dialog fails, and that failure is only
			// logged.
			dialog.dismiss();
		} catch (Exception e) {
			Logger.logException(e);
		}

		// "Accion_Enviar" and "Accion_Enviar_Todos" start the send and then match none of the
		// branches below, so no dialog follows.
		if (actionCode.equals("Accion_Enviar") || actionCode.equals("Accion_Enviar_Todos")) {
			sendSurvey();
		}

		// "Accion_Salir" only closes the activity. The other codes are
		// matched with contains, in this order, and any code containing "Cancelar" falls to the
		// last branch.
		if (!actionCode.equals("Accion_Salir")) {
			// A blank code, from the back key, offers draft, list or cancel. Confirmar, at the end
			// of the survey, offers finish, draft or cancel.
			if (PollUtils.isBlank(actionCode)) {
				String[] buttonActions = {"Accion_Borrador", "Accion_Listado", "Accion_Cancelar"};
				String[] buttonLabels = { getString(R.string.dialog_guardar_borrador), getString(R.string.dialog_ver_listado), getString(R.string.poll_action_cancel) };
				showConfirmDialog(getString(R.string.poll_module_name), getString(R.string.poll_action_confirm_message), buttonLabels, buttonActions);
			} else if (actionCode.equals("Confirmar")) {
				String[] buttonActions = {"Accion_Finalizar", "Accion_Borrador", "Accion_Cancelar"};
				String[] buttonLabels = { getString(R.string.dialog_finalizar), getString(R.string.dialog_guardar_borrador), getString(R.string.poll_action_cancel) };
				showConfirmDialog(getString(R.string.poll_module_name), getString(R.string.poll_action_confirm_message), buttonLabels, buttonActions);
			} else if (actionCode.contains("Accion_Finalizar")) {

				this.analyticsParams = new Bundle();
				this.analyticsParams.putString("module_id", "dynamics_forms");
				this.analyticsParams.putString("view_type", "horizontal_view_type");
				this.analytics.logEvent(getApplicationContext(), "finish_form", this.analyticsParams);
				String[] buttonActions = {"Accion_Guardar", "Accion_Cancelar"};
				String[] buttonLabels = { getString(R.string.dialog_guardar), getString(R.string.poll_action_cancel) };
				showConfirmDialog(getString(R.string.poll_module_name), getString(R.string.poll_completed_confirm_message), buttonLabels, buttonActions);
			} else if (actionCode.contains("FinEncuestaEnviada")) {
				String[] buttonActions = {"Accion_Salir", "Accion_Cancelar"};
				String[] buttonLabels = { getString(R.string.poll_action_back), getString(R.string.poll_action_cancel) };
				showConfirmDialog(getString(R.string.poll_module_name), getString(R.string.poll_action_back_completed_confirm_message), buttonLabels, buttonActions);
			} else if (actionCode.contains("EnviarEncuestaPendiente")) {
				String[] buttonActions = {"Accion_Enviar", "Accion_Cancelar"};
				String[] buttonLabels = { getString(R.string.poll_action_send), getString(R.string.poll_action_cancel) };
				showConfirmDialog(getString(R.string.poll_module_name), getString(R.string.poll_action_send_confirm_message), buttonLabels, buttonActions);
			} else if (actionCode.contains("Accion_Borrador")) {
				this.analyticsParams = new Bundle();
				this.analyticsParams.putString("module_id", "dynamics_forms");
				this.analyticsParams.putString("view_type", "horizontal_view_type");
				this.analytics.logEvent(getApplicationContext(), "save_form_draft", this.analyticsParams);

				// The automatic store hides messages and its result is ignored, so a draft is
				// saved even with required answers missing.
				almacenarRespuestas(true);
				insertarEncuesta(true, true, false);

			} else if (actionCode.contains("Accion_Guardar")) {

				// "Exito" saves at once. Any other result except ConRestriccion_ConNotificacion
				// shows a restriction message whose confirm still saves.
				// ConRestriccion_ConNotificacion shows one with no confirm action. Both messages
				// appear only when hasGeolocation() is true.
				String msg = AppComponents.dialogs.validateRestriction((appPedidos) getApplicationContext(), idUsuario, String.valueOf(Globals.pendingCount),
						Section.FormulariosDinamicos, ActivityAction.Crear);

				if (msg.equals("Exito")) {
					insertarEncuesta(true, false, true);
				} else if (!msg.equals(NotificationRestriction.ConRestriccion_ConNotificacion.name())) {

					View.OnClickListener confirmClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							insertarEncuesta(true, false, true);
						}
					};

					if (hasGeolocation()) {
						AppHelper dialogs = AppComponents.dialogs;
						if (etiquetas != null) etiquetas.getLblCuenta();
						dialogs.showRestrictionMessage(this, confirmClickListener, false);
					}

				} else if (hasGeolocation()) {
					AppHelper dialogs = AppComponents.dialogs;
					if (etiquetas != null) etiquetas.getLblCuenta();
					dialogs.showRestrictionMessage(this, null, true);
				}
			} else if (actionCode.contains("Accion_Listado")) {

				this.analyticsParams = new Bundle();
				this.analyticsParams.putString("module_id", "dynamics_forms");
				this.analyticsParams.putString("view_type", "horizontal_view_type");
				this.analytics.logEvent(getApplicationContext(), "show_form_list", this.analyticsParams);
				// Stores the current screen, saves without finalizing, then closes.
				almacenarRespuestas(true);
				insertarEncuesta(true, false, false);
				finish();
			} else if (actionCode.contains("Cancelar")) {

				this.analyticsParams = new Bundle();
				this.analyticsParams.putString("module_id", "dynamics_forms");
				this.analyticsParams.putString("view_type", "horizontal_view_type");
				this.analytics.logEvent(getApplicationContext(), "confirmation_cancel", this.analyticsParams);
			}

		} else {
			finish();
		}

	}

	/**
	 * With two labels, a text dialog maps accept and cancel to actions[0] and actions[1] and logs
	 * each. With three labels, a three-button dialog is used. Every button passes its code back to
	 * handleAction, which is how the dialogs chain.
	 */
	private void showConfirmDialog(String title, String message, String[] buttonLabels, final String[] actions) {
		try {
			// The previous dialog is dismissed and the field set to null even if dismissing fails.
			dialog.dismiss();
		} catch (Exception e) {
			Logger.logException(e);
		}
		finally {
			dialog = null;
		}

		if (buttonLabels.length == 2) {

			AppComponents.dialogs.showConfirmDialogText(title, message, this, null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					analyticsParams = new Bundle();
					analyticsParams.putString("module_id", "dynamics_forms");
					analyticsParams.putString("view_type", "horizontal_view_type");
					analytics.logEvent(getApplicationContext(), "confirmation_accept", analyticsParams);

					frmEncuesta.this.handleAction(actions[0] != null ? actions[0] : "");
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					analyticsParams = new Bundle();
					analyticsParams.putString("module_id", "dynamics_forms");
					analyticsParams.putString("view_type", "horizontal_view_type");
					analytics.logEvent(getApplicationContext(), "confirmation_cancel", analyticsParams);

					frmEncuesta.this.handleAction(actions[1] != null ? actions[1] : "");
				}
			}, buttonLabels[0], buttonLabels[1]);

		} else {

			AppComponents.dialogs.showConfirmDialogWithAction(title, message, this, null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					frmEncuesta.this.handleAction(actions[0] != null ? actions[0] : "");
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					frmEncuesta.this.handleAction(actions[1] != null ? actions[1] : "");
				}
			}, buttonLabels[0], buttonLabels[1], buttonLabels[2], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					frmEncuesta.this.handleAction(actions[2] != null ? actions[2] : "");
				}
			});

		}

	}

	/**
	 * Removes every stored answer whose id is loadedQuestion's position. Walking backwards keeps
	 * the indices still to visit valid after each removal. Answers of child questions are
	 * untouched.
	 */
	private void eliminarRespuestasPreguntaActual() {
		appPedidos.currentMethod = logPrefix + "eliminarRespuestasPreguntaActual()";
		for (int i = respuestas.size() - 1; i >= 0; i--) {
			ContactRecord answer = respuestas.get(i);
			if (loadedQuestion.position == answer.id) {
				respuestas.remove(answer);
			}
		}
	}


	/**
	 * Focuses v and shows the keyboard. It refuses while loadedQuestion.active is set, the same
	 * flag that shows attachments, or when the survey isn't editable. v is remembered for
	 * ocultarTeclado.
	 */
	private void mostrarTeclado(View v) {

		appPedidos.currentMethod = logPrefix + "mostrarTeclado()";

		com.quavebex.encuestasV2.model.SurveyStatus question = this.loadedQuestion;
		if (question != null && question.active) return;

		if (!status.isUnsaved()) return;

		try {
			v.setFocusableInTouchMode(true);
			v.setFocusable(true);
			v.requestFocus();
			inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

			this.focusedView = v;

		} catch (NullPointerException e) {
			Logger.logException(e);
		}
	}

	// Escala una medida de referencia (540x960) al tamaño real de la pantalla
	@SuppressLint("NewApi")
	private Point getSizeLV(int originX, int originY) {
		// For example, on a 1080x1920 display the input (10, 200) becomes x = 1080/540*10 = 20 and
		// y = 1920/960*200 = 400.
		appPedidos.currentMethod = logPrefix + "getSizeLV()";

		Point coordinates = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(coordinates);

		double dX = (double) originX;
		double dY = (double) originY;

		coordinates.x = (int) ((coordinates.x / 540.0) * dX);
		coordinates.y = (int) ((coordinates.y / 960.0) * dY);

		return coordinates;
	}

}
