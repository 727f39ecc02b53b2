package com.quavebex.encuestasV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itServInfoSincroniza;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.barscanner.BarScannerActivity;
import com.quavebex.util.camera.CameraActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import corp.msc.pro.R;

import app.db.SurveyDao;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/**
 * Dynamic forms (J15) and the scanner (J16) against the stand-in: after the forms sync, the list's
 * "+" starts the seed's form for an account; it is filled in one question a page or in one
 * scrolling page (media through their screens, the devices handing their results), saved, listed
 * unsent, sent by the service the form starts, listed as sent, and summed up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class frmEncuestaTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Cuentas, Section.FormulariosDinamicos);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // the phone's storage: mounted, 195 MB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 50_000, 50_000);
        StandInSession.offMain(() -> { SyncRunner s = new SyncRunner(app); s.syncAccountRecords(0); s.syncForms(); return null; });
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps what shows this text on the screen or on the dialog over it, as a finger would. */
    static void tap(Activity a, String text) throws InterruptedException {
        View v = withText(a.getWindow().getDecorView(), text);
        for (int i = ShadowDialog.getShownDialogs().size() - 1; v == null && i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing()) v = withText(d.getWindow().getDecorView(), text);
        }
        assertNotNull(text, v);
        for (View t = v; ; t = (View) t.getParent()) {
            if (t.hasOnClickListeners()) { t.performClick(); break; }
            if (t.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) t.getParent();
                list.performItemClick(t, list.getPositionForView(t), 0);
                break;
            }
            if (!(t.getParent() instanceof View)) { v.performClick(); break; }
        }
        StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
    }

    static void tap(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
    }

    static String shown(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /** The answer views of the page: ViewGroup llRespuestas' i-th child. */
    static View answer(Activity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.llRespuestas)).getChildAt(i);
    }

    /** The forms list, as the home menu opens it. */
    Activity openList() throws InterruptedException {
        Intent intent = new Intent(app, frmEncuestasActivity.class).putExtra("idu", 1).putExtra("idp", 1).putExtra("ide", 1);
        Activity list = Robolectric.buildActivity(frmEncuestasActivity.class, intent).setup().get();
        StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
        return list;
    }

    /** "+", the seed's active form, and an account for it: the form's first page. */
    <T extends Activity> T startForm(Class<T> form, String account) throws InterruptedException {
        Activity list = openList();
        tap(list, R.id.llAgregar);
        tap(list, "Satisfacción del cliente");
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(form.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(form, next).setup().get();
        tap(activity, account);
        tap(activity, R.id.next);
        assertEquals("Encuesta breve al encargado de compras.", shown(activity, R.id.tvPreguntaPadre));
        tap(activity, R.id.next);
        return activity;
    }

    /** The camera app takes the photo CameraActivity asks for; the form gets CameraActivity's result. */
    void takePhoto(Activity form) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent open = shadowOf(form).getNextStartedActivityForResult().intent;
        CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        Intent capture = shadowOf(cameraActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File shot = new File(app.getCacheDir(), "camera_" + open.getStringExtra("mscPollMultimediaFilename"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(cameraActivity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(cameraActivity).getResultCode());
        shadowOf(form).receiveResult(open, Activity.RESULT_OK, null);
    }

    /** The service the saved form started sends it (SyncType.SendEncuesta); the files the stand-in holds. */
    List<String> sendAsTheFormAsked() throws Exception {
        Intent send = shadowOf(app).getNextStartedService();
        itServInfoSincroniza service = Robolectric.buildIntentService(itServInfoSincroniza.class, send).create().get();
        Method handle = itServInfoSincroniza.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        StandInSession.offMain(() -> handle.invoke(service, send));
        List<String> files = new ArrayList<>();
        for (JsonObject f : server.table("ARCHIVOS")) files.add(f.get("Nombre").getAsString());
        return files;
    }

    /** The forms the list shows: state and account. */
    static List<String> listed(Activity list) {
        List<String> rows = new ArrayList<>();
        ViewGroup shown = list.findViewById(R.id.lista_expandible);
        for (int i = 0; i < shown.getChildCount(); i++) {
            TextView state = shown.getChildAt(i).findViewById(R.id.tvEstado);
            if (state != null) rows.add(state.getText() + " " + ((TextView) shown.getChildAt(i).findViewById(R.id.tvContactoEncuestado)).getText());
        }
        return rows;
    }

    @Test
    public void fillAFormPageByPageSaveItAndSendIt() throws Exception {
        frmEncuesta form = startForm(frmEncuesta.class, "Farmacia San Rafael");
        assertEquals("¿Cómo califica el servicio de entrega?", shown(form, R.id.tvPreguntaPadre));
        tap(form, "Regular");
        tap(form, R.id.next);
        assertEquals("¿Qué debemos mejorar?", shown(form, R.id.tvPreguntaPadre)); // asked for "Regular" only
        ((EditText) answer(form, 0)).setText("Entregas puntuales");
        tap(form, R.id.next);
        ((EditText) answer(form, 0)).setText("Cliente satisfecho");
        tap(form, R.id.next);
        tap(form, "Refrescos");
        tap(form, "Lácteos");
        tap(form, R.id.next);
        ((android.widget.DatePicker) answer(form, 0)).updateDate(2024, 1, 20);
        tap(form, R.id.next);
        assertEquals("Fotografía del exhibidor", shown(form, R.id.tvPreguntaPadre));
        answer(form, 1).performClick(); // below the question's attached guide
        takePhoto(form);
        for (int i = 0; i < 5; i++) tap(form, R.id.next);
        tap(form, "Finalizar");
        tap(form, "Guardar");
        assertTrue(form.isFinishing());

        Activity list = openList();
        assertEquals(List.of("No enviada Farmacia San Rafael"), listed(list));

        List<String> files = sendAsTheFormAsked();

        JsonObject sent = server.table("ENCUESTAS_RESUELTAS").get(0);
        assertEquals("1 102", sent.get("Id").getAsString() + " " + sent.get("Cl").getAsString());
        List<String> answers = new ArrayList<>();
        for (JsonObject a : server.table("RESPUESTAS_ENCUESTA"))
            answers.add(a.get("IdPregunta").getAsString() + ":" + a.get("IdRespuesta").getAsString() + ":" + a.get("Valor").getAsString());
        String photo = answers.get(6).substring(4);
        assertEquals(List.of("1:3:", "6:0:Entregas puntuales", "2:0:Cliente satisfecho", "4:4:", "4:6:", "5:0:20-02-2024", "3:0:" + photo), answers);
        assertTrue(photo.endsWith(".jpg") && files.contains(photo));

        list = openList();
        assertEquals(List.of("Enviada Farmacia San Rafael"), listed(list));
        // its summary, from the sent form's icon, shows the answers and shares them as a PDF
        ((ViewGroup) list.findViewById(R.id.lista_expandible)).getChildAt(1).findViewById(R.id.container_icon).performClick();
        Activity summary = Robolectric.buildActivity(formularioResumenActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        for (String text : List.of("Farmacia San Rafael", "Regular", "Entregas puntuales", "Cliente satisfecho", "Refrescos, Lácteos", "20-02-2024"))
            assertNotNull(text, withText(summary.findViewById(R.id.scContent), text));
        summary.findViewById(R.id.fbShareInformation).performClick();
        tap(summary, "PDF");
        Intent share = shadowOf(summary).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
    }

    /** The text of the app's own toast (layout ctoast). */
    static String toast() {
        return String.valueOf(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvTitulo)).getText());
    }

    /** The text field that follows the question shown with this label. */
    static EditText fieldOf(Activity a, String label) {
        ViewGroup block = (ViewGroup) withText(a.findViewById(R.id.llRespuestas), label).getParent();
        for (int i = 0; ; i++) if (block.getChildAt(i) instanceof EditText) return (EditText) block.getChildAt(i);
    }

    static View ofClass(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = ofClass(((ViewGroup) v).getChildAt(i), c);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void fillAFormInOneScrollingPageWithItsDependentQuestionAndMedia() throws Exception {
        PollUtils.saveFormat(app, "mscPollConfigVertical");
        frmEncuestaVertical form = startForm(frmEncuestaVertical.class, "Supermercado El Trébol");
        View answers = form.findViewById(R.id.llRespuestas);
        tap(form, "Regular");
        assertNotNull(withText(answers, "¿Qué debemos mejorar?*"));
        tap(form, "Buena");
        assertEquals(null, withText(answers, "¿Qué debemos mejorar?*"));
        tap(form, "Regular");

        ViewGroup block = (ViewGroup) withText(answers, "Firma del encargado").getParent();
        block.getChildAt(1).performClick();
        Firma firma = Robolectric.buildActivity(Firma.class, shadowOf(form).getNextStartedActivity()).setup().get();
        View pad = ((ViewGroup) ((ViewGroup) firma.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 80, 0));
        tap(firma, "Guardar");
        assertTrue(firma.isFinishing());

        // a voice message: the microphone records into the file the recorder was given
        block = (ViewGroup) withText(answers, "Mensaje de voz").getParent();
        block.getChildAt(1).performClick();
        Intent open = shadowOf(form).getNextStartedActivityForResult().intent;
        Audio audio = Robolectric.buildActivity(Audio.class, open).setup().get();
        View root = audio.getWindow().getDecorView();
        ofClass(root, Audio.RecordButton.class).performClick();
        File take = new File(MediaType.Audio.getValue() + open.getStringExtra("mscPollAudioFilename"));
        new FileOutputStream(take).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getPath()), new ShadowMediaPlayer.MediaInfo(4500, 0));
        StandInSession.idleUntil(() -> ofClass(root, Audio.OkButton.class).isEnabled(), 3_000);
        ofClass(root, Audio.OkButton.class).performClick();
        ofClass(root, Audio.ReturnButton.class).performClick();
        shadowOf(form).receiveResult(open, shadowOf(audio).getResultCode(), null);
        assertEquals(app.getString(R.string.poll_media_file_duration, "00:05"), ((TextView) ((ViewGroup) block.getChildAt(2)).getChildAt(0)).getText());

        // a video: the device's back camera and its preview surface, then two taps on record
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ((ViewGroup) withText(answers, "Video del punto de venta").getParent()).getChildAt(1).performClick();
        open = shadowOf(form).getNextStartedActivityForResult().intent;
        Video video = Robolectric.buildActivity(Video.class, open).setup().get();
        View screen = video.getWindow().getDecorView();
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) ofClass(screen, SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) callback.surfaceChanged(surface, 0, 640, 480);
        ofClass(screen, Video.RecordButton.class).performClick();
        StandInSession.idleUntil(() -> ofClass(screen, Video.RecordButton.class).isEnabled(), 3_000);
        File clip = new File(MediaType.Video.getValue() + open.getStringExtra("mscPollVideoFilename"));
        new FileOutputStream(clip).close();
        ofClass(screen, Video.RecordButton.class).performClick();
        ofClass(screen, Video.ReturnButton.class).performClick();
        shadowOf(form).receiveResult(open, shadowOf(video).getResultCode(), null);

        tap(form, R.id.next);
        tap(form, "Finalizar");
        tap(form, "Guardar");
        assertEquals("Responda las preguntas requeridas", toast());
        assertFalse(form.isFinishing());

        fieldOf(form, "¿Qué debemos mejorar?*").setText("Más variedad");
        fieldOf(form, "Comentarios adicionales*").setText("Buen trato");
        tap(form, R.id.next);
        tap(form, "Finalizar");
        tap(form, "Guardar");
        StandInSession.idleUntil(form::isFinishing, 10_000);
        assertTrue(form.isFinishing());
        Cursor c = new SurveyDao(app).runQuery("SELECT d.IdPregunta, d.IdRespuesta, d.Valor || IFNULL(' ' || d.Duracion, ''), m.Enviado FROM DETENCUESTARESUELTA d"
                + " JOIN MSTENCUESTARESUELTA m ON m.IdEncuestaResuelta = d.IdEncuestaResuelta ORDER BY d.IdPregunta");
        List<String> saved = new ArrayList<>();
        while (c.moveToNext()) saved.add(c.getString(0) + ":" + c.getString(1) + ":" + c.getString(2) + ":" + c.getString(3));
        c.close();
        String signature = saved.get(4).substring(4, saved.get(4).length() - 4);
        assertEquals(List.of("1:3::0", "2:0:Buen trato:0", "5:0:01-01-1970:0", "6:0:Más variedad:0", "7:0:" + signature + " 0:0",
                "8:0:" + take.getName() + " 00:05:0", "9:0:" + clip.getName() + " 0:0"), saved);
        assertTrue(sendAsTheFormAsked().containsAll(List.of(signature, take.getName(), clip.getName())));
    }

    @Test
    public void pagesHoldBackAnUnansweredRequiredQuestionAndSkipADependentOneNotCalledFor() throws Exception {
        frmEncuesta form = startForm(frmEncuesta.class, "Abarrotería La Esperanza");
        tap(form, R.id.next);
        assertEquals("La pregunta es requerida, debe contestar la pregunta antes de avanzar", toast());
        assertEquals("¿Cómo califica el servicio de entrega?", shown(form, R.id.tvPreguntaPadre));
        tap(form, "Buena");
        tap(form, R.id.next);
        assertEquals("Comentarios adicionales", shown(form, R.id.tvPreguntaPadre));
        tap(form, R.id.previous);
        assertEquals("¿Cómo califica el servicio de entrega?", shown(form, R.id.tvPreguntaPadre));
        assertTrue(((android.widget.RadioButton) withText(answer(form, 0), "Buena")).isChecked());
        tap(form, R.id.previous);
        assertEquals("Encuesta breve al encargado de compras.", shown(form, R.id.tvPreguntaPadre));
    }

    /** J16: the camera's scan goes to the scanner's handler; the sheet shows it; accepting hands it to the form's question. */
    @Test
    public void aScannedCodeReachesTheSheetAndComesBackToTheForm() throws Exception {
        PollUtils.saveFormat(app, "mscPollConfigVertical");
        frmEncuestaVertical form = startForm(frmEncuestaVertical.class, "Supermercado El Trébol");
        ViewGroup block = (ViewGroup) withText(form.findViewById(R.id.llRespuestas), "Código del exhibidor").getParent();
        block.getChildAt(1).performClick();
        Intent open = shadowOf(form).getNextStartedActivityForResult().intent;
        for (String code : new String[]{"7501031311308", "7501031311309"}) { // a misread check digit, then the code
            BarScannerActivity scanner = Robolectric.buildActivity(BarScannerActivity.class, open).setup().get();
            tap(scanner, "Barras");
            scanner.handleResult(new Result(code, null, null, BarcodeFormat.EAN_13));
            StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertEquals(code, String.valueOf(((TextView) sheet.findViewById(R.id.tvCodeScanned)).getText()));
            sheet.findViewById(R.id.btnAccept).performClick();
            assertTrue(scanner.isFinishing());
            shadowOf(form).receiveResult(open, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
        }
        assertEquals(app.getString(R.string.poll_code_scan_invalid_message), toast());
        assertEquals("7501031311309", String.valueOf(((TextView) block.getChildAt(2)).getText()));
        Cursor c = new SurveyDao(app).runQuery("SELECT Valor FROM DETENCUESTARESUELTA WHERE IdPregunta = 10");
        assertTrue(c.moveToFirst());
        assertEquals("7501031311309", c.getString(0));
        c.close();
    }
}
