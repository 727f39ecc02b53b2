/*
 * Shows one dynamic survey as a single scrolling form. An account step comes first; then
 * LoadSurveyTask fetches the root questions and renderAnswers builds one view group per question,
 * inserting dependent questions under chosen options. Each input's tag encodes its question id,
 * option or file data and required flag, and collectAnswers reads those tags back. Focus loss,
 * option clicks, scans and media results either store one answer through SurveyDao or call
 * saveData2, which rebuilds the whole draft or finishes and sends it. Fields such as
 * currentQuestionId, requiredFlag, photoFileName and the grid fields carry state from a click to
 * its later callback, so the order of assignment matters.
 */
package com.quavebex.encuestasV2;

import android.Manifest;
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
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.NotificationRestriction;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.helpers.AppHelper;
import com.quavebex.corp.msc15.helpers.LocationUtils;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.encuestasV2.model.AnswerRecord;
import com.quavebex.encuestasV2.model.ContactRecord;
import com.quavebex.encuestasV2.model.SurveyStatus;
import com.quavebex.encuestasV2.model.VisitRecord;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.permission.PermissionManager;
import com.quavebex.permission.PermissionResultListener;
import com.quavebex.util.AnalyticsLogger;
import com.quavebex.util.MscUtils;

import app.db.DataDao;
import app.db.SurveyDao;
import app.sync.remote.SurveySyncService;
import app.records.LocationSnapshot;
import core.data.scan.ScanResult;
import corp.msc.pro.R;
import logging.core.Logger;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Besides being the screen, the activity is its own focus listener for text and numeric fields and
 * its own permission callback, so onFocusChange and onPermissionResult receive events from the
 * views and prompts it creates.
 */
public class frmEncuestaVertical extends Activity implements View.OnFocusChangeListener, PermissionResultListener {

	TextView tvPreguntaPadre;
	TextView tvTitle;
	TextView tvNomEncuesta;
	private TextView tvRequeridoPadre;
	private TextView tvRequeridoHija;
	private Bundle extras;
	TextView tvAudioDuration;
	TextView tvAudioDate;
	EditText txtBuscar;
	private EditText scanTarget;
	AnalyticsLogger analyticsLogger;
	FrameLayout flRight;
	Bundle eventParams;
	FrameLayout btnCancel;
	private AlertDialog sendProgressDialog;
	FrameLayout progressBar;
	FrameLayout btnPrevious;
	Etiquetas etiquetas;
	FrameLayout btnNext;
	ImageView signatureView;
	private ImageView photoView;
	ImageView audioView;
	private ImageView videoView;
	ImageView nextIcon;
	/**
	 * Answers known for the current survey record. findAnswers reads it to prefill controls.
	 * saveData2 replaces it with the records gathered from the views, and the click handlers
	 * reload it from the database afterwards, so during a render it reflects the last load or
	 * save.
	 */
	private List<ContactRecord> responseValues;
	private int surveyId;
	private Context context;
	private DataDao dataDao;
	private SurveyDao surveyDao;
	int userId;
	private AlertDialog confirmDialog;
	private InputMethodManager inputMethodManager;
	private ViewGroup.LayoutParams questionLayoutParams;
	private LinearLayout.LayoutParams gridLayoutParams;
	String introduction;
	private LinearLayout gridContainer;
	private String startDateTime;
	private TableRow.LayoutParams gridRowParams;
	private HorizontalScrollView gridScroll;
	private TableLayout gridTable;
	LinearLayout answersLayout;
	/**
	 * Prefix written into appPedidos.currentMethod together with each method's name.
	 */
	private String classTag = "";
	private Toast toast = null;
	/**
	 * Grid build state. A grid (question type 6) is assembled from several items of the question
	 * list, so its id, column count, next row index and pending views live in fields until
	 * addGrid2 adds the grid and resets them. gridParentId is -1 whenever no grid is open.
	 */
	private int gridQuestionId = 0;
	private int gridParentId = -1;
	private int gridColumnCount = 0;
	private int gridRowIndex = 0;
	ScrollView scContent = null;
	ListView lvCuentas = null;
	private View pendingFocusView = null;
	TextView tvTitleCuenta = null;
	/**
	 * Step flags for the screen. In this class only onCreate's restore path clears them; onResume
	 * and handleAction read them to decide whether to rebuild the form and which exit dialog to
	 * offer.
	 */
	boolean onAccountStep = true;
	boolean onIntroStep = false;
	boolean surveyLoaded = false;
	/**
	 * When true, option clicks, the signature receiver and focus changes do not save.
	 * LoadSurveyTask sets it around the initial render so that prefilling answers, which calls
	 * onRadioButtonClicked and sets checked states, does not write to the database. It stays on
	 * for surveys that can no longer be edited.
	 */
	private boolean suppressSave = false;
	/**
	 * Set when a field loses focus while holding more than 500 characters; the next focus gain
	 * elsewhere is undone and focus returns to pendingFocusView.
	 */
	private boolean textTooLong = false;
	/**
	 * Written by collectAnswers and read by saveData2 right after each call. A nested call resets
	 * it, so it describes the most recently walked part of the layout.
	 */
	private boolean hasAnswer = false;
	private boolean gridHasObservation = false;
	private boolean gridHasAttachment = false;
	/**
	 * Set when an attachment is opened in the audio or video player. A RESULT_OK for request code
	 * 9 or 10 is then consumed once without updating any question view.
	 */
	boolean ignoreMediaResult = false;
	/**
	 * Root questions of the survey. LoadSurveyTask loads them once and keeps them, so a later
	 * rebuild in the same instance does not query again.
	 */
	private List<SurveyStatus> questions = new ArrayList<SurveyStatus>();
	/**
	 * Id of the editable draft record. A value of 0 means no record exists yet, so saves go
	 * through saveData2, which inserts one. savedSurveyId holds the record of a survey opened in a
	 * non-editable state, and saveData2 also copies into it the id it saved.
	 */
	private int resolvedSurveyId = 0;
	private int savedSurveyId = 0;
	/**
	 * Question waiting for a capture result. It is set before the camera or recorder is launched,
	 * used to build the tag of the view when the result arrives, and then reset to 0.
	 */
	int currentQuestionId = 0;
	private int gridControlId = 0;
	private int videoResultCode = 0;
	String surveyName = "";
	private String imagePath = "";
	private String audioPath = "";
	private String videoPath = "";
	private String attachmentPath = "";
	/**
	 * Required flag ("1" or "0") carried into media and grid tags. Media renderers set it while
	 * building their question, and the result handlers copy it into the new tag and reset it to
	 * "0". Grid rows set it from the row label and reset it after each row.
	 */
	private String requiredFlag = "0";
	private String photoFileName = "";
	private String photoSource = "";
	String audioFileName = "";
	private String videoFileName = "";
	private String audioDuration = "";
	private String gridTitle = "";
	private String startLatitude = "";
	private String startLongitude = "";
	private View keyboardView = null;
	/**
	 * Survey state. isUnsaved() decides throughout whether controls are enabled and whether
	 * anything is written. onCreate turns New into Draft, and saveData2 moves a finished survey to
	 * Pending.
	 */
	com.quavebex.encuestasV2.SurveyStatus status = null;
	String selectAccountMessage = "Debe seleccionar un elemento de la lista de cuentas para aplicarle la encuesta";
	/**
	 * True after recreation from saved state until onResume rebuilds the form. While it is true, a
	 * photo result is left for the rebuilt form to apply.
	 */
	private boolean restored = false;
	/**
	 * Record why the camera permission was requested. onPermissionResult then continues with the
	 * photo capture or the video chain instead of the bar scanner, which is its default.
	 */
	private boolean cameraForPhoto = false;
	private boolean cameraForVideo = false;

	/**
	 * Receives a signature file name broadcast under the mscPollSignatureReceiver action, shows
	 * the image in signatureView and stores it. It is registered on the application context in
	 * onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver signatureReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			appPedidos.currentMethod = classTag + "signatureBroadcastReceiver.onReceive()";

			String signatureFilename = intent.getExtras().getString("mscPollSignatureFilename");

			// A missing extra falls back to the default name firma.png, which the next block
			// renames.
			if( signatureFilename == null )
			{
				signatureFilename = "firma.png";
			}

			// Names that resolve outside imagePath, for example "../other.png", are ignored: the
			// receiver returns before decoding or renaming anything.
			if( !isInsideImageFolder(signatureFilename) )
			{
				return;
			}

			// A new name is built for each broadcast. Only the default file is renamed to it; a
			// name sent in the extra is kept as it is.
			String buFilename = AppComponents.dialogs.buildBackupName(userId, ".png");
			//Rename file
			if( signatureFilename.equals("firma.png") )
			{
				File defaultFirma = new File( imagePath + signatureFilename );
				File newFirma = new File( imagePath + buFilename );
				boolean renamed = defaultFirma.renameTo(newFirma);
				//Refresh image in the gallery
				if( renamed )
				{
					try
					{
						// Asks the media scanner to index the renamed file so it appears in the
						// gallery. A failure here is only logged and does not stop the image from
						// being shown.
						Intent intentscan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri fileContentUri = Uri.fromFile(newFirma);
						intentscan.setData(fileContentUri);
						sendBroadcast(intentscan);
					}
					catch(Exception ex)
					{
						Logger.log(ex);
					}
				}

				signatureFilename = buFilename;
			}

			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap b = BitmapFactory.decodeFile(imagePath + signatureFilename, options);
				signatureView.setImageBitmap(b);
				// Media tag layout shared with the photo, audio and video views: question id, file
				// name, duration, date, required flag, then 0 for a captured answer (1 marks a
				// read-only attachment). collectAnswers splits the tag on commas, so file names
				// must not contain commas.
				signatureView.setTag(""+currentQuestionId+","+signatureFilename+",0,0,"+requiredFlag+",0");
				// The pending question and flag are single-use; they are cleared as soon as the
				// tag has been built.
				currentQuestionId = 0;
				requiredFlag = "0";
				// Saves the whole draft through saveData2 unless saving is suppressed, for example
				// while LoadSurveyTask is still rendering.
				if(!suppressSave)
				{
					saveData2(true, false);
				}
			}
			catch(Exception ex)
			{
				Logger.log(ex);
			}
		}
	};

	/**
	 * Resolves both paths with getCanonicalFile, so ".." segments and links are followed, then
	 * requires the target to start with the folder path plus a separator. Example: folder
	 * /data/img and name ../x.png give /data/x.png, which fails. An empty name gives the folder
	 * itself, which also fails because of the added separator. An IOException is logged and counts
	 * as outside.
	 */
	private boolean isInsideImageFolder(String fileName) {
		try {
			File base = new File(imagePath).getCanonicalFile();
			File target = new File(imagePath + fileName).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			Logger.log(e);
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(Debug.isDebuggerConnected()){Debug.waitForDebugger();}

		// Request codes used by this screen: 11 photo, 9 audio recorder, 10 video recorder, 13 bar
		// scanner. Codes 1 and 2 come from the attachment players opened by loadAttachment and
		// match no branch here.
		if( requestCode == 11 ){//images
			// After recreation the rebuilt form applies the pending photo.
			if( resultCode == RESULT_OK && !restored ){
				onPhotoReady();
			}
		}
		else if( requestCode == 9 ){//audio
			if( resultCode == RESULT_OK ){
				if (ignoreMediaResult) {
					ignoreMediaResult = false;
				} else {
					// Globals.totalPages is taken as a length in seconds and split into minutes
					// and seconds. Example: 125 gives 125000 / 60000 = 2 minutes and 125000 / 1000
					// % 60 = 5 seconds, shown as 02:05.
					int seconds = Globals.totalPages;
					int minutes = seconds * 1000 / 60000;
					int remainder = seconds * 1000 / 1000 % 60;

					audioDuration = String.format(Locale.getDefault(), "%02d:%02d", minutes, remainder);
					tvAudioDuration.setText(String.format(getString(R.string.poll_media_file_duration), audioDuration));
					tvAudioDate.setText(String.format(getString(R.string.poll_media_file_datetime), Globals.lastMessage));
					audioView.setImageResource(R.drawable.audio);
					// The duration and Globals.lastMessage become tokens 2 and 3 of the media tag,
					// which collectAnswers stores as the record's phone and address fields.
					audioView.setTag("" + currentQuestionId + "," + audioFileName + "," + audioDuration + "," + Globals.lastMessage + "," + requiredFlag + ",0");
					audioFileName = "";
					currentQuestionId = 0;
					requiredFlag = "0";
				}
			}
		}
		else if (requestCode == 10) {//videos
			// The code is kept for every result, not only RESULT_OK, so onPostResume can react to
			// the value -2 once the activity is visible again.
			videoResultCode = resultCode;
			if (resultCode == RESULT_OK) {
				if (ignoreMediaResult) {
					ignoreMediaResult = false;
				} else {
					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();

					File videoFile = new File(videoPath + videoFileName);

					// The thumbnail is built from the file just recorded at videoPath plus
					// videoFileName.
					Bitmap thumb = ThumbnailUtils
							.createVideoThumbnail(
									videoFile.getPath(),
									MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

					videoView.setImageBitmap(thumb);

					int width = display.getWidth();
					int height = display.getHeight();
					// The preview is given at least 40% of the display size. For a 1080 by 1920
					// display that is 432 by 768 pixels.
					videoView.setMinimumWidth((int) ((double) width * .4));
					videoView.setMinimumHeight((int) ((double) height * .4));
					// Unlike the audio branch, this branch stores duration and date as 0.
					videoView.setTag(currentQuestionId + "," + videoFileName + ",0,0," + requiredFlag + ",0");
					videoFileName = "";
					currentQuestionId = 0;
					requiredFlag = "0";
				}
			}
		}
		else if (requestCode == 13 && data != null) {

			try {
				//Obtener resultado de barscanner
				String codeScanned = data.getExtras().getString("CODE_SCANNED");
				String codeScannedType = data.getExtras().getString("CODE_SCANNED_FORMAT");
				// Null or blank values become empty strings, so the length check and ScanResult
				// never see null.
				codeScanned = PollUtils.isBlank(codeScanned) ? "" : codeScanned;
				codeScannedType = TextUtils.isEmpty(codeScannedType) ? "" : codeScannedType;

				// ScanResult decides whether the code format has a check to verify. Codes without
				// a check are stored as read; codes with a check are stored only when valid.
				ScanResult scanResult = new ScanResult(codeScannedType, codeScanned);
				//Revisar si es editable
				if (scanResult.isCheckable() == false) {
					//Revisar tamaño
					if (codeScanned.length() > 500) {
						// Codes over 500 characters are cut; substring(0, 500) keeps the first 500
						// characters.
						scanTarget.setText(codeScanned.substring(0, 500));
					} else {
						scanTarget.setText(codeScanned);
					}
				} else if (scanResult.isValid() == false) {
					// An invalid code clears the field and returns before any save.
					scanTarget.setText("");
					showToast2(getString(R.string.poll_code_scan_invalid_message));
					return;
				} else {
					scanTarget.setText(scanResult.toString());
				}

				// With a draft record, only this question's value is written. Without one,
				// saveData2 runs so that the record is created first. Token 0 of the field tag is
				// the question id.
				if (resolvedSurveyId > 0) {
					String[] tags = scanTarget.getTag().toString().split(",");
					int idQ = Integer.valueOf(tags[0]);
					//Guardar respuesta
					surveyDao.saveResponseValue(resolvedSurveyId, idQ, 0, String.valueOf(scanTarget.getText()).trim(), "", null, null, false, false, true);
				} else {
					saveData2(true, false);
				}

			} catch (Exception e) {
				Logger.log(e);
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {

		// Sets the trace prefix before anything else, so every later appPedidos.currentMethod
		// entry carries it.
		classTag = "mscPollClassVertical.";
		appPedidos.currentMethod = classTag + "onCreate()";

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Window features have to be requested before setContentView, which is why this call comes
		// before the layout is set.
		requestWindowFeature(1);
		super.onCreate(bundle);
		setContentView(R.layout.encuestas);

		Section section = Section.FormulariosDinamicos;
		ScreenId screenId = ScreenId.FrmEncuestaVertical;
		ActivityAction activityAction = ActivityAction.Entrar_mostrar;
		LifecycleEvent lifecycleEvent = LifecycleEvent.onCreate;

		section.getCode();
		screenId.getCode();
		MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screenId.getCode(), activityAction, lifecycleEvent);

		// The application context is kept for the DAOs, toasts and permission requests.
		context = getApplicationContext();
		surveyDao = new SurveyDao(context);
		dataDao = ((appPedidos) context).getDataDao();
		analyticsLogger = new AnalyticsLogger();

		// Start time of filling, passed to insertResolvedSurvey when the first save creates the
		// record.
		startDateTime = PollUtils.formatDateTime((Date) null);

		// After recreation, the saved state replaces the launch extras. Only the keys written by
		// onSaveInstanceState are copied, so later reads of extras behave the same on both paths.
		if (bundle != null) {
			extras = new Bundle();
			extras.putInt("IdUsuario", bundle.getInt("IdUsuario"));
			extras.putInt("IdCuenta", bundle.getInt("IdCuenta"));
			extras.putInt("IdEncuesta", bundle.getInt("IdEncuesta"));
			extras.putInt("IdEncuestaResuelta", bundle.getInt("IdEncuestaResuelta"));
			extras.putString("Encuesta", bundle.getString("Encuesta"));
			extras.putString("Introduccion", bundle.getString("Introduccion"));
			extras.putInt("Estado", bundle.getInt("Estado"));
			extras.putString("LatitudInicio", bundle.getString("LatitudInicio"));
			extras.putString("LongitudInicio", bundle.getString("LongitudInicio"));

		} else {
			extras = getIntent().getExtras();
		}

		userId = extras.getInt("IdUsuario");
		// From here on, Globals.pendingCount holds the account id. The account list, the
		// restriction check and every save read it from there.
		Globals.pendingCount = extras.getInt("IdCuenta");
		surveyId = extras.getInt("IdEncuesta");
		surveyName = extras.getString("Encuesta");
		introduction = extras.getString("Introduccion");
		status = com.quavebex.encuestasV2.SurveyStatus.fromValue(extras.getInt("Estado"));
		startLatitude = extras.getString("LatitudInicio");
		startLongitude = extras.getString("LongitudInicio");

		// Surveys that are neither new nor draft are opened from savedSurveyId; a draft continues
		// from resolvedSurveyId. In both cases the stored answers are loaded so renderAnswers can
		// prefill the controls.
		if (!status.equals(com.quavebex.encuestasV2.SurveyStatus.New) && !status.equals(com.quavebex.encuestasV2.SurveyStatus.Draft)) {
			savedSurveyId = extras.getInt("IdEncuestaResuelta");
			responseValues = surveyDao.loadResponseValues(savedSurveyId);
		} else if (status.equals(com.quavebex.encuestasV2.SurveyStatus.Draft)) {
			resolvedSurveyId = extras.getInt("IdEncuestaResuelta");
			responseValues = surveyDao.loadResponseValues(resolvedSurveyId);
		} else {
			// A new survey is treated as a draft. Without a record yet, the first save inserts one;
			// after recreation, the record saved so far is kept.
			status = com.quavebex.encuestasV2.SurveyStatus.Draft;
			resolvedSurveyId = bundle != null ? extras.getInt("IdEncuestaResuelta") : 0;
			responseValues = resolvedSurveyId > 0 ? surveyDao.loadResponseValues(resolvedSurveyId) : new ArrayList<ContactRecord>();
		}
		// Shared layout params for every question container added to the form.
		questionLayoutParams = new ViewGroup.LayoutParams(-1, -2);
		AppComponents.dialogs.applyTheme(this);

		imagePath = MediaType.Image.getValue();
		audioPath = MediaType.Audio.getValue();
		videoPath = MediaType.Video.getValue();
		// The attachment folder's base path is set to the app files directory before getValue
		// builds the path from it.
		MediaType attachmentFolder = MediaType.Attachment;
		attachmentFolder.setBasePath(getApplicationContext().getFilesDir().getAbsolutePath());
		attachmentPath = attachmentFolder.getValue();

		// Placeholder views, so the media fields are never null. The image and video renderers
		// point photoView and videoView at the clicked question's view before a capture starts.
		signatureView = new ImageView(this);
		audioView = new ImageView(this);
		photoView = new ImageView(this);
		videoView = new ImageView(this);

		tvAudioDuration = new TextView(this);
		tvAudioDate = new TextView(this);

		appPedidos.currentMethod = classTag + "initComponents";

		lvCuentas = (ListView) findViewById(R.id.lvCuentas);
		scContent = (ScrollView) findViewById(R.id.scContent);
		tvTitleCuenta = ((TextView) findViewById(R.id.tvTitleCuenta));
		btnCancel = (FrameLayout) findViewById(R.id.btnCancel);
		flRight = (FrameLayout) findViewById(R.id.flright);
		progressBar = (FrameLayout) findViewById(R.id.pBar);

		txtBuscar = (EditText) findViewById(R.id.txtBuscar);
		tvPreguntaPadre = ((TextView) findViewById(R.id.tvPreguntaPadre));
		tvTitle = ((TextView) findViewById(R.id.tvTitle));
		tvNomEncuesta = ((TextView) findViewById(R.id.tvNomEncuesta));
		tvRequeridoPadre = (TextView) findViewById(R.id.tvRequeridoPadre);
		tvRequeridoHija = (TextView) findViewById(R.id.tvRequeridoHija);
		btnPrevious = (FrameLayout) findViewById(R.id.previous);
		btnNext = (FrameLayout) findViewById(R.id.next);
		nextIcon = (ImageView) findViewById(R.id.ImageView22);

		answersLayout = (LinearLayout) findViewById(R.id.llRespuestas);

		txtBuscar.setText("");

		// The cancel, search, previous and next buttons and the search field are handled by
		// listener classes that receive this activity.
		btnCancel.setOnClickListener(new FormClickListener(this));
		flRight.setOnClickListener(new SearchClickListener(this));
		btnPrevious.setOnClickListener(new PreviousItemClickListener(this));
		btnNext.setOnClickListener(new NextItemClickListener2(this));
		txtBuscar.addTextChangedListener(new SearchTextWatcher(this));

		// On recreation, a non-null image entry means the form was in use, so the account step is
		// skipped and onResume rebuilds the form. The entry is split on commas and used only when
		// it gives exactly two tokens, the pending question id and the photo file name; for
		// example "42,p.jpg" restores question 42.
		if (bundle != null) {
			restored = true;
			String sbi = bundle.getString("mscPollInstanceStateImage");
			if (sbi != null) {
				String[] tags = sbi.split(",");
				if (tags.length == 2) {
					currentQuestionId = Integer.valueOf(tags[0]);
					photoFileName = String.valueOf(tags[1]);
				}
				onAccountStep = false;
				onIntroStep = false;
			} else {
				showAccountSelection();
			}
		} else {
			showAccountSelection();
		}

		// The receiver is registered on the application context, and onDestroy unregisters it from
		// the same context.
		getApplicationContext().registerReceiver(signatureReceiver, new IntentFilter("mscPollSignatureReceiver"));
		// Runs after the views are found, since it writes into tvTitleCuenta.
		loadFormConfig();
	}

	@Override
	public void onDestroy() {

		// Unregisters the signature receiver and releases both DAOs. The fields are nulled
		// afterwards, so nothing running after destruction can use them.
		super.onDestroy();
		getApplicationContext().unregisterReceiver(signatureReceiver);
		try {
			if (surveyDao != null) {
				surveyDao.release();
				surveyDao = null;
			}
			if (dataDao != null) {
				dataDao.releaseDatabase();
				dataDao = null;
			}

			context = null;
			confirmDialog = null;

		} catch (Exception e) {
			Logger.log(e);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		appPedidos.currentMethod = classTag + "onFocusChange()";

		// Second half of the length check: the field that was too long gets focus back, whichever
		// field was about to receive it.
		if (hasFocus == true && textTooLong == true) {
			//Limpiar focus
			v.clearFocus();
			textTooLong = false;
			//Asignar focus al control actual
			pendingFocusView.requestFocus();
			showKeyboardFor(pendingFocusView);

			return;
		}

		// Only the loss of focus saves; a focus gain and the suppressed state stop here.
		if (suppressSave || hasFocus) {
			return;
		}

		String strTemp = String.valueOf(((EditText) v).getText()).trim();

		// More than 500 characters blocks saving. The field is remembered, a toast explains the
		// limit, and nothing is written until the text is shortened.
		if ((strTemp.length() > 500) && hasFocus == false) {
			textTooLong = true;
			pendingFocusView = v;

			String message = "Texto demasiado largo. Solo se permiten "
					+ String.valueOf(500)
					+ " caracteres como máximo";

			showToast2(message);

			return;
		}

		textTooLong = false;

		// Without a draft record, the whole draft is saved, which also creates the record. With
		// one, only this field is written.
		if (hasFocus == false && status.isUnsaved() && resolvedSurveyId == 0 && !textTooLong) {
			//Guardar borrador
			saveData2(true, false);
		} else if (hasFocus == false && status.isUnsaved() && resolvedSurveyId > 0 && !textTooLong) {
			//Guardar pregunta
			String[] tags = v.getTag().toString().split(",");

			// An empty field goes through a full draft save, which drops its stored answer.
			if (String.valueOf(((EditText) v).getText()).trim().isEmpty()) {
				saveData2(true, false);
				return;
			}
			int idQ = Integer.valueOf(tags[0]);
			String answer;
			String observation;
			boolean isObservation;

			// Tag token 2 tells the answer field (0) from its observation field (1). The text goes
			// into the matching argument, and the flags passed after it differ accordingly.
			if (String.valueOf(tags[2]).equals("0")) {
				answer = String.valueOf(((EditText) v).getText()).trim();
				observation = "";
				isObservation = false;
			} else {
				observation = String.valueOf(((EditText) v).getText()).trim();
				answer = "";
				isObservation = true;
			}
			surveyDao.saveResponseValue(resolvedSurveyId, idQ, 0, answer, observation, null, null, true, isObservation, !isObservation);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		appPedidos.currentMethod = classTag + "onKeyDown()";

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Every back key press is logged, whether or not the screen then closes.
			eventParams = new Bundle();
			eventParams.putString("module_id","dynamics_forms");
			eventParams.putString("view_type","vertical_view_type");
			analyticsLogger.logEvent(getApplicationContext(),"back",eventParams);
		}

		// In an editable survey, the first back press opens the exit dialog through
		// handleAction("") and consumes the key. Repeats and read-only surveys fall through to the
		// default handling.
		if (status.isUnsaved() && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			handleAction("");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {

		super.onPause();

		Section section = Section.FormulariosDinamicos;
		ScreenId screenId = ScreenId.FrmEncuestaVertical;
		ActivityAction activityAction = ActivityAction.Entrar_mostrar;
		LifecycleEvent lifecycleEvent = LifecycleEvent.onPause;

		section.getCode();
		screenId.getCode();
		MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screenId.getCode(), activityAction, lifecycleEvent);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// A video result of -2, stored in onActivityResult, shows the camera failure dialog once
		// the screen is resumed. The code is reset so the dialog shows only once.
		if(videoResultCode == -2){
			videoResultCode = 0;
			AppComponents.dialogs.buildAlertDialog(getString(R.string.app_name),getString(R.string.label_camera_fail),this, null,
					null, false, null, false,
					false, R.string.label_entendido, 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Section section = Section.FormulariosDinamicos;
		ScreenId screenId = ScreenId.FrmEncuestaVertical;
		ActivityAction activityAction = ActivityAction.Entrar_mostrar;
		LifecycleEvent lifecycleEvent = LifecycleEvent.onResume;

		section.getCode();
		screenId.getCode();
		MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screenId.getCode(), activityAction, lifecycleEvent);
		//Check required folders
		String targetPath = MediaType.Image.getValue();
		String targetPath2 = MediaType.Audio.getValue();
		String targetPath3 = MediaType.Video.getValue();

		FileManager.createDirectories(new String[] {targetPath});
		FileManager.createDirectories(new String[] {targetPath2});
		FileManager.createDirectories(new String[] {targetPath3});

		// After recreation, the form is rebuilt from scratch: question views are cleared, the form
		// area is shown and LoadSurveyTask starts; loadImageQuestion then applies any pending
		// photo. Otherwise a pending photo id and name are applied directly to photoView.
		if (onAccountStep == false && onIntroStep == false && restored == true) {
			restored = false;
			answersLayout.removeAllViews();
			tvPreguntaPadre.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.GONE);

			tvRequeridoPadre.setVisibility(View.GONE);
			tvRequeridoHija.setVisibility(View.GONE);
			lvCuentas.setVisibility(View.GONE);
			tvTitleCuenta.setVisibility(View.GONE);
			scContent.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			flRight.setVisibility(View.GONE);
			btnPrevious.setVisibility(View.VISIBLE);

			new LoadSurveyTask().execute(new String[0]);
		} else if (onAccountStep == false && onIntroStep == false && (currentQuestionId > 0 && !TextUtils.isEmpty(photoFileName))) {
			onPhotoReady();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putInt("IdUsuario", extras.getInt("IdUsuario"));
		outState.putInt("IdCuenta", extras.getInt("IdCuenta"));
		outState.putInt("IdEncuesta", extras.getInt("IdEncuesta"));
		// A draft saves its draft record id; other states save the id they were opened with. This
		// lets onCreate reload the same answers.
		outState.putInt("IdEncuestaResuelta", status.isUnsaved() ? resolvedSurveyId : savedSurveyId);
		outState.putString("Encuesta", extras.getString("Encuesta"));
		outState.putString("Introduccion", extras.getString("Introduccion"));
		outState.putInt("Estado", extras.getInt("Estado"));
		// Pending photo question and file name, read back in onCreate so a photo taken while the
		// activity was gone can still be attached.
		outState.putString("mscPollInstanceStateImage", PollUtils.join(new String[] {String.valueOf(currentQuestionId), ",", photoFileName}));
		outState.putString("LatitudInicio", extras.getString("LatitudInicio"));
		outState.putString("LongitudInicio", extras.getString("LongitudInicio"));
	}

	/**
	 * Opens the recorder with request code 9. The file name is whatever audioFileName holds at
	 * call time, and editing is allowed only for an unsaved survey.
	 */
	final void openAudioRecorder() {
		Intent intent = new Intent(frmEncuestaVertical.this, Audio.class);
		Bundle bundle = new Bundle();
		bundle.putString("mscPollAudioFilename", audioFileName);
		bundle.putBoolean("mscPollMediaFileEditable", status.isUnsaved());
		bundle.putBoolean("mscPollMediaFileAttachment", false);
		intent.putExtras(bundle);
		startActivityForResult(intent, 9);
	}

	/**
	 * The result arrives in onActivityResult with request code 13 and is written to scanTarget.
	 */
	private void openBarScanner() {
		Intent intent = new Intent(frmEncuestaVertical.this, BarScannerActivity.class);
		startActivityForResult(intent, 13);
	}

	/**
	 * Uses request code 10 and the name set by the video click listener, which also picked the
	 * target view.
	 */
	private void openVideoRecorder() {
		Intent intent = new Intent(frmEncuestaVertical.this, Video.class);
		Bundle bundle = new Bundle();
		bundle.putString("mscPollVideoFilename", videoFileName);
		bundle.putBoolean("mscPollMediaFileEditable", status.isUnsaved());
		bundle.putBoolean("mscPollMediaFileAttachment", false);
		intent.putExtras(bundle);
		startActivityForResult(intent, 10);
	}

	/**
	 * Hides the keyboard opened through showKeyboardFor when that view is known, otherwise the
	 * keyboard of the focused view. Read-only surveys return at once.
	 */
	private void hideKeyboard() {
		appPedidos.currentMethod = classTag + "hideKeyboard";

		if(!status.isUnsaved()) {
			return;
		}
		if (keyboardView != null) {
			hideKeyboardFor(keyboardView);
			return;
		}
		try {
			if (getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (NullPointerException e) {
			Logger.log(e);
		}
	}

	//Descripcion: Cargar todas las cuentas del usuario
	final void showAccountSelection() {

		// In editable surveys the searchable account list is shown. Otherwise the survey's account
		// is displayed in a disabled spinner below.
		eventParams = new Bundle();
		eventParams.putString("module_id","dynamics_forms");
		eventParams.putString("view_type","vertical_view_type");
		eventParams.putString("sub_module_id","accounts");
		analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

		nextIcon.setImageResource(R.drawable.next);
		//Mostrar lista de cuentas
		if (status.isUnsaved()) {
			loadAccounts();
			return;
		}

		tvTitleCuenta.setVisibility(View.GONE);
		lvCuentas.setVisibility(View.GONE);
		flRight.setVisibility(View.GONE);
		answersLayout.removeAllViews();
		tvPreguntaPadre.setVisibility(View.VISIBLE);
		tvPreguntaPadre.setText(getString(R.string.poll_select_account_message));
		tvNomEncuesta.setText(surveyName);
		tvTitle.setText("");
		tvTitle.setVisibility(View.GONE);
		tvRequeridoPadre.setText("");
		tvRequeridoPadre.setVisibility(View.GONE);
		tvRequeridoHija.setText("");
		tvRequeridoHija.setVisibility(View.GONE);

		int[] iCuentas = null;

		Spinner spinner = new Spinner(this);
		spinner.setPadding(5, 0, 5, 0);
		Cursor cecuItems = null;

		try {
			//Obtener lista de cuentas
			cecuItems = dataDao.getCntasCursorByIdu(userId);
			//Inicializar
			iCuentas = new int[cecuItems.getCount()];
			String[] strcCuenta = new String[cecuItems.getCount()];
			if (cecuItems.moveToFirst()) {
				int i = 0;
				do {
					iCuentas[i] = cecuItems
							.getInt(cecuItems
									.getColumnIndex("_id"));
					strcCuenta[i] = cecuItems
							.getString(cecuItems
									.getColumnIndex("nom"));
					i = i + 1;
				} while (cecuItems.moveToNext());
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, strcCuenta);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			//Validar favorito
			if (Globals.pendingCount != 0) {
				Globals.currentPage = AppComponents.dialogs.getCursorPositionById(Globals.pendingCount, cecuItems);
			} else {
				Globals.currentPage = 0;
			}
			spinner.setSelection(Globals.currentPage);
			spinner.setEnabled(false);
			int heightInPx = 50;
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, heightInPx);
			// The spinner goes in at index 0 of answersLayout with a fixed height of 50 pixels.
			answersLayout.addView(spinner, 0, params);
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (cecuItems != null) {
				cecuItems.close();
			}
		}

		btnPrevious.setVisibility(View.GONE);
	}

	/**
	 * Runs SendSurveyTask, which starts the send sync and closes the screen.
	 */
	public void sendSurvey() {
		//Enviar resultados
		SendSurveyTask tareaAsincrona = new SendSurveyTask(false);
		tareaAsincrona.execute(new Void[0]);
	}

	/**
	 * Editable variant of the account step. It shows the list filtered by the search text and
	 * scrolls to the survey's current account when that account is among the results.
	 */
	public void loadAccounts() {

		nextIcon.setImageResource(R.drawable.next);
		btnPrevious.setVisibility(View.GONE);
		answersLayout.removeAllViews();
		tvPreguntaPadre.setVisibility(View.VISIBLE);
		tvPreguntaPadre.setText(getString(R.string.poll_select_account_message));
		tvNomEncuesta.setText(surveyName);
		tvTitle.setText("");
		tvTitle.setVisibility(View.GONE);
		tvRequeridoPadre.setText("");
		tvRequeridoPadre.setVisibility(View.GONE);
		tvRequeridoHija.setText("");
		tvRequeridoHija.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		flRight.setVisibility(View.GONE);

		List<AnswerRecord> data = new ArrayList<>();
		Cursor cursor = null;
		int idx = -1;

		try {
			// The search text and the current account id both go to the query. Rows are read
			// through their _id and nom columns.
			cursor = dataDao.searchCntas(userId, txtBuscar.getText().toString(), Globals.pendingCount);

			if(cursor.moveToFirst()) {

				do {

					AnswerRecord acct = new AnswerRecord();

					acct.idAnswer = cursor.getInt(cursor.getColumnIndex("_id"));
					acct.value = cursor.getString(cursor.getColumnIndex("nom"));

					// Remembers the row of the current account so the list can scroll to it. idx
					// stays -1 when that account is not in the results.
					if(acct.idAnswer == Globals.pendingCount) {

						idx = cursor.getPosition();
					}

					data.add(acct);

				} while(cursor.moveToNext());
			}
		} catch (Exception e) {

			Logger.log(e);
		} finally {

			if(cursor != null) {

				cursor.close();
			}
		}

		lvCuentas.setVisibility(View.VISIBLE);
		tvTitleCuenta.setVisibility(View.VISIBLE);
		scContent.setVisibility(View.GONE);
		lvCuentas.setAdapter(new AccountAdapter(data,this,Globals.pendingCount));

		if(idx > -1) {
			// Puts the current account's row 10 pixels below the top of the list.
			lvCuentas.setSelectionFromTop(idx, 10);
		}

		progressBar.setVisibility(View.GONE);
		flRight.setVisibility(View.VISIBLE);
	}

	/**
	 * Applies a finished photo capture to photoView, using the pending question id, file name and
	 * required flag. If the file does not exist, the pending state is simply cleared. In both
	 * cases the state is reset, so the next capture starts clean.
	 */
	protected void onPhotoReady(){

		appPedidos.currentMethod = classTag + "onPhotoTaken()";

		if(!FileManager.fileExists(imagePath+photoFileName)){
			photoSource = "";
			photoFileName = "";
			currentQuestionId = 0;
			requiredFlag = "0";
			return;
		}

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath + photoFileName);
		photoSource = String.valueOf(photoFileName);
		photoView.setImageBitmap(bitmap);
		// Media tag with duration and date set to 0.
		photoView.setTag(""+currentQuestionId+","+String.valueOf(photoSource)+",0,0,"+requiredFlag+",0");
		photoSource = "";
		photoFileName = "";
		currentQuestionId = 0;
		requiredFlag = "0";
	}

	/**
	 * Shows the survey introduction in the question header and clears the form area.
	 */
	void showIntroduction() {
		nextIcon.setImageResource(R.drawable.next);
		answersLayout.removeAllViews();
		tvNomEncuesta.setText(surveyName);
		tvPreguntaPadre.setVisibility(View.VISIBLE);
		tvPreguntaPadre.setText(introduction);
		tvTitle.setText("");
		tvTitle.setVisibility(View.GONE);
	}

	/**
	 * Builds a code field (type 13) whose value can only come from the bar scanner;
	 * onActivityResult writes the scan result into it. The tag uses the same id,required,0 layout
	 * as a text answer, so collectAnswers stores the scanned text as the answer.
	 */
	private void loadOpenQuestion(int index, String text, LinearLayout container, boolean collapsible, int parentId, int questionId, boolean required, boolean hasObservation, boolean hasAttachment) {
		appPedidos.currentMethod = classTag + "cargarPreguntaAbierta()";

		eventParams = new Bundle();
		eventParams.putString("module_id","dynamics_forms");
		eventParams.putString("view_type","vertical_view_type");
		eventParams.putString("question_type","reader_question");
		analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

		LinearLayout l_p = new LinearLayout(this);
		LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);

		if (index > 0) {
			lpk.setMargins(0, 25, 0, 0);
		}
		l_p.setLayoutParams(lpk);

		l_p.setOrientation(1);
		if (collapsible) {
			l_p.setId(parentId);
		}
		//Titulo
		TextView t = new TextView(this);
		t.setTextSize(18.0F);
		t.setText(text);
		//Requerido ?
		String rq;
		if (required) {
			t.append("*");
			Spannable spannableText = (Spannable) t.getText();
			spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), 0);
			spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), text.length(), text.length() + 1, 0);
			rq = "1";
		} else {
			rq = "0";
		}

		final EditText e_t = new EditText(this);
		e_t.setText("");
		e_t.setTextColor(Color.BLACK);
		e_t.setTextSize(18.0F);
		e_t.setScrollContainer(true);
		e_t.setHorizontallyScrolling(true);
		e_t.setBackgroundColor(Color.WHITE);
		// With no key listener and no focus, the keyboard cannot edit the code. The field still
		// scrolls through its movement method.
		e_t.setKeyListener(null);
		e_t.setFocusable(false);
		e_t.setClickable(false);
		e_t.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		e_t.setMaxLines(10);
		e_t.setImeOptions(1073741824);
		e_t.setVerticalScrollBarEnabled(true);
		e_t.setMovementMethod(ScrollingMovementMethod.getInstance());
		e_t.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

		List<ContactRecord> controlItems = findAnswers(questionId, 0);

		if (!controlItems.isEmpty()) {
			e_t.setText(controlItems.get(0).name);
		}
		e_t.setTag(""+questionId+","+rq+",0");

		l_p.addView(t, lpk);

		if (hasAttachment) {
			loadAttachment(l_p, questionId);
		}

		// The scan icon exists only while the survey is editable.
		if (status.isUnsaved()) {
			ImageView iView = new ImageView(this);
			iView.setImageResource(R.drawable.barcode);
			iView.setClickable(true);
			iView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					eventParams = new Bundle();
					eventParams.putString("module_id","dynamics_forms");
					eventParams.putString("view_type","vertical_view_type");
					eventParams.putString("question_type","reader_question");
					analyticsLogger.logEvent(getApplicationContext(),"scan",eventParams);

					// Records which field receives the scanned code before the scanner or the
					// permission prompt is launched. After camera consent, onPermissionResult
					// opens the scanner by default.
					scanTarget = e_t;
					if (PermissionManager.getInstance(frmEncuestaVertical.this).isPermissionGranted(Manifest.permission.CAMERA))
					{
						openBarScanner();
					}
					else
					{
						requestCameraPermission();
					}
				}
			});
			l_p.addView(iView, new ViewGroup.LayoutParams(-1, -2));
		}
		l_p.addView(e_t);

		if (hasObservation) {
			loadObservation(l_p, questionId, required);
		}
		container.addView(l_p, index, questionLayoutParams);
	}

	/**
	 * Closes the search mode: hides its keyboard and field, and brings back the title, the next
	 * button and the search button.
	 */
	public void hideKeyboardFor2()
	{
		hideKeyboardFor(txtBuscar);
		txtBuscar.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		tvNomEncuesta.setVisibility(View.VISIBLE);
		btnNext.setVisibility(View.VISIBLE);
		flRight.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a video question (type 10). A stored answer whose file exists gets a thumbnail;
	 * otherwise a placeholder icon is shown. A click starts the recorder after checking free space
	 * and permissions, and onActivityResult code 10 applies the result.
	 */
	private void loadVideoQuestion(int index, String text, LinearLayout container, boolean collapsible, int parentId, final int questionId, boolean required, boolean hasObservation, boolean hasAttachment)
	{
		appPedidos.currentMethod = classTag + "cargarPreguntaVideo()";

		eventParams = new Bundle();
		eventParams.putString("module_id","dynamics_forms");
		eventParams.putString("view_type","vertical_view_type");
		eventParams.putString("question_type","video_question");
		analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

		LinearLayout l_p = new LinearLayout(this);
		LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);
		boolean videoExists = false;
		if( index > 0 )
		{
			lpk.setMargins(0, 25, 0, 0);
		}
		l_p.setLayoutParams(lpk);
		l_p.setOrientation(1);

		if( collapsible )
		{
			l_p.setId(parentId);
		}

		//Titulo
		TextView t = new TextView(this);
		t.setTextSize(18.0F);
		t.setText(text);
		//Requerido ?
		requiredFlag = "0";
		if( required )
		{
			t.append("*");
			Spannable spannableText = (Spannable)t.getText();
			spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), 0);
			spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), text.length(), text.length()+1, 0);
			requiredFlag = "1";
		}

		final ImageView iView1 = new ImageView(this);

		List<ContactRecord> controlItems = findAnswers(questionId,0);

		if( !controlItems.isEmpty() )
		{
			// Keeps the stored file name in the shared videoFileName. storedVideoFileName below
			// captures it for this view's click listener, because the field changes as later
			// questions render.
			videoFileName = controlItems.get(0).name;
			File videoFile = new File(videoPath + videoFileName);
			if( videoFile.exists() ) {
				WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
				iView1.setImageBitmap(bitmap);
				int width = display.getWidth();
				int height = display.getHeight();
				iView1.setMinimumWidth((int) ((double) width * .4));
				iView1.setMinimumHeight((int) ((double) height * .4));
				videoExists = true;
			}
			else{
				iView1.setImageResource(R.drawable.video);
			}
		}
		else{
			iView1.setImageResource(R.drawable.video);
		}

		// The file name token is empty at render time. collectAnswers fills it from the database
		// when a draft exists.
		iView1.setTag(""+questionId+",,0,0,"+requiredFlag+",0");

		final boolean videoExistsFinal = videoExists;
		final String storedVideoFileName = videoFileName;
		iView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				eventParams = new Bundle();
				eventParams.putString("module_id","dynamics_forms");
				eventParams.putString("view_type","vertical_view_type");
				eventParams.putString("question_type","video_question");
				analyticsLogger.logEvent(getApplicationContext(),"add_item",eventParams);

				videoView = iView1;
				// A new backup name is used only when no video exists yet; an existing video is
				// recorded under its stored name.
				if( !videoExistsFinal ) {
					videoFileName = AppComponents.dialogs.buildBackupName(userId, ".mp4");
				} else {
					videoFileName = storedVideoFileName;
				}
				currentQuestionId = questionId;
				ignoreMediaResult = false;
				// With less than 100 MB of free space, recording is refused with a toast.
				if (FileManager.getFreeSpaceMb() < 100L) {
					showToast2(getString(R.string.poll_memory_low_message));
				} else if (PermissionManager.getInstance(frmEncuestaVertical.this).isPermissionGranted(Manifest.permission.CAMERA)
						&& PermissionManager.getInstance(frmEncuestaVertical.this).isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
					openVideoRecorder();
				}
				else
				{
					// Camera and microphone are asked for one after another. cameraForVideo tells
					// onPermissionResult to continue the chain and then open the recorder.
					cameraForVideo = true;

					if (PermissionManager.getInstance(frmEncuestaVertical.this).isPermissionGranted(Manifest.permission.CAMERA) == false) {
						requestCameraPermission();
					} else {
						requestMicrophonePermission();
					}
				}
			}
		});
		l_p.addView(t, lpk);
		if( hasAttachment )
		{
			loadAttachment(l_p,questionId);
		}

		l_p.addView(iView1);

		if (hasObservation) {
			loadObservation(l_p, questionId, required);
		}
		// The container gets height -1 instead of -2 when a thumbnail is shown, so the enlarged
		// preview has room.
		int rw = -2;
		if( videoExists ){
			rw = -1;
		}
		container.addView(l_p, index, new ViewGroup.LayoutParams(-1, rw));
	}

	/**
	 * Turns a list of questions into views, starting at index of container. Plain questions are
	 * built by the type held in survey.status. A type 6 item opens a grid, and the following items
	 * whose idQuestion equals the grid's id become its rows. When collapsible is true, each
	 * container gets parentId as its view id, which removeViewsWithId and onCheckBoxClicked use to
	 * remove dependent questions later.
	 */
	private void renderAnswers(List<SurveyStatus> surveyItems, LinearLayout container, boolean collapsible, int parentId, int index) {

		tvPreguntaPadre.setVisibility(View.GONE);
		tvTitle.setVisibility(View.GONE);
		tvPreguntaPadre.setText("");
		tvTitle.setText("");

		List<AnswerRecord> answerItems = new ArrayList<AnswerRecord>();

		for (SurveyStatus survey : surveyItems) {

			// An item that is neither a grid header nor a row of the open grid first flushes that
			// grid. The grid then lands right before this question, and index moves past it.
			if ( (survey.idQuestion != gridParentId) && survey.status != 6) {

				index = flushGrid(index, container, collapsible, parentId);

				int type = survey.status;
				// Closed, multiple-choice and list questions need their options loaded before the
				// switch.
				if (type == 2 || type == 7 || type == 3 || type == 7 || type == 2) {
					answerItems = surveyDao.loadAnswerOptions(survey.position);
				}

				// survey.position serves as the question id, survey.sent as the required flag,
				// survey.synced as has-observation and survey.active as has-attachments, matching
				// the arguments passed to the load methods below.
				switch (survey.status) {
					case 1: {
						appPedidos.currentMethod = classTag + "cargarPreguntaAbierta()";

						eventParams = new Bundle();
						eventParams.putString("module_id","dynamics_forms");
						eventParams.putString("view_type","vertical_view_type");
						eventParams.putString("question_type","alphanumeric_question");
						analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

						//Crear contenedor y establecer margenes
						LinearLayout l_p = new LinearLayout(this);
						LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);
						if (index > 0) {
							lpk.setMargins(0, 25, 0, 0);
						}
						l_p.setLayoutParams(lpk);
						l_p.setOrientation(1);
						if (collapsible) {
							l_p.setId(parentId);
						}
						//Titulo
						TextView t = new TextView(this);
						t.setTextSize(18.0F);
						t.setText(survey.label);
						//Requerido ?
						String rq;
						if (survey.sent) {
							t.append("*");
							Spannable spannableText = (Spannable)t.getText();
							spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, survey.label.length(), 0);
							spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), survey.label.length(), survey.label.length()+1, 0);
							rq = "1";
						} else {
							rq = "0";
						}

						EditText e_t = new EditText(this);
						e_t.setTextColor(Color.BLACK);
						e_t.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						e_t.setScrollContainer(true);
						e_t.setHorizontallyScrolling(false);
						e_t.setMaxLines(15);
						e_t.setEnabled(status.isUnsaved());
						// Text answer tag: question id, required flag, 0 for an answer field.
						e_t.setTag("" + survey.position + "," + rq + ",0");
						// Losing focus saves this field through onFocusChange.
						e_t.setOnFocusChangeListener(this);

						List<ContactRecord> controlItems = findAnswers(survey.position, 0);
						if (!controlItems.isEmpty()) {
							e_t.setText(controlItems.get(0).name);
						}

						l_p.addView(t, lpk);
						if (survey.active) {
							loadAttachment(l_p, survey.position);
						}
						l_p.addView(e_t);
						if (survey.synced) {
							loadObservation(l_p, survey.position, survey.sent);
						}
						container.addView(l_p, index, questionLayoutParams);
						break;
					}
					case 2: {
						appPedidos.currentMethod = classTag + "cargarPreguntaCerrada()";

						eventParams = new Bundle();
						eventParams.putString("module_id","dynamics_forms");
						eventParams.putString("view_type","vertical_view_type");
						eventParams.putString("question_type","closed_question");
						analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

						//Crear contenedor y establecer margenes
						LinearLayout l_p = new LinearLayout(this);
						LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);
						if( index > 0 )
						{
							lpk.setMargins(0, 25, 0, 0);
						}
						l_p.setLayoutParams(lpk);
						l_p.setOrientation(LinearLayout.VERTICAL);

						if(collapsible)
						{
							l_p.setId(parentId);
						}
						//Titulo
						TextView t = new TextView(this);
						t.setTextSize(18.0F);
						t.setText(survey.label);
						//Requerido ?
						String rq;
						if(survey.sent)
						{
							t.append("*");
							Spannable spannableText = (Spannable)t.getText();
							spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, survey.label.length(), 0);
							spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), survey.label.length(), survey.label.length()+1, 0);
							rq = "1";
						}
						else
						{
							rq = "0";
						}

						// RadioGroup is a LinearLayout, so collectAnswers reaches its buttons
						// through the recursive branch.
						RadioGroup radioGroup = new RadioGroup(this);

						l_p.addView(t,lpk);
						if(survey.active)
						{
							loadAttachment(l_p,survey.position);
						}
						// The group is added before the options. When a stored option is checked
						// below, onRadioButtonClicked can then find the question container as the
						// group's parent and append the dependent questions to it.
						l_p.addView(radioGroup);

						if(survey.synced)
						{
							loadObservation(l_p, survey.position,survey.sent);
						}

						int radioId = 1;
						int k = 0;

						for (AnswerRecord opcion : answerItems) {
							RadioButton rdb = new RadioButton(this);
							// Buttons are numbered from 1 inside each group so that check() can
							// select them by id.
							rdb.setId(radioId);
							rdb.setPadding(40, 10, 40, 10);
							rdb.setTextColor(Color.BLACK);
							rdb.setText(opcion.value);

							rdb.setEnabled(status.isUnsaved());
							//Establecer valor tag
							rdb.setTag(""+survey.position+","+opcion.idAnswer+","+rq);
							rdb.setOnClickListener(new RadioClickListener(this,opcion,survey.position));
							radioId++;
							radioGroup.addView(rdb,k);
							k++;

							// A stored answer for this option checks it and renders its dependent
							// questions at once. During the initial render from LoadSurveyTask,
							// suppressSave is on, so this does not save.
							if( !findAnswers(survey.position,opcion.idAnswer).isEmpty() )
							{
								radioGroup.check(rdb.getId());
								//Cargar preguntas dependientes
								onRadioButtonClicked(radioGroup,opcion.idAnswer,survey.position);
							}
						}

						container.addView(l_p,index,questionLayoutParams);
						break;
					}
					case 3: {
						appPedidos.currentMethod = classTag + "cargarPreguntaMultiple()";

						eventParams = new Bundle();
						eventParams.putString("module_id","dynamics_forms");
						eventParams.putString("view_type","vertical_view_type");
						eventParams.putString("question_type","multiple_selection_question");
						analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

						//Crear contenedor y establecer margenes
						LinearLayout l_p = new LinearLayout(this);
						LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);
						if (index > 0) {
							lpk.setMargins(0, 25, 0, 0);
						}
						l_p.setLayoutParams(lpk);
						l_p.setOrientation(1);
						//Si el evento de colapsar esta habilitado
						if (collapsible) {
							l_p.setId(parentId);
						}
						//Titulo
						TextView t = new TextView(this);
						t.setTextSize(18.0F);
						t.setText(survey.label);
						//Requerido ?
						String rq;
						if (survey.sent) {
							t.append("*");
							Spannable spannableText = (Spannable)t.getText();
							spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, survey.label.length(), 0);
							spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), survey.label.length(), survey.label.length()+1, 0);
							rq = "1";
						} else {
							rq = "0";
						}

						l_p.addView(t, lpk);

						if (survey.active) {
							loadAttachment(l_p, survey.position);
						}
						//Checks
						for (AnswerRecord opcion : answerItems) {
							CheckBox chk = new CheckBox(this);
							chk.setPadding(40, 10, 40, 10);
							chk.setTextColor(Color.BLACK);
							chk.setText(opcion.value);

							// Read-only surveys keep the boxes visible but not clickable.
							chk.setClickable(status.isUnsaved());
							//Establecer valor tag
							chk.setTag("" + survey.position + "," + opcion.idAnswer + "," + rq);
							l_p.addView(chk);
							//Establecer evento para revisar cuando se cambie el estado
							chk.setOnCheckedChangeListener(new CheckedChangeListener(this,opcion));

							// setChecked fires the listener attached above, the same path a user
							// click takes.
							if( !findAnswers(survey.position,opcion.idAnswer).isEmpty() ) {
								chk.setChecked(true);
							}
						}

						if (survey.synced) {
							loadObservation(l_p, survey.position, survey.sent);
						}

						container.addView(l_p,index,questionLayoutParams);
						break;
					}
					// A title (type 4) is text only, so collectAnswers finds nothing to store in
					// it.
					case 4: {
						appPedidos.currentMethod = classTag + "cargarPreguntaTitulo()";

						//Crear contenedor y establecer margenes
						LinearLayout l_p = new LinearLayout(this);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
						if( index > 0 )
						{
							lp.setMargins(0, 25, 0, 0);
						}

						if( collapsible )
						{
							l_p.setId(parentId);
						}

						l_p.setLayoutParams(lp);
						l_p.setOrientation(1);
						//Titulo
						TextView t = new TextView(this);
						t.setTextSize(18.0F);
						t.setText(survey.label);

						l_p.addView(t,lp);

						container.addView(l_p,index,questionLayoutParams);
						break;
					}
					case 5: {
						appPedidos.currentMethod = classTag + "cargarPreguntaFecha()";

						eventParams = new Bundle();
						eventParams.putString("module_id","dynamics_forms");
						eventParams.putString("view_type","vertical_view_type");
						eventParams.putString("question_type","date_question");
						analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

						LinearLayout l_p = new LinearLayout(this);

						LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);
						if (index > 0) {
							lpk.setMargins(0, 25, 0, 0);
						}

						l_p.setLayoutParams(lpk);
						l_p.setOrientation(1);

						if (collapsible) {
							l_p.setId(parentId);
						}

						TextView t = new TextView(this);
						t.setTextSize(18.0F);
						t.setText(survey.label);

						String rq;
						if (survey.sent) {
							t.append("*");
							Spannable spannableText = (Spannable) t.getText();
							spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, survey.label.length(), 0);
							spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), survey.label.length(), survey.label.length() + 1, 0);
							rq = "1";
						} else {
							rq = "0";
						}

						//Control
						DatePicker dp = new DatePicker(this);
						dp.setEnabled(status.isUnsaved());
						// The date tag holds only the question id and the required flag.
						dp.setTag(""+survey.position+","+rq);
						List<ContactRecord> controlItems = findAnswers(survey.position, 0);

						if (!controlItems.isEmpty()) {
							//Parsear fecha especificada
							Calendar myCal = Calendar.getInstance();
							// Stored dates are parsed with PollUtils.parseDate. Without a stored
							// value, the picker keeps its default date.
							myCal.setTimeInMillis(PollUtils.parseDate(controlItems.get(0).name).getTime());
							dp.updateDate(myCal.get(Calendar.YEAR), myCal.get(Calendar.MONTH), myCal.get(Calendar.DAY_OF_MONTH));
						}

						l_p.addView(t, lpk);
						if( survey.active )
						{
							loadAttachment(l_p,survey.position);
						}

						l_p.addView(dp);

						if (survey.synced) {
							loadObservation(l_p, survey.position, survey.sent);
						}

						container.addView(l_p,index,questionLayoutParams);
						break;
					}
					case 7: {
						appPedidos.currentMethod = classTag + "cargarPreguntaCombo()";

						eventParams = new Bundle();
						eventParams.putString("module_id","dynamics_forms");
						eventParams.putString("view_type","vertical_view_type");
						eventParams.putString("question_type","list_question");
						analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

						//Crear contenedor y establecer margenes
						LinearLayout l_p = new LinearLayout(this);
						LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);
						if( index > 0 )
						{
							lpk.setMargins(0, 25, 0, 0);
						}
						l_p.setLayoutParams(lpk);
						l_p.setOrientation(1);
						//Si el evento de colapsar esta habilitado
						if( collapsible )
						{
							l_p.setId(parentId);
						}
						//Titulo
						TextView t = new TextView(this);
						t.setTextSize(18.0F);
						t.setText(survey.label);
						//Requerido ?
						String rq;
						if( survey.sent )
						{
							t.append("*");
							Spannable spannableText = (Spannable)t.getText();
							spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, survey.label.length(), 0);
							spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), survey.label.length(), survey.label.length()+1, 0);
							rq = "1";
						}
						else
						{
							rq = "0";
						}
						//Lista desplegable
						Spinner spinner = new Spinner(this);
						spinner.setPadding(15, 0, 5, 0);
						spinner.setEnabled(status.isUnsaved());

						String[] opciones = new String[answerItems.size()];
						Iterator<AnswerRecord> iterator = answerItems.iterator();
						int i = 0;
						while (iterator.hasNext()) {
							opciones[i] = iterator.next().value;
							i += 1;
						}

						ArrayAdapter<String> adapter = new StringArrayAdapter2(this, this, android.R.layout.simple_spinner_item, opciones);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						//Guardar referencia en el tag de la lista desplegable
						spinner.setTag(""+ survey.position + ",0," + rq);
						spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this, spinner, survey.position, answerItems, rq));

						List<ContactRecord> controlItems = findAnswers(survey.position, 0);
						if( !controlItems.isEmpty() )
						{
							// For a list answer, the stored option id is in idType. The matching
							// index in answerItems is selected; no match leaves the default
							// selection.
							int idRespuesta = controlItems.get(0).idType;
							for( int k = 0; k < answerItems.size(); k++ )
							{
								if( answerItems.get(k).idAnswer == idRespuesta )
								{
									spinner.setSelection(k, true);
									break;
								}
							}
						}

						l_p.addView(t,lpk);

						if(survey.active) {
							loadAttachment(l_p,survey.position);
						}

						l_p.addView(spinner);

						if(survey.synced) {
							loadObservation(l_p, survey.position,survey.sent);
						}

						container.addView(l_p,index,questionLayoutParams);
						break;
					}
					case 8: {
						appPedidos.currentMethod = classTag + "cargarPreguntaFirma()";

						eventParams = new Bundle();
						eventParams.putString("module_id","dynamics_forms");
						eventParams.putString("view_type","vertical_view_type");
						eventParams.putString("question_type","firm_question");
						analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

						//Crear contenedor y establecer margenes
						LinearLayout l_p = new LinearLayout(this);
						LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);
						if( index > 0 ){
							lpk.setMargins(0, 25, 0, 0);
						}
						l_p.setLayoutParams(lpk);

						l_p.setOrientation(1);

						if(collapsible){
							l_p.setId(parentId);
						}

						//Titulo
						TextView t = new TextView(this);
						t.setTextSize(18.0F);
						t.setText(survey.label);
						//Requerido ?
						requiredFlag = "0";

						if(survey.sent){
							t.append("*");
							Spannable spannableText = (Spannable)t.getText();
							spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, survey.label.length(), 0);
							spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), survey.label.length(), survey.label.length()+1, 0);
							requiredFlag = "1";
						}
						//Imagen
						ImageView iView1 = new ImageView(this);
						List<ContactRecord> controlItems = findAnswers(survey.position,0);
						String imgSource;
						if( !controlItems.isEmpty() )
						{
							imgSource = controlItems.get(0).name;
							String fullPath;
							// A stored signature name may already contain imagePath; otherwise the
							// folder is prefixed.
							if( imgSource.contains(imagePath) ) {
								fullPath = imgSource;
							} else {
								fullPath = imagePath + imgSource;
							}

							if( FileManager.fileExists(fullPath) )
							{
								Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
								if( bitmap != null )
								{
									imgSource = controlItems.get(0).name;
									iView1.setImageBitmap(bitmap);
								}
							}
						}
						else
						{
							imgSource = "";
						}
						// Only a blank or missing stored name shows the placeholder. A stored name
						// whose file is missing or cannot be decoded leaves the view without an
						// image.
						if( PollUtils.isBlank(imgSource) )
						{
							iView1.setImageResource(R.drawable.firma);
						}

						iView1.setClickable(status.isUnsaved());

						iView1.setTag("" + survey.position + ",,0,0," + requiredFlag + ",0");

						if(status.isUnsaved()) {
							// Only editable surveys get the click handler that starts a signature
							// capture.
							iView1.setOnClickListener(new SignatureClickListener2(this, iView1, survey.position, imgSource));
						}

						l_p.addView(t,lpk);
						if(survey.active) {
							loadAttachment(l_p,survey.position);
						}

						l_p.addView(iView1);

						if(survey.synced){
							loadObservation(l_p, survey.position,survey.sent);
						}

						container.addView(l_p,index,questionLayoutParams);
						break;
					}
					case 9: {
						appPedidos.currentMethod = classTag + "cargarPreguntaAudio()";

						eventParams = new Bundle();
						eventParams.putString("module_id","dynamics_forms");
						eventParams.putString("view_type","vertical_view_type");
						eventParams.putString("question_type","audio_question");
						analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);
						//Crear contenedor y establecer margenes
						LinearLayout l_p = new LinearLayout(this);
						LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);
						if (index > 0) {
							lpk.setMargins(0, 25, 0, 0);
						}
						l_p.setLayoutParams(lpk);
						l_p.setOrientation(1);
						if (collapsible) {
							l_p.setId(parentId);
						}
						//Titulo
						TextView t = new TextView(this);
						t.setTextSize(18.0F);
						t.setText(survey.label);
						//Requerido ?
						requiredFlag = "0";
						if (survey.sent) {
							t.append("*");
							Spannable spannableText = (Spannable)t.getText();
							spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, survey.label.length(), 0);
							spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), survey.label.length(), survey.label.length()+1, 0);
							requiredFlag = "1";
						}
						//Icono de audio
						ImageView iView1 = new ImageView(this);

						// Negative ids derived from the question id. Question 12 gives -12 for the
						// icon and -13 for the duration text, and the date text is placed below
						// the duration.
						int audioIndex = -1 * survey.position;
						iView1.setId(audioIndex);

						//Duracion
						TextView duration = new TextView(this);
						duration.setId(audioIndex - 1);

						//Fecha
						TextView date = new TextView(this);
						duration.setTextSize(16.0F);
						date.setTextSize(16.0F);

						//Configurar reglas para alineacion
						RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(-2, -2);
						cp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
						cp.addRule(RelativeLayout.BELOW, iView1.getId());
						cp.topMargin = 25;
						RelativeLayout.LayoutParams cp2 = new RelativeLayout.LayoutParams(-2, -2);
						cp2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
						cp2.addRule(RelativeLayout.BELOW, duration.getId());
						cp2.topMargin = 15;

						duration.setLayoutParams(cp);
						date.setLayoutParams(cp2);

						RelativeLayout layout = new RelativeLayout(this);
						layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
						layout.addView(duration);
						layout.addView(date);

						List<ContactRecord> controlItems = findAnswers(survey.position,0);

						boolean audioExists;
						if( !controlItems.isEmpty() )
						{
							// The stored record keeps the audio length in phone and the recording
							// date in address. Both are copied into the shared fields used by the
							// result handler.
							audioFileName = controlItems.get(0).name;
							File audioFile = new File(audioPath + audioFileName);
							if( audioFile.exists() )
							{
								iView1.setImageResource(R.drawable.audio);
								duration.setText(String.format(getString(R.string.poll_media_file_duration), controlItems.get(0).phone));
								date.setText(String.format(getString(R.string.poll_media_file_datetime), controlItems.get(0).address));
								audioDuration = controlItems.get(0).phone;
								Globals.lastMessage = controlItems.get(0).address;
								audioExists = true;
							}
							else{
								iView1.setImageResource(R.drawable.audiogris);
								audioExists = false;
							}
						}
						else{
							iView1.setImageResource(R.drawable.audiogris);
							audioExists = false;
						}

						iView1.setTag(""+survey.position+",,0,0,"+requiredFlag+",0");
						// audioExists tells the click listener whether a recording is already
						// there.
						iView1.setOnClickListener(new AudioQuestionClickListener(this, iView1, duration, date, audioExists, survey.position));
						l_p.addView(t, lpk);
						if (survey.active) {
							loadAttachment(l_p, survey.position);
						}
						l_p.addView(iView1);
						l_p.addView(layout);
						if (survey.synced) {
							loadObservation(l_p, survey.position, survey.sent);
						}
						container.addView(l_p, index, questionLayoutParams);
						break;
					}
					case 10:
						loadVideoQuestion(index, survey.label, container, collapsible, parentId, survey.position, survey.sent, survey.synced, survey.active);
						break;
					case 11:
						loadImageQuestion(index, survey.label, container, collapsible, parentId, survey.position, survey.sent, survey.synced, survey.active);
						break;
					case 12:
						loadNumericQuestion(index, survey.label, container, collapsible, parentId, survey.position, survey.sent, survey.synced, survey.active);
						break;
					case 13:
						loadOpenQuestion(index, survey.label, container, collapsible, parentId, survey.position, survey.sent, survey.synced, survey.active);
						break;
					default:
						// Unknown types are skipped without moving index, so the next question
						// takes their slot.
						continue;
				}
				// index counts positions in container, so each built question goes directly after
				// the previous one.
				index++;
			}
			else
			{
				// A type 6 item starts a new grid. Any open grid is added first; then the options
				// become the columns and the grid fields are initialised.
				if (survey.status == 6)
				{
					//Flush
					index = flushGrid(index, container, collapsible, parentId);
					gridRowIndex = 0;
					answerItems = surveyDao.loadAnswerOptions(survey.position);
					gridParentId = survey.position;
					gridColumnCount = answerItems.size();
					gridTitle = survey.label;
					gridQuestionId = survey.position;
					gridHasObservation = survey.synced;
					gridHasAttachment = survey.active;

					appPedidos.currentMethod = classTag + "initGrid()";

					gridContainer = new LinearLayout(this);

					gridLayoutParams = new LinearLayout.LayoutParams(-1, -2);
					gridLayoutParams.setMargins(0, 25, 0, 0);

					gridContainer.setLayoutParams(gridLayoutParams);

					gridContainer.setOrientation(LinearLayout.VERTICAL);
					gridRowParams = new TableRow.LayoutParams(-1, -2);
					gridScroll = new HorizontalScrollView(this);
					gridTable = new TableLayout(this);
					gridTable.setHorizontalScrollBarEnabled(true);
				}

				int type = survey.status;
				// Row 0 of each grid is the header built from the type 6 item itself; later items
				// become answer rows.
				int row = gridRowIndex;

				appPedidos.currentMethod = classTag + "cargarPreguntaGrid()";

				eventParams = new Bundle();
				eventParams.putString("module_id","dynamics_forms");
				eventParams.putString("view_type","vertical_view_type");
				eventParams.putString("question_type","grid_question");
				analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

				TableRow tr = new TableRow(this);
				tr.setLayoutParams(gridRowParams);

				// Column 0 holds the row label, and columns 1 to gridColumnCount hold one control
				// per option, so j runs through gridColumnCount inclusive. Example: 3 options give
				// 4 cells per row.
				for (int j = 0; j <= gridColumnCount; j++) {
					TableRow.LayoutParams par = new TableRow.LayoutParams(-1, -1);
					par.column = j;
					//Cargar Encabezados
					if (row == 0) {
						if (j == 0) {
							par.width = 400;
							par.rightMargin = 1;
							par.leftMargin = 1;
							par.bottomMargin = 1;
							par.topMargin = 1;
							tr.addView(new TextView(this), j, par);
						} else {
							par.width = 200;
							par.rightMargin = 1;
							par.leftMargin = 1;
							par.bottomMargin = 1;
							par.topMargin = 1;
							TextView t_h = new TextView(this);
							t_h.setGravity(Gravity.CENTER);
							t_h.setText(answerItems.get(j - 1).value);
							t_h.setTextColor(Color.rgb(120, 120, 120));
							tr.addView(t_h, j, par);
						}
					} else if (j == 0) {
						//Cargar Items
						par.width = 400;
						par.rightMargin = 1;
						par.leftMargin = 1;
						par.bottomMargin = 1;
						par.topMargin = 1;

						LinearLayout l_c = new LinearLayout(this);
						l_c.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

						TextView t_v = new TextView(this);
						TextView t_ce = new TextView(this);
						t_ce.setTextColor(Color.rgb(139, 0, 0));
						t_ce.setText("*");
						t_ce.setTextSize(20.0F);
						t_v.setText(survey.label);
						t_v.setTextColor(Color.rgb(120, 120, 120));

						l_c.addView(t_v);
						// A required row shows a red asterisk and sets requiredFlag to 1. This
						// happens before the control cells of the row are built, so their tags
						// carry the flag.
						if (survey.sent) {
							l_c.addView(t_ce);
							requiredFlag = "1";
						}

						tr.addView(l_c, j, par);

					} else {
						par.width = 200;
						par.rightMargin = 1;
						par.leftMargin = 1;
						par.bottomMargin = 1;
						par.topMargin = 1;
						par.gravity = Gravity.CENTER;

						// A row item of type 2 gives radio buttons; any other type gives check
						// boxes.
						if (type == 2) {
							RadioButton rdb = new RadioButton(this);
							rdb.setGravity(Gravity.CENTER);
							rdb.setId(gridControlId);
							// The buttons sit directly in the TableRow, not in a RadioGroup, so
							// RadioRowClickListener is given the row.
							rdb.setOnClickListener(new RadioRowClickListener(tr, rdb, this));
							rdb.setEnabled(status.isUnsaved());
							//Establecer valor tag
							rdb.setTag(""+survey.position+","+answerItems.get(j - 1).idAnswer+","+requiredFlag);
							//Agregar true si se encontro
							if( !findAnswers(survey.position,answerItems.get(j - 1).idAnswer).isEmpty() )
							{
								rdb.setChecked(true);
							}
							tr.addView(rdb, j, par);
						}else{

							CheckBox chk = new CheckBox(this);
							chk.setGravity(Gravity.CENTER);
							chk.setId(gridControlId);
							chk.setClickable(status.isUnsaved());
							//Establecer valor tag
							chk.setTag(""+survey.position+","+answerItems.get(j - 1).idAnswer+","+requiredFlag);
							//Agregar true si se encontro
							if( !findAnswers(survey.position,answerItems.get(j - 1).idAnswer).isEmpty() )
							{
								chk.setChecked(true);
							}
							chk.setOnCheckedChangeListener(new TagCheckedListener(this));

							tr.addView(chk, j, par);
						}
						// gridControlId gives every grid control its own id; in this class it is
						// only ever incremented.
						gridControlId = gridControlId + 1;
					}
				}
				// Resets the flag so that the next row, or the next media question, starts from
				// not required.
				requiredFlag = "0";
				gridTable.addView(tr,row);
				gridRowIndex = gridRowIndex + 1;
			}
		}

		// A grid that runs to the end of the list has not been flushed yet and is added here.
		if( gridParentId > 0 )
		{
			addGrid2(index, container, collapsible, parentId, gridHasObservation, gridHasAttachment);
		}
	}

	/**
	 * Builds a photo question (type 11). After recreation, the pending photo for this question is
	 * applied here through onPhotoReady; otherwise a stored image is decoded or the camera icon is
	 * shown. A click builds a file name and opens the camera with request code 11, or asks for the
	 * camera permission first.
	 */
	private void loadImageQuestion(int index, String text, LinearLayout container, boolean collapsible, int parentId, final int questionId, boolean required, boolean hasObservation, boolean hasAttachment) {
		appPedidos.currentMethod = classTag + "cargarPreguntaImagen()";

		eventParams = new Bundle();
		eventParams.putString("module_id","dynamics_forms");
		eventParams.putString("view_type","vertical_view_type");
		eventParams.putString("question_type","image_question");
		analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

		LinearLayout l_p = new LinearLayout(this);
		LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);
		boolean photoExists = false;

		if (index > 0) {
			lpk.setMargins(0, 25, 0, 0);
		}
		l_p.setLayoutParams(lpk);

		l_p.setOrientation(1);

		if (collapsible) {
			l_p.setId(parentId);
		}

		//Titulo
		TextView t = new TextView(this);
		t.setTextSize(18.0F);
		t.setText(text);
		//Requerido ?
		String rq;
		if (required) {
			t.append("*");
			Spannable spannableText = (Spannable) t.getText();
			spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), 0);
			spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), text.length(), text.length() + 1, 0);
			rq = "1";
		} else {
			rq = "0";
		}

		final ImageView iView1 = new ImageView(this);

		List<ContactRecord> controlItems = findAnswers(questionId, 0);
		iView1.setTag(""+questionId+",,0,0,"+rq+",0");

		// Matches the pending capture restored in onCreate. The rebuilt view becomes photoView, so
		// onPhotoReady fills it and clears the pending state.
		if (currentQuestionId == questionId && !PollUtils.isBlank(photoFileName)){
			if (FileManager.fileExists(imagePath + photoFileName)) {
				photoView = iView1;
				photoSource = photoFileName;
				onPhotoReady();
				photoExists = true;
			}
		} else if (controlItems.isEmpty()) {
			iView1.setImageResource(R.drawable.camara);
		} else {
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath + controlItems.get(0).name);
			if (bitmap == null) {
				iView1.setImageResource(R.drawable.camara);
			} else {
				iView1.setImageBitmap(bitmap);
				photoSource = controlItems.get(0).name;
				photoExists = true;
			}
		}

		iView1.setClickable(status.isUnsaved());

		if (status.isUnsaved()) {
			final boolean photoExistsFinal = photoExists;

			iView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					eventParams = new Bundle();
					eventParams.putString("module_id","dynamics_forms");
					eventParams.putString("view_type","vertical_view_type");
					eventParams.putString("question_type","image_question");
					analyticsLogger.logEvent(getApplicationContext(),"add_item",eventParams);

					photoView = iView1;
					// A name is built on every click, even when a photo already exists.
					photoFileName = AppComponents.dialogs.buildBackupName(userId, ".jpg");
					if (!photoExistsFinal) {
						photoSource = String.valueOf(photoFileName);
					}
					currentQuestionId = questionId;
					if (PermissionManager.getInstance(frmEncuestaVertical.this).isPermissionGranted(Manifest.permission.CAMERA)) {
						MscUtils.openCamera(frmEncuestaVertical.this, imagePath, photoFileName, 11, Section.FormulariosDinamicos);
					} else {
						// cameraForPhoto makes onPermissionResult open the camera once the
						// permission is granted.
						cameraForPhoto = true;
						requestCameraPermission();
					}
				}
			});
		}

		l_p.addView(t, lpk);
		if (hasAttachment) {
			loadAttachment(l_p, questionId);
		}
		l_p.addView(iView1);
		if (hasObservation) {
			loadObservation(l_p, questionId, required);
		}
		container.addView(l_p, index, questionLayoutParams);
	}

	/**
	 * Shows a custom long toast. Any previous toast is cancelled first, so messages do not queue.
	 */
	void showToast2(String message)
	{
		appPedidos.currentMethod = classTag + "showToast()";
		try{
			if(toast!=null)toast.cancel();
		}
		catch(Exception ex){
			Logger.log(ex);
		}
		View view = View.inflate(context, R.layout.ctoast, null);
		view.findViewById(R.id.bgToast).setBackgroundColor(AppComponents.dialogs.getAppColor(context));
		((TextView) view.findViewById(R.id.tvTitulo)).setText(message);
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();
	}

	/**
	 * Replaces the account wording in the list title and in selectAccountMessage with the
	 * configured labels. Failures are logged, and the defaults remain.
	 */
	public void loadFormConfig()
	{
		try
		{
			etiquetas = MscUtils.parseEtiquetas(((appPedidos) getApplicationContext()).getOrderDatabase());
			if (etiquetas != null)
			{
				tvTitleCuenta.setText("Seleccionar " + etiquetas.getLblCuenta().toLowerCase());
				selectAccountMessage = "Debe seleccionar un elemento de la lista de " + etiquetas.getLblTituloCuenta().toLowerCase() + " para aplicarle la encuesta";
			}
		} catch (Exception ex)
		{
			Logger.log(ex);
		}
	}

	/**
	 * Makes v focusable, focuses it and opens the keyboard for it, remembering it in keyboardView
	 * for hideKeyboard. Does nothing in read-only surveys.
	 */
	void showKeyboardFor(View v) {
		appPedidos.currentMethod = classTag + "showKeyboard()";

		if(!status.isUnsaved()) {
			return;
		}
		try {

			v.setFocusableInTouchMode(true);
			v.setFocusable(true);
			v.requestFocus();
			inputMethodManager.showSoftInput(v,InputMethodManager.SHOW_IMPLICIT);
			keyboardView = v;
		} catch (NullPointerException e) {
			Logger.log(e);
		}
	}

	/**
	 * Shows an explanation dialog first. Only its accept button issues the system permission
	 * request, whose outcome arrives in onPermissionResult.
	 */
	public void requestCameraPermission(){

		try{
			//Create OnClick Listeners
			View.OnClickListener onClickAccept = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					eventParams = new Bundle();
					eventParams.putString("module_id","dynamics_forms");
					eventParams.putString("view_type","vertical_view_type");
					eventParams.putString("permission_id","camera");
					analyticsLogger.logEvent(getApplicationContext(),"permission_confirmation_accept",eventParams);

					PermissionManager.getInstance(frmEncuestaVertical.this).requestPermissions(new String[]{Manifest.permission.CAMERA},false, frmEncuestaVertical.this);
				}
			};

			View.OnClickListener onClickCancel = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					eventParams = new Bundle();
					eventParams.putString("module_id","dynamics_forms");
					eventParams.putString("view_type","vertical_view_type");
					eventParams.putString("permission_id","camera");
					analyticsLogger.logEvent(getApplicationContext(),"permission_confirmation_cancel",eventParams);
				}
			};

			AppComponents.dialogs.showConfirmDialogButtons(getString(R.string.Permisos_Camara),
					getString(R.string.Permiso_Camara_Solicitud), this,getLayoutInflater(), onClickAccept, onClickCancel, R.string.aceptar_string, R.string.cancelar_string);
		}
		catch(Exception ex)
		{
			Logger.log(ex);
		}
	}

	/**
	 * Adds the pending grid, if any, at index; returns the index after it.
	 */
	private int flushGrid(int index, LinearLayout container, boolean collapsible, int parentId) {

		// gridParentId above 0 means a grid is being built. Adding it takes one slot in the
		// container, hence the increment. Example: a grid open at index 3 is added at 3, and the
		// caller continues at 4.
		if(gridParentId>0) {
			addGrid2(index, container, collapsible, parentId, gridHasObservation, gridHasAttachment);
			index++;
		}

		return index;
	}

	/**
	 * Returns at most one copy of the first record for questionId. With answerId above 0, the
	 * record must also have that option in idType. An empty list means no stored answer. The copy
	 * carries id, idType, name, phone and address.
	 */
	private List<ContactRecord> findAnswers(int questionId, int answerId) {

		List<ContactRecord> data = new ArrayList<ContactRecord>();

		for(ContactRecord answer : responseValues) {
			if(answerId > 0) {
				if (answer.id == questionId &&
						answer.idType == answerId) {
					ContactRecord r = new ContactRecord();
					r.id = answer.id;
					r.idType = answer.idType;
					r.name = answer.name;
					r.phone = answer.phone;
					r.address = answer.address;
					data.add(r);
					break;
				}
			}
			else {
				if (answer.id == questionId) {
					ContactRecord r = new ContactRecord();
					r.id = answer.id;
					r.idType = answer.idType;
					r.name = answer.name;
					r.phone = answer.phone;
					r.address = answer.address;
					data.add(r);
					break;
				}
			}
		}

		return data;
	}

	/**
	 * Builds a numeric answer field (type 12). Values are stored with '.' as the decimal separator
	 * and shown with the locale's separator, and the fourth tag token "nd" tells collectAnswers to
	 * convert back. Example: a stored 3.5 shows as 3,5 in a comma locale and is saved again as
	 * 3.5.
	 */
	private void loadNumericQuestion(int index, String text, LinearLayout container, boolean collapsible, int parentId, int questionId, boolean required, boolean hasObservation, boolean hasAttachment) {

		appPedidos.currentMethod = classTag + "cargarPreguntaAbiertaNumerica()";

		eventParams = new Bundle();
		eventParams.putString("module_id","dynamics_forms");
		eventParams.putString("view_type","vertical_view_type");
		eventParams.putString("question_type","numeric_question");
		analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

		LinearLayout l_p = new LinearLayout(this);
		DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
		LinearLayout.LayoutParams lpk = new LinearLayout.LayoutParams(-1, -2);

		if (index > 0) {

			lpk.setMargins(0, 25, 0, 0);
		}

		l_p.setLayoutParams(lpk);
		l_p.setOrientation(1);

		if (collapsible) {

			l_p.setId(parentId);
		}

		TextView t = new TextView(this);
		t.setTextSize(18.0F);
		t.setText(text);

		String rq;

		if (required) {

			t.append("*");
			Spannable spannableText = (Spannable) t.getText();
			spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), 0);
			spannableText.setSpan(new ForegroundColorSpan(Color.rgb(139, 0, 0)), text.length(), text.length() + 1, 0);
			rq = "1";
		} else {
			rq = "0";
		}

		EditText e_t = new EditText(this);
		e_t.setTextColor(Color.BLACK);
		e_t.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		e_t.setScrollContainer(true);
		e_t.setHorizontallyScrolling(false);
		e_t.setMaxLines(15);
		e_t.setEnabled(status.isUnsaved());
		e_t.setTag(""+questionId+","+rq+",0,nd");
		// This input type replaces the one set earlier. DigitsKeyListener(false, true) accepts
		// digits and a decimal point but no sign.
		e_t.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		e_t.setKeyListener(new DigitsKeyListener(false, true));
		e_t.setOnFocusChangeListener(this);

		List<ContactRecord> a_r = findAnswers(questionId, 0);

		if (!a_r.isEmpty()) {

			e_t.setText(a_r.get(0).name.replace(".", String.valueOf(otherSymbols.getDecimalSeparator())));
		}

		l_p.addView(t, lpk);

		if (hasAttachment) {

			loadAttachment(l_p,questionId);
		}

		l_p.addView(e_t);

		if (hasObservation) {
			loadObservation(l_p, questionId, required);
		}

		container.addView(l_p, index, questionLayoutParams);
	}

	//Descripcion: Cargar campo de observacion de la pregunta
	private void loadObservation(LinearLayout ll, int questionId, boolean required) {

		// Adds an observation label and field to a question container. Observation text travels in
		// the email field of the records: the field is prefilled from the first record of the
		// question with a non-blank email. Its tag ends in 1, so collectAnswers and onFocusChange
		// save it as an observation.
		appPedidos.currentMethod = classTag + "loadObservation";

		String rq = required ? "1" : "0";

		TextView tview = new TextView(this);
		tview.setTextSize(18.0F);
		tview.setText(getString(R.string.poll_field_observation_label));

		EditText e_t = new EditText(this);
		e_t.setTextColor(Color.BLACK);
		e_t.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		e_t.setScrollContainer(true);
		e_t.setHorizontallyScrolling(false);
		e_t.setMaxLines(15);
		e_t.setEnabled(status.isUnsaved());

		e_t.setTag("" + questionId + "," + rq + ",1");
		e_t.setOnFocusChangeListener(this);

		for (int i = 0; i < responseValues.size(); i++) {
			if (responseValues.get(i).id == questionId && responseValues.get(i).email != null && !PollUtils.isBlank(responseValues.get(i).email.trim())) {
				e_t.setText(responseValues.get(i).email);
				break;
			}
		}

		ll.addView(tview);
		ll.addView(e_t);
	}

	//Descripcion: Cargar adjuntos de la respectiva pregunta
	private void loadAttachment(LinearLayout ll, int questionId) {
		// Adds one view per stored attachment of the question: type 1 images, type 2 audio and
		// type 3 video. Missing files get AttachmentNotFoundListener as click handler. Present
		// audio and video open players flagged as not editable. Each view's tag ends in 1, so
		// collectAnswers skips it.
		appPedidos.currentMethod = classTag + "loadAttachment";

		for (final VisitRecord attachment : surveyDao.loadAttachments(questionId)) {

			ImageView iView1 = new ImageView(this);

			switch (attachment.type) {
				case 1:
					Bitmap bitmap;
					BitmapFactory.Options options = new BitmapFactory.Options();
					if (FileManager.fileExists(attachmentPath + attachment.subject)) {
						bitmap = BitmapFactory.decodeFile(attachmentPath + attachment.subject, options);
					} else {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attachment_not_found, options);
						iView1.setOnClickListener(new AttachmentNotFoundListener(getApplicationContext()));
					}

					iView1.setImageBitmap(bitmap);
					break;
				case 2:
					File audioFile = new File(attachmentPath + attachment.subject);
					iView1.setImageResource(R.drawable.audio);
					if (audioFile.exists()) {

						//Open audio on click
						iView1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// The player opens flagged as an attachment under request code 1,
								// which onActivityResult does not handle.
								ignoreMediaResult = true;

								Intent intent = new Intent(frmEncuestaVertical.this, Audio.class);
								Bundle bundle = new Bundle();
								bundle.putString("mscPollAudioFilename",attachment.subject);
								bundle.putBoolean("mscPollMediaFileEditable",false);
								bundle.putBoolean("mscPollMediaFileAttachment",true);
								intent.putExtras(bundle);
								startActivityForResult(intent, 1);
							}
						});

					} else {

						iView1.setOnClickListener(new AttachmentNotFoundListener(getApplicationContext()));
					}
					break;

				case 3:
					File videoFile = new File(attachmentPath + attachment.subject);
					if (videoFile.exists()) {

						WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						Bitmap bitmap2 = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
						iView1.setImageBitmap(bitmap2);

						int width = display.getWidth();
						int height = display.getHeight();
						iView1.setMinimumWidth((int) ((double) width * .4));
						iView1.setMinimumHeight((int) ((double) height * .4));

						iView1.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								ignoreMediaResult = true;

								Intent intent = new Intent(frmEncuestaVertical.this, Video.class);
								Bundle bundle = new Bundle();
								// The video player gets the full path, while the audio player
								// above gets only the file name.
								bundle.putString("mscPollVideoFilename", attachmentPath + attachment.subject);
								bundle.putBoolean("mscPollMediaFileEditable", false);
								bundle.putBoolean("mscPollMediaFileAttachment", true);
								intent.putExtras(bundle);
								startActivityForResult(intent, 2);

							}
						});

					} else {

						iView1.setImageResource(R.drawable.video);
						iView1.setOnClickListener(new AttachmentNotFoundListener(getApplicationContext()));
					}
					break;
			}

			// Attachment tag: question id, file, 0, 0, not required, and 1 for read-only.
			iView1.setTag(""+questionId+","+attachment.subject+",0,0,0,1");

			ll.addView(iView1);
		}
	}

	//Descripcion: Establecer y cargar grid
	private void addGrid2(int index, LinearLayout container, boolean collapsible, int parentId, boolean hasObservation, boolean hasAttachment) {

		// Assembles the open grid: title, attachments, the table inside its horizontal scroll
		// view, and an observation field passed as not required. The grid is inserted at index,
		// and every grid field is reset so a new type 6 item can start the next grid.
		appPedidos.currentMethod = classTag + "addGrid()";

		TextView tview = new TextView(this);
		tview.setTextSize(18.0F);
		tview.setText(gridTitle);
		tview.setTextColor(Color.BLACK);

		gridScroll.addView(gridTable, 0, new TableLayout.LayoutParams(-1, -1));
		if (collapsible) gridContainer.setId(parentId);
		gridContainer.addView(tview, gridLayoutParams);

		if (hasAttachment) {
			loadAttachment(gridContainer, gridQuestionId);
		}

		gridContainer.addView(gridScroll);

		if (hasObservation) {
			loadObservation(gridContainer, gridQuestionId, false);
		}

		container.addView(gridContainer, index, questionLayoutParams);
		gridContainer = null;
		gridLayoutParams = null;
		gridRowParams = null;
		gridScroll = null;
		gridTable = null;
		gridParentId = -1;
		gridTitle = "";
		gridRowIndex = 0;

		gridHasObservation = false;
		gridHasAttachment = false;
		gridQuestionId = 0;
	}

	//Descripcion: Evento que se activa cuando se selecciona una opcion
	public void onRadioButtonClicked(View v, int opcion_p, int pregunta_p) {
		// Handles a radio option choice. It removes the dependent questions added for an earlier
		// choice in this question, renders those of the new option inside the question's
		// container, saves, and reloads responseValues.
		appPedidos.currentMethod = classTag + "radioButtonClicked()";

		hideKeyboard();

		LinearLayout l_p;
		//Validar si es necesario cargar preguntas dependientes
		if (v != null) {
			// v is the RadioGroup. Its parent is the question container, whose dependent children
			// carry the question id as their view id.
			l_p = (LinearLayout) v.getParent();
			removeViewsWithId(l_p.getChildCount(), l_p, pregunta_p);
		} else {
			l_p = null;
		}

		List<SurveyStatus> s_2 = surveyDao.loadDependentQuestions(surveyId, opcion_p);

		if (s_2.size() > 0 && l_p != null) {
			// New dependents go to the end of the container with collapsible set, so they get the
			// question id and can be removed on the next choice.
			renderAnswers(s_2, l_p, true, pregunta_p, l_p.getChildCount());
		}

		// Without a draft record, a full save creates it. With one, the question's previous option
		// is deleted and the new one inserted.
		if (!suppressSave && status.isUnsaved() && resolvedSurveyId == 0) {
			saveData2(true, false);
		} else if (!suppressSave && status.isUnsaved()) {
			int resolvedId = resolvedSurveyId;
			if (resolvedId > 0) {
				surveyDao.deleteResponseValue(resolvedId, pregunta_p, 0);
				surveyDao.saveResponseValue(resolvedSurveyId, pregunta_p, opcion_p, null, null, null, null, false, false, false);
			}
		}

		// Reloading keeps findAnswers in line with the database for the dependents rendered next.
		if (resolvedSurveyId > 0) {
			responseValues = surveyDao.loadResponseValues(resolvedSurveyId);
		} else if (savedSurveyId > 0) {
			responseValues = surveyDao.loadResponseValues(savedSurveyId);
		}
	}

	/**
	 * Handles a check box change. Checking renders the option's dependent questions right after
	 * the box. Unchecking removes views with the option id once per dependent question, since
	 * findViewById returns the first match each time.
	 */
	public void onCheckBoxClicked(View chkv, int pregunta, int opcion, boolean estado){
		appPedidos.currentMethod = classTag + "checkBoxClicked()";

		hideKeyboard();

		LinearLayout lyt = (LinearLayout)chkv.getParent();
		List<SurveyStatus> s_2 = surveyDao.loadDependentQuestions(surveyId,opcion);
		int saveOption = 0;

		if(estado && s_2.size()>0) {
			renderAnswers(s_2, lyt, true, opcion, lyt.indexOfChild(chkv) + 1);
		}
		else if (s_2.size() > 0) {
			for(int x = 0; x < s_2.size(); x++){
				lyt.removeView(lyt.findViewById(opcion));
			}
		}

		// Checked: a full save without a draft record, a single insert with one. Unchecked with
		// dependents: a full save, so the removed dependents' answers are dropped. Unchecked
		// without dependents: only this option is deleted.
		if(!suppressSave && status.isUnsaved()) {
			if (estado) {
				if (resolvedSurveyId == 0) {
					//Guardar borrador
					saveData2(true, false);
				} else if (resolvedSurveyId > 0) {
					saveOption = 1;
				}
			} else if (s_2.size() > 0) {
				//Guardar borrador
				saveData2(true, false);
			} else {
				surveyDao.deleteResponseValue(resolvedSurveyId, pregunta, opcion);
			}

			if (saveOption != 0) {
				surveyDao.saveResponseValue(resolvedSurveyId, pregunta, opcion, null, null, null, null, false, false, false);
			}

			if(resolvedSurveyId>0) {
				responseValues = surveyDao.loadResponseValues(resolvedSurveyId);
			}
			else if(savedSurveyId>0){
				responseValues = surveyDao.loadResponseValues(savedSurveyId);
			}
		}
	}

	//Descripcion: Obtener respuestas del layout; devuelve si queda una pregunta requerida sin responder
	private boolean collectAnswers(LinearLayout l_parent, boolean isDraft)
	{
		// Walks l_parent and appends a record to responseValues for each answered control,
		// recursing into nested LinearLayouts. u_flag is recomputed for every child from its tag's
		// required token, so the returned value comes from the last child examined, or from the
		// nested call for a layout. hasAnswer is reset at entry, also by nested calls.
		hasAnswer = false;
		boolean u_flag = false;
		//Recorrer preguntas en el layout padre
		for(int k=0;k<l_parent.getChildCount();k++)
		{
			View cV = l_parent.getChildAt(k);

			//CheckBox Item
			if(cV instanceof CheckBox)
			{
				CheckBox chkT = (CheckBox)cV;
				String[] tagTokens = chkT.getTag().toString().split(",");
				// Check boxes carry the required flag in token 2.
				u_flag = tagTokens[2].equals("1");

				if( chkT.isChecked() )
				{
					ContactRecord dR = new ContactRecord();
					dR.id = Integer.valueOf(tagTokens[0]);
					dR.idType = Integer.valueOf(tagTokens[1]);
					dR.name = "";
					dR.email = "";
					responseValues.add(dR);
					hasAnswer = true;
				}
			}
			else
			{
				u_flag = false;
			}

			//Radio Item
			if(cV instanceof RadioButton)
			{
				RadioButton radioT = (RadioButton)cV;
				String[] tagTokens = radioT.getTag().toString().split(",");
				if( tagTokens[2].equals("1") )
				{
					u_flag = true;
				}

				if( radioT.isChecked() )
				{
					ContactRecord dR = new ContactRecord();
					dR.id = Integer.valueOf(tagTokens[0]);
					dR.idType = Integer.valueOf(tagTokens[1]);
					dR.name = "";
					dR.email = "";
					responseValues.add(dR);
					hasAnswer = true;
				}
			}

			//EditText Item
			if(cV instanceof EditText)
			{
				EditText editT = (EditText)cV;

				// Fields without a tag, such as the account search field, are skipped.
				if(editT.getTag() == null || PollUtils.isBlank(editT.getTag().toString()))
				{
					continue;
				}

				String[] tagTokens = editT.getTag().toString().split(",");
				if( tagTokens[1].equals("1") )
				{
					u_flag = true;
				}

				ContactRecord dR = new ContactRecord();
				dR.id = Integer.valueOf(tagTokens[0]);
				// Token 2 is 0 for an answer and 1 for an observation; an observation goes into
				// email with active set.
				if( tagTokens[2].equals("0") )
				{
					//Respuesta
					dR.name = editT.getText().toString();
					dR.email = "";
				}
				else
				{
					dR.name = "";
					dR.email = editT.getText().toString();
					dR.active = true;
				}

				DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());

				// Only numeric fields have a fourth token.
				if( tagTokens.length == 4 && !dR.name.isEmpty() )
				{
					dR.name = dR.name.replace(String.valueOf(otherSymbols.getDecimalSeparator()), ".");
				}

				// Empty text adds no record. Only non-empty answer fields, not observations, count
				// as an answer.
				if(editT.getText().toString().length()>0)
				{

					if( tagTokens[2].equals("0") )
					{
						hasAnswer = true;
					}

					responseValues.add(dR);
				}
			}

			//DatePicker Item
			if(cV instanceof DatePicker)
			{
				DatePicker pickerT = (DatePicker)cV;
				String[] tagTokens = pickerT.getTag().toString().split(",");
				if( tagTokens[1].equals("1") )
				{
					u_flag = true;
				}

				// A date picker always yields a record, because it always holds a date. The date
				// is stored in PollUtils.formatDate form.
				Calendar r_c = Calendar.getInstance();
				r_c.set(Calendar.YEAR, pickerT.getYear());
				r_c.set(Calendar.MONTH, pickerT.getMonth());
				r_c.set(Calendar.DAY_OF_MONTH, pickerT.getDayOfMonth());
				ContactRecord dR = new ContactRecord();
				dR.id = Integer.valueOf(tagTokens[0]);
				dR.name = PollUtils.formatDate(new Date(r_c.getTimeInMillis()));
				dR.email = "";
				responseValues.add(dR);
				hasAnswer = true;
			}

			//Spinner Item
			if( cV instanceof Spinner )
			{
				Spinner dropT = (Spinner)cV;
				String[] tagTokens = dropT.getTag().toString().split(",");
				// Token 1 stays 0 until an option id has been placed there.
				if( Integer.valueOf(tagTokens[1]).intValue() != 0 ){

					ContactRecord dR = new ContactRecord();
					dR.id = Integer.valueOf(tagTokens[0]);
					dR.idType = Integer.valueOf(tagTokens[1]);
					dR.name = "";
					dR.email = "";
					responseValues.add(dR);
					hasAnswer = true;
				}
			}

			//ImageView item tipo image/audio/video
			if(cV instanceof ImageView)
			{
				ImageView imageT = (ImageView)cV;

				if(imageT.getTag() == null || imageT.getTag() == "" )
				{
					continue;
				}

				String[] tagTokens = imageT.getTag().toString().split(",");
				//Si el ultimo token es 0 es editable
				if(tagTokens[5].equals("0")){

					ContactRecord dR = new ContactRecord();

					// An empty file token means nothing was captured in this session. The stored
					// name is then taken from the draft record, so an earlier capture is kept when
					// the draft is rebuilt.
					if(String.valueOf(tagTokens[1]).equals(""))
					{
						int resolvedId = resolvedSurveyId;
						if (resolvedId != 0) {
							List<ContactRecord> controlItems = surveyDao.loadResponseValuesForQuestion(resolvedId, Integer.valueOf(tagTokens[0]).intValue());
							if( !controlItems.isEmpty() )
							{
								tagTokens[1] = controlItems.get(0).name;
							}
						}
					}

					dR.id = Integer.valueOf(tagTokens[0]);
					dR.name = tagTokens[1];
					dR.phone = tagTokens[2];
					dR.address = tagTokens[3];
					dR.email = "";

					if( tagTokens[4].equals("1"))
					{
						u_flag = true;
					}

					// Without a file name there is nothing to store.
					if( !tagTokens[1].equals("") )
					{
						responseValues.add(dR);
						hasAnswer = true;
					}
				}
			}

			//Grid: cada fila requerida debe tener respuesta
			if(cV instanceof HorizontalScrollView)
			{
				HorizontalScrollView tContent = (HorizontalScrollView)cV;
				TableLayout grT = (TableLayout)tContent.getChildAt(0);
				// Each grid row is checked on its own: hasAnswer is reset per row, and r_ is set
				// when any control in the row carries the required flag.
				for( int row = 0; row < grT.getChildCount(); row++ )
				{
					TableRow trow = (TableRow)grT.getChildAt(row);
					hasAnswer = false;
					boolean r_ = false;

					for( int col = 0; col < trow.getChildCount(); col++ )
					{
						View cTag = trow.getChildAt(col);

						if(cTag instanceof CheckBox)
						{
							CheckBox temp = (CheckBox)cTag;
							String[] splittedTag = temp.getTag().toString().split(",");

							if( splittedTag[2].equals("1"))
							{
								r_= true;
							}

							if(temp.isChecked())
							{
								ContactRecord dR = new ContactRecord();
								dR.id = Integer.valueOf(splittedTag[0]);
								dR.idType = Integer.valueOf(splittedTag[1]);
								dR.name = "";
								dR.email = "";
								responseValues.add(dR);
								hasAnswer = true;
							}
						}

						if(cTag instanceof RadioButton)
						{
							RadioButton temp = (RadioButton)cTag;
							String[] splittedTag = temp.getTag().toString().split(",");

							if( splittedTag[2].equals("1"))
							{
								r_= true;
							}

							if(temp.isChecked())
							{
								ContactRecord dR = new ContactRecord();
								dR.id = Integer.valueOf(splittedTag[0]);
								dR.idType = Integer.valueOf(splittedTag[1]);
								dR.name = "";
								dR.email = "";
								responseValues.add(dR);
								hasAnswer = true;
							}
						}
					}
					// A required row with nothing checked. When finalizing, the method returns
					// true at once; a draft only notes it and goes on with the remaining rows.
					if( !hasAnswer && r_ )
					{
						if( !isDraft )
						{
							return true;
						}
						u_flag = true;
						continue;
					}
				}
			}

			// Nested containers, including RadioGroups and dependent question groups. When
			// finalizing, a required part without an answer stops the walk.
			if(cV instanceof LinearLayout){
				LinearLayout ll = (LinearLayout)cV;
				u_flag = collectAnswers(ll, isDraft);
				if( !hasAnswer && u_flag && !isDraft )
				{
					break;
				}
			}
		}
		return u_flag;
	}

	/**
	 * Rebuilds the survey record from the current views. isDraft false validates required
	 * questions; fromUser true means the user chose to save a draft, and the screen closes
	 * afterwards. saveData2(false, false) finalizes: the record is marked for sending and the
	 * survey is sent, after a confirmation when files are missing.
	 */
	private void saveData2(boolean isDraft, boolean fromUser) {
		appPedidos.currentMethod = classTag + "saveData()";

		int resolvedId = resolvedSurveyId;
		// Captured before isDraft is forced to true below, so finalizing an existing draft still
		// counts as finalizing.
		boolean finalizing = !isDraft && !fromUser;

		// The list is rebuilt from the views, so answers of questions no longer shown are not
		// written again.
		responseValues = new ArrayList<ContactRecord>();

		boolean missingRequired = false;
		for (int k = 0; k < answersLayout.getChildCount(); k++) {

			LinearLayout l_parent = (LinearLayout) answersLayout.getChildAt(k);

			boolean required = collectAnswers(l_parent, isDraft);

			// Only finalizing stops on a required question without an answer; drafts are saved as
			// they are.
			if (!isDraft && !hasAnswer && required) {
				missingRequired = true;
				break;
			}
		}

		if (missingRequired) {

			showToast2("Responda las preguntas requeridas");
			return;
		}

		LocationSnapshot lSnapshot = AppComponents.location.getLocationInfo(getApplicationContext());

		// Without a position fix, both coordinates are stored as empty strings.
		if (lSnapshot.getLatitude() == null) {

			lSnapshot.setLatitude("");
			lSnapshot.setLongitude("");
		}

		// When a record already exists, its details are always replaced, even when finalizing.
		if (isDraft || resolvedSurveyId > 0) {
			isDraft = true;
		}

		if (resolvedId == 0) {

			// The first save inserts the record and takes maxResolvedSurveyId as its id.
			surveyDao.insertResolvedSurvey(surveyId, userId, startLatitude, startLongitude, lSnapshot.getLatitude(), lSnapshot.getLongitude(), Globals.pendingCount, Globals.lastError, isDraft, startDateTime);
			resolvedId = surveyDao.maxResolvedSurveyId();
			resolvedSurveyId = resolvedId;
		}

		surveyDao.updateResolvedLocation(resolvedId, Globals.pendingCount, Globals.lastError, lSnapshot.getLatitude(), lSnapshot.getLongitude());

		// From now on savedSurveyId names the same record, so onSaveInstanceState and later
		// reloads find it.
		savedSurveyId = resolvedId;

		if (isDraft) {

			// Old answer rows are deleted and then written again from responseValues.
			surveyDao.deleteResolvedSurveyDetails(resolvedId, false);
		}

		// Sent status is -1 unless finalizing and 0 when finalizing; finalizing also moves status
		// to Pending.
		if (!finalizing) {

			surveyDao.updateSentStatus(resolvedId, -1);
		}
		else {

			surveyDao.updateSentStatus(resolvedId, 0);

			status = com.quavebex.encuestasV2.SurveyStatus.Pending;
		}

		for (int k = 0; k < responseValues.size(); k++) {

			// Answers to dependent questions are kept only if the option they depend on was
			// collected too. Example: a question shown under option 7 is saved only when some
			// collected record has idType 7.
			int t_ = surveyDao.getDependentAnswerId(responseValues.get(k).id);

			//Solo se guarda si no depende de otra respuesta o si esa respuesta fue seleccionada
			boolean save = true;

			if (t_ != 0) {

				save = false;

				for (int n = 0; n < responseValues.size(); n++) {

					if (responseValues.get(n).idType == t_) {

						save = true;
						break;
					}
				}
			}

			if (save) {
				surveyDao.saveResponseValue(resolvedId, responseValues.get(k).id, responseValues.get(k).idType, responseValues.get(k).name, responseValues.get(k).email, responseValues.get(k).phone, responseValues.get(k).address, false, responseValues.get(k).active, false);
			}
		}

		List<ContactRecord> detailCheckItems = surveyDao.loadResponseValues(resolvedId);

		// If nothing was stored, the record itself is deleted and resolvedSurveyId returns to 0,
		// so the next save creates a fresh record.
		if (detailCheckItems.isEmpty()) {

			surveyDao.deleteResponseDetails(resolvedId);
			surveyDao.deleteResolvedSurvey(resolvedId);
			resolvedSurveyId = 0;
		}

		detailCheckItems.clear();

		// A draft closes the screen with a toast only when the user asked for it; automatic saves
		// keep the form open.
		if (isDraft && !finalizing) {

			if (isDraft && !finalizing) {

				if (fromUser) {

					PollUtils.showToast(getApplicationContext(), getString(R.string.poll_save_as_draft_message), Toast.LENGTH_LONG);
					finish();
				}
			}
			else {
				finish();
			}
		}
		else {

			// countMissingFiles returns a message for the saved record. A non-empty message is
			// shown with send-all and cancel choices before anything is sent.
			SurveySyncService sSubmit = new SurveySyncService((appPedidos) getApplicationContext());
			String missingFiles = sSubmit.countMissingFiles(getApplicationContext(), savedSurveyId);

			if (!TextUtils.isEmpty(missingFiles)) {

				String[] actions = new String[] {"Accion_Enviar_Todos", "Accion_Cancelar"};
				String[] actionsLabels = new String[] {getString(R.string.poll_action_send_all), getString(R.string.poll_action_cancel)};

				showConfirmDialog(getString(R.string.poll_module_name), missingFiles + "<br /><br />" + getString(R.string.poll_action_confirm_message), actionsLabels, actions);
			}
			else {

				sendSurvey();
			}
		}
	}

	/**
	 * Removes every child of ll whose id equals id. After a removal the pass starts over, since
	 * removal shifts the children; the bound check in the outer loop skips positions that no
	 * longer exist. Example: ids 5, 9, 9 with id 9 remove both 9s in the nested pass.
	 */
	private void removeViewsWithId(int count, LinearLayout ll, int id) {

		for(int k=0;k<count;k++)
		{
			if(k<ll.getChildCount())
			{
				View vTag = ll.getChildAt(k);
				//Si coincide con el id entonces remover
				if(vTag.getId() == id)
				{
					ll.removeView(vTag);
					//Recorrer de nuevo para eliminar
					removeViewsWithId(ll.getChildCount(), ll, id);
				}
			}
		}
	}

	/**
	 * Continues whatever was waiting for a permission. A blocked permission shows a dialog leading
	 * to the app settings, worded for camera or microphone. A grant resumes the photo, video or
	 * scanner launch according to cameraForPhoto and cameraForVideo. A denial is only logged.
	 */
	@Override
	public void onPermissionResult(boolean showRationale, boolean granted, boolean showBlocked, final String permission) {

		if(showBlocked)
		{
			eventParams = new Bundle();
			eventParams.putString("module_id","blocked_permissions");
			eventParams.putString("view_type","vertical_view_type");
			analyticsLogger.logEvent(getApplicationContext(),"view_screen",eventParams);

			//Create OnClick Listeners
			View.OnClickListener onClickAccept = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					eventParams = new Bundle();
					if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
						eventParams.putString("module_id", "dynamics_forms");
						eventParams.putString("view_type", "vertical_view_type");
						eventParams.putString("permission_id", "microphone");
						analyticsLogger.logEvent(getApplicationContext(),
								"permission_confirmation_accept", eventParams);
					}
					else {
						eventParams.putString("module_id", "dynamics_forms");
						eventParams.putString("view_type", "vertical_view_type");
						eventParams.putString("permission_id", "camera");
						analyticsLogger.logEvent(getApplicationContext(),
								"permission_confirmation_accept", eventParams);
					}

					PermissionManager.getInstance(frmEncuestaVertical.this).openAppSettings();
				}
			};

			View.OnClickListener onClickCancel = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eventParams = new Bundle();
					if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
						eventParams.putString("module_id", "dynamics_forms");
						eventParams.putString("view_type", "vertical_view_type");
						eventParams.putString("permission_id", "microphone");
						analyticsLogger.logEvent(getApplicationContext(),
								"permission_confirmation_cancel", eventParams);
					}
					else {
						eventParams.putString("module_id", "dynamics_forms");
						eventParams.putString("view_type", "vertical_view_type");
						eventParams.putString("permission_id", "camera");
						analyticsLogger.logEvent(getApplicationContext(),
								"permission_confirmation_cancel", eventParams);
					}
				}
			};

			String dl = getString(R.string.Permisos_Camara);
			String mj = getString(R.string.Permiso_Camara_Bloqueado);

			if(permission.equals(Manifest.permission.RECORD_AUDIO))
			{
				dl = getString(R.string.Permisos_Audio);
				mj = getString(R.string.Permiso_Audio_Bloqueado);
			}

			AppComponents.dialogs.showConfirmDialogButtons(dl,
					mj, this,getLayoutInflater(), onClickAccept, onClickCancel, R.string.aceptar_string, R.string.cancelar_string);
		}
		else if(granted)
		{
			if(permission.equals(Manifest.permission.CAMERA)) {
				// The flags are cleared once used, so the next camera grant without a flag opens
				// the bar scanner.
				if(cameraForPhoto) {
					cameraForPhoto = false;
					MscUtils.openCamera(frmEncuestaVertical.this, imagePath, photoFileName, 11, Section.FormulariosDinamicos);
				}
				else if(cameraForVideo){
					// Video needs both permissions. After camera consent the microphone is
					// requested, with cameraForVideo still set, so the grant below opens the
					// recorder.
					if (PermissionManager.getInstance(frmEncuestaVertical.this).isPermissionGranted(Manifest.permission.RECORD_AUDIO) == false) {
						requestMicrophonePermission();
					} else {
						cameraForVideo = false;
						openVideoRecorder();
					}
				}
				else {
					Intent intent = new Intent(frmEncuestaVertical.this,
							BarScannerActivity.class);
					startActivityForResult(intent, 13);
				}
			}
			else if(permission.equals(Manifest.permission.RECORD_AUDIO))
			{
				if(cameraForVideo) {
					cameraForVideo = false;
					openVideoRecorder();
				} else {
					openAudioRecorder();
				}
			}
		}
		else
		{
			eventParams = new Bundle();
			if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
				eventParams.putString("module_id", "dynamics_forms");
				eventParams.putString("view_type", "vertical_view_type");
				eventParams.putString("permission_id", "microphone");
				analyticsLogger.logEvent(getApplicationContext(),
						"permission_confirmation_cancel", eventParams);
			}
			else {
				eventParams.putString("module_id", "dynamics_forms");
				eventParams.putString("view_type", "vertical_view_type");
				eventParams.putString("permission_id", "camera");
				analyticsLogger.logEvent(getApplicationContext(),
						"permission_confirmation_cancel", eventParams);
			}
		}
	}

	/**
	 * Hides the keyboard for v and forgets keyboardView; read-only surveys return first.
	 */
	private void hideKeyboardFor(View v) {

		if(!status.isUnsaved()) {
			return;
		}
		try {

			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			keyboardView = null;
		} catch (NullPointerException exception) {

			Logger.log(exception);
		}
	}

	/**
	 * Central handler for the confirm dialogs and the back key. An empty action opens the exit
	 * dialog; other names chain further dialogs or act: save a draft, finalize through
	 * Accion_Guardar, show the list, exit or send. Most names are matched with contains, so the
	 * order of the checks decides.
	 */
	void handleAction(String action){

		try {
			confirmDialog.dismiss();
		} catch (Exception e) {
			Logger.log(e);
		}

		// Sending does not return here; none of the later checks match these names.
		if( action.equals("Accion_Enviar") || action.equals("Accion_Enviar_Todos") ){
			sendSurvey();
		}

		// This action only closes the screen.
		if(action.equals("Accion_Salir")){
			finish();
			return;
		}

		// On the account or introduction step there is nothing to save, so the exit dialog offers
		// only the list and cancel.
		if(onAccountStep || onIntroStep) {
			if (PollUtils.isBlank(action)) {
				String[] actions = new String[]{"Accion_Listado", "Accion_Cancelar"};
				String[] actionsLabels = new String[]{getString(R.string.dialog_ver_listado), getString(R.string.poll_action_cancel)};
				showConfirmDialog(getString(R.string.poll_module_name), getString(R.string.poll_action_confirm_message), actionsLabels, actions);
				return;
			}
		}

		if(PollUtils.isBlank(action)){
			String[] actions = new String[] {"Accion_Borrador","Accion_Listado","Accion_Cancelar"};
			String[] actionsLabels = new String[] {getString(R.string.dialog_guardar_borrador),getString(R.string.dialog_ver_listado),getString(R.string.poll_action_cancel)};
			showConfirmDialog(getString(R.string.poll_module_name),getString(R.string.poll_action_confirm_message), actionsLabels, actions);
		}

		else if(action.equals("Confirmar")){
			String[] actions = new String[] {"Accion_Finalizar","Accion_Borrador","Accion_Cancelar"};
			String[] actionsLabels = new String[] {getString(R.string.dialog_finalizar),getString(R.string.dialog_guardar_borrador),getString(R.string.poll_action_cancel)};
			showConfirmDialog(getString(R.string.poll_module_name),getString(R.string.poll_action_confirm_message), actionsLabels, actions);
		}
		else if(action.contains("Accion_Finalizar")){

			eventParams = new Bundle();
			eventParams.putString("module_id","dynamics_forms");
			eventParams.putString("view_type","vertical_view_type");
			analyticsLogger.logEvent(getApplicationContext(),"finish_form",eventParams);

			String[] actions = new String[] {"Accion_Guardar","Accion_Cancelar"};
			String[] actionsLabels = new String[] {getString(R.string.dialog_guardar),getString(R.string.poll_action_cancel)};
			showConfirmDialog(getString(R.string.poll_module_name),getString(R.string.poll_completed_confirm_message), actionsLabels, actions);
		}
		else if(action.contains("EncuestasFinalizadas")){

			// For finished surveys the dialog depends on the state: completed ones offer going
			// back, pending ones offer sending.
			if(status.equals(com.quavebex.encuestasV2.SurveyStatus.Completed)){
				String[] actions = new String[] {"Accion_Salir","Accion_Cancelar"};
				String[] actionsLabels = new String[] {getString(R.string.poll_action_back),getString(R.string.poll_action_cancel)};
				showConfirmDialog(getString(R.string.poll_module_name),getString(R.string.poll_action_back_completed_confirm_message), actionsLabels, actions);

			}
			else if(status.equals(com.quavebex.encuestasV2.SurveyStatus.Pending)){
				String[] actions = new String[] {"Accion_Enviar","Accion_Cancelar"};
				String[] actionsLabels = new String[] {getString(R.string.poll_action_send),getString(R.string.poll_action_cancel)};
				showConfirmDialog(getString(R.string.poll_module_name),getString(R.string.poll_action_send_confirm_message), actionsLabels, actions);
			}
		}

		else if(action.contains("Accion_Borrador")){

			eventParams = new Bundle();
			eventParams.putString("module_id","dynamics_forms");
			eventParams.putString("view_type","vertical_view_type");
			analyticsLogger.logEvent(getApplicationContext(),"save_form_draft",eventParams);
			saveData2(true, true);
		}

		else if(action.contains("Accion_Guardar")){

			// Creating the survey may be restricted for this user and account. "Exito" saves at
			// once. Any other result shows a restriction message: with an accept action that still
			// saves, unless the result is ConRestriccion_ConNotificacion, in which case the
			// message has no accept action.
			String restriction = AppComponents.dialogs.validateRestriction((appPedidos) getApplicationContext(),
					userId, String.valueOf(Globals.pendingCount), Section.FormulariosDinamicos, ActivityAction.Crear);

			if(restriction.equals("Exito")){
				saveData2(false, false);
			} else if(!restriction.equals(NotificationRestriction.ConRestriccion_ConNotificacion.name())){

				View.OnClickListener onAccept = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveData2(false, false);
					}
				};

				AppHelper restrictionDialog = AppComponents.dialogs;
				if (etiquetas != null) etiquetas.getLblCuenta();
				restrictionDialog.showRestrictionMessage(this, onAccept, false);
			} else {
				AppHelper restrictionDialog = AppComponents.dialogs;
				if (etiquetas != null) etiquetas.getLblCuenta();
				restrictionDialog.showRestrictionMessage(this, null, true);
			}
		}

		else if(action.contains("Accion_Listado")){

			eventParams = new Bundle();
			eventParams.putString("module_id","dynamics_forms");
			eventParams.putString("view_type","vertical_view_type");
			analyticsLogger.logEvent(getApplicationContext(),"show_form_list",eventParams);
			finish();
		}
		else if(action.contains("Cancelar")){

			eventParams = new Bundle();
			eventParams.putString("module_id","dynamics_forms");
			eventParams.putString("view_type","vertical_view_type");
			analyticsLogger.logEvent(getApplicationContext(),"confirmation_cancel",eventParams);
		}
	}

	/**
	 * Closes any previous dialog, then shows a two- or three-button dialog depending on how many
	 * labels are given. Each button passes its action name, or an empty string for null, back to
	 * handleAction.
	 */
	private void showConfirmDialog(String title, String message, String[] labels, final String[] actions) {
		try {
			confirmDialog.dismiss();
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			confirmDialog = null;
		}

		if (labels.length == 2) {

			AppComponents.dialogs.showConfirmDialogText(title, message, this,
					null, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							eventParams = new Bundle();
							eventParams.putString("module_id", "dynamics_forms");
							eventParams.putString("view_type", "vertical_view_type");
							analyticsLogger.logEvent(getApplicationContext(),
									"confirmation_accept", eventParams);

							String action1 = actions[0] != null ? actions[0] : "";
							handleAction(action1);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							eventParams = new Bundle();
							eventParams.putString("module_id", "dynamics_forms");
							eventParams.putString("view_type", "vertical_view_type");
							analyticsLogger.logEvent(getApplicationContext(),
									"confirmation_cancel", eventParams);

							String action2 = actions[1] != null ? actions[1] : "";
							handleAction(action2);
						}
					}, labels[0], labels[1]);
		} else {

			AppComponents.dialogs.showConfirmDialogWithAction(title, message, this,
					null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							String action1 = actions[0] != null ? actions[0] : "";
							handleAction(action1);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							String action2 = actions[1] != null ? actions[1] : "";
							handleAction(action2);
						}
					}, labels[0], labels[1], labels[2], new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							String action3 = actions[2] != null ? actions[2] : "";
							handleAction(action3);
						}
					});
		}
	}

	/**
	 * Same flow as requestCameraPermission, but for RECORD_AUDIO.
	 */
	public void requestMicrophonePermission(){

		try{
			View.OnClickListener onClickAccept = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					eventParams = new Bundle();
					eventParams.putString("module_id","dynamics_forms");
					eventParams.putString("view_type","vertical_view_type");
					eventParams.putString("permission_id","microphone");
					analyticsLogger.logEvent(getApplicationContext(),"permission_confirmation_accept",eventParams);

					PermissionManager.getInstance(context).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},false, frmEncuestaVertical.this);
				}
			};

			View.OnClickListener onClickCancel = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					eventParams = new Bundle();
					eventParams.putString("module_id","dynamics_forms");
					eventParams.putString("view_type","vertical_view_type");
					eventParams.putString("permission_id","microphone");
					analyticsLogger.logEvent(getApplicationContext(),"permission_confirmation_cancel",eventParams);
				}
			};

			AppComponents.dialogs.showConfirmDialogButtons(getString(R.string.Permisos_Audio),
					getString(R.string.Permiso_Audio_Solicitud), this,getLayoutInflater(), onClickAccept, onClickCancel, R.string.aceptar_string, R.string.cancelar_string);
		}
		catch(Exception ex)
		{
			Logger.log(ex);
		}
	}

	/**
	 * Starts the SendEncuesta sync service off the main thread behind a progress dialog, then
	 * closes the screen. doInBackground always returns 1, so onPostExecute always finishes the
	 * activity through the success branch.
	 */
	private class SendSurveyTask extends AsyncTask<Void, Void, Integer> {

		public SendSurveyTask(boolean showProgress) {}

		@Override
		protected Integer doInBackground(Void... params) {
			appPedidos.currentMethod = classTag + "Envia.doInBackground()";
			AppComponents.dialogs.startServiceSync(context, SyncType.SendEncuesta, null);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			appPedidos.currentMethod = classTag + "Envia.onPostExecute()";
			try {
				sendProgressDialog.dismiss();
			} catch (Exception e) {
				Logger.log(e);
			}
			if (result.intValue() == 1) {
				finish();
			} else {
				PollUtils.showToast(getApplicationContext(), "Ocurrió un error al enviar la encuesta", Toast.LENGTH_LONG);
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				sendProgressDialog = ProgressDialog.show(frmEncuestaVertical.this, "",
						getResources().getString(R.string.cargando), true, false);
			} catch (Exception e) {
				Logger.log(e);
			}
		}
	}

	/**
	 * Loads the root questions off the main thread, then renders them into answersLayout on the
	 * main thread with saving suppressed.
	 */
	class LoadSurveyTask extends AsyncTask<String, Void, String> {

		private AlertDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			// Questions are fetched only once per activity instance.
			if (questions.isEmpty()) {
				questions = surveyDao.loadRootQuestions(surveyId);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			suppressSave = true;
			renderAnswers(questions, answersLayout, false, 0, 0);
			// Read-only surveys show the list icon and keep saving suppressed; editable ones show
			// the save icon and re-enable saving.
			if (!status.isUnsaved()) {
				nextIcon.setImageResource(R.drawable.list_menu_128);
			} else {
				nextIcon.setImageResource(R.drawable.guardarico);
				suppressSave = false;
			}
			// Marks that the form is in place.
			surveyLoaded = true;
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Logger.log(e);
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog.show(frmEncuestaVertical.this, "",
						getResources().getString(R.string.cargando), true, false);
			} catch (Exception e) {
				Logger.log(e);
			}
		}
	}
}
