/*
 * Lets the user take a geolocated photo with an observation and submit it as an event.
 * onCreateView shows a downsampled placeholder image over a blurred copy and checks storage. The
 * photo button checks camera permission, asking first when needed, then launches the camera with a
 * new file name and request code 1500. onActivityResult decodes that file, shows it and sets
 * photoTaken, or restores the last good file name when the capture fails. The upload menu item
 * needs a photo and a non-blank observation, stores the event with the current location, then
 * uploads it when online or leaves the screen with a deferred-send message.
 */
package com.quavebex.corp.msc15.geofoto.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.records.LocationSnapshot;
import app.records.SyncRecord;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.permission.PermissionManager;
import com.quavebex.permission.PermissionResultListener;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

import java.util.Date;

import logging.core.Logger;

public class GeoFotoCameraFragment extends Fragment
        implements View.OnClickListener, PermissionResultListener {

    /**
     * Static and set in onCreateView, so the currentMethod strings built in later callbacks depend
     * on onCreateView having run.
     */
    public static String className;
    private Context context;
    private int userId;
    private EditText observacionInput;
    TextView observacionLabel;
    private ImageView blurImage;
    private ImageView photoImage;
    /**
     * Name of the file the camera was last asked to write; reverted to lastFileName when a capture
     * does not succeed.
     */
    private String currentFileName;
    private View rootView;
    appPedidos app;
    /**
     * Set only once a captured file decodes; until then the upload action refuses to submit.
     */
    private boolean photoTaken = false;
    /**
     * Decided in onCreateView from SD card presence and checked before each camera launch.
     */
    private boolean externalStorageAvailable = true;
    private String storageFolder = "/QuaveBex/Pictures/Geofotos/";
    /**
     * Name of the last file that decoded and was shown; null before the first successful photo.
     */
    private String lastFileName;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This only asks the VM to collect garbage; the runtime may ignore the request.
        Runtime.getRuntime().gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        className = GeoFotoCameraFragment.class.getSimpleName();
        appPedidos.currentMethod = className + ".onCreateView";

        rootView = inflater.inflate(R.layout.fragment_geo_fotos, container, false);

        setHasOptionsMenu(true);

        Bundle extras = getArguments();
        if (extras != null) {
            // Without arguments userId stays 0, and that value then goes into file names and
            // stored events.
            userId = extras.getInt("idu");
        }

        // The context is taken from the container, so the fragment must be added with a parent
        // view; a null container throws here.
        context = container.getContext();
        app = (appPedidos) context.getApplicationContext();


        blurImage = (ImageView) rootView.findViewById(R.id.blurImage);
        photoImage = (ImageView) rootView.findViewById(R.id.imagenNormal);
        observacionInput = (EditText) rootView.findViewById(R.id.txtObservacion);
        TextInputLayout impL = (TextInputLayout) rootView.findViewById(R.id.txtImpL);
        observacionLabel = (TextView)rootView.findViewById(R.id.tvObservacion);

        // Hides a card that lives in the host activity's layout, so the host must contain
        // R.id.nombreActividad.
        CardView neg_box = getActivity().findViewById(R.id.nombreActividad);
        neg_box.setVisibility(View.GONE);

        RelativeLayout contImagen = (RelativeLayout) rootView.findViewById(R.id.contImagen);

        FloatingActionButton btnFoto = (FloatingActionButton) rootView.findViewById(R.id.btnTomarFoto);

        btnFoto.setBackgroundTintList(ColorStateList.valueOf(AppComponents.dialogs.getAppColor(getContext())));

        impL.getEditText().setHintTextColor(ColorStateList.valueOf(AppComponents.dialogs.getAppColor(getContext())));

        observacionLabel.setTextColor(ColorStateList.valueOf(AppComponents.dialogs.getAppColor(getContext())));
        if (Build.VERSION.SDK_INT >= 21) {
            observacionInput.setBackgroundTintList(ColorStateList.valueOf(AppComponents.dialogs.getAppColor(getContext())));
        }
        // An inSampleSize of 4 decodes the placeholder at a quarter of each dimension, e.g.
        // 1600x1200 becomes 400x300 (one sixteenth of the pixels), before it is blurred and shown.
        int x = 4;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = x;

        Bitmap photoIntended = BitmapFactory.decodeResource(getResources(), R.drawable.foto, options);
        // Blurred copy shown as background behind the photo
        Bitmap photoBlur = AppComponents.theme.blurBitmap(context, photoIntended, 25);

        blurImage.setImageBitmap(photoBlur);
        photoImage.setImageBitmap(photoIntended);

        btnFoto.setOnClickListener(this);
        contImagen.setOnClickListener(this);

        AppComponents.dialogs.setInputLength("", observacionInput, 1000);

        // Storage is checked once here; launchCamera reads the flag instead of checking again.
        if (AppComponents.device.isSdCardPresent()) {
            externalStorageAvailable = true;
            MscUtils.createFolder(storageFolder);
        } else {
            externalStorageAvailable = false;
            AppComponents.dialogs.showMsgboxInflater("Se necesita Memoria Externa", context, getActivity().getLayoutInflater());
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the image opens whatever drawable is shown, placeholder or photo, in a
            // dialog.
            case R.id.contImagen:
                AppComponents.dialogs.showDrawableDialog(photoImage.getDrawable(), getActivity(), (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                break;
            case R.id.btnTomarFoto:
                appPedidos.currentMethod = className + ".onClick";
                PermissionManager permissionManager = PermissionManager.getInstance(context);
                // With permission already granted the camera opens at once. Otherwise an
                // explanation dialog comes first, and its OK button requests the permission with
                // this fragment as listener, so onPermissionResult continues the flow.
                if (permissionManager.isPermissionGranted(Manifest.permission.CAMERA)) {
                    launchCamera();
                } else {
                    View.OnClickListener okClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PermissionManager permissionManager = PermissionManager.getInstance(context);
                            permissionManager.requestPermissions(new String[]{Manifest.permission.CAMERA}, false, GeoFotoCameraFragment.this);
                        }
                    };


                    AppComponents.dialogs.showConfirmDialog(getString(R.string.Permisos_Camara),
                            getString(R.string.Permiso_Camara_Solicitud),
                            context, getLayoutInflater(), okClick);
                }
                break;
        }
    }

    private void launchCamera() {
        if (externalStorageAvailable) {
            // A fresh name is built from userId on each launch; the 1500 passed here is the
            // request code that onActivityResult checks.
            currentFileName = AppComponents.dialogs.buildBackupName(userId, ".jpg");
            MscUtils.openCamera(getActivity(), getStoragePath(), currentFileName, 1500, Section.Geofotos);
        } else {
            AppComponents.dialogs.showMsgboxInflater("Se necesita Memoria Externa", context, getActivity().getLayoutInflater());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        appPedidos.currentMethod = className + ".onActivityResult";
        // Any other outcome, such as a cancelled capture, puts back the name of the photo last
        // shown, so a later upload sends the image on screen. Before any photo this name is null,
        // but photoTaken still blocks the upload.
        if (requestCode == 1500 && resultCode == Activity.RESULT_OK) {
            onPhotoTaken();
        } else {
            currentFileName = lastFileName;
        }

    }

    private void onPhotoTaken() {
        appPedidos.currentMethod = className + ".onPhotoTaken";

        try {
            // Decodes the full-size file from the same path the camera was given; a null result,
            // such as from a missing file, changes nothing and leaves photoTaken as it was.
            Bitmap myBitmap = BitmapFactory.decodeFile(getStoragePath() + currentFileName);
            if (myBitmap != null) {
                Bitmap photoBlur = AppComponents.theme.blurBitmap(context, myBitmap, 25);

                photoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                photoImage.setImageBitmap(myBitmap);
                blurImage.setImageBitmap(photoBlur);

                // Both fields change together and only after a successful decode, which keeps
                // lastFileName in step with what is shown.
                photoTaken = true;
                lastFileName = currentFileName;
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public String getStoragePath() {
        String r;
        // Android Q (API 29) and later use the app's internal files directory, and older versions
        // the external storage root. Both paths end with the same subfolder and a slash, so
        // appending the file name gives a full path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            r = appPedidos.instance.getFilesDir().getAbsolutePath() + "/QuaveBex/Pictures/Geofotos/";
        } else {
            r = Environment.getExternalStorageDirectory() + "/QuaveBex/Pictures/Geofotos/";
        }
        return r;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_geo_foto, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mSubirGeoFoto) {
            appPedidos.currentMethod = className + ".EnviarDatosServer";

            if (!photoTaken) {
                AppComponents.dialogs.showMsgboxInflater("Tome la Foto", context, getActivity().getLayoutInflater());
            } else {
                // An observation of only spaces counts as empty because the text is trimmed first.
                if (observacionInput.getText().toString().trim().equals(""))
                    AppComponents.dialogs.showMsgboxInflater("Ingrese la Observación del Evento", context, getActivity().getLayoutInflater());

                else {
                    // The event is stored locally and gets its id before any upload, so it stays
                    // saved whether the upload runs, fails or is skipped offline.
                    LocationSnapshot loc = AppComponents.location.getLocationInfo(context);
                    int id = app.getEventStore().insertEvent(currentFileName, getStoragePath() + currentFileName, loc.getLatitude(), loc.getLongitude(), observacionInput.getText().toString(), userId);
                    String section = AppComponents.dialogs.getModuleName(context, Section.Geofotos);
                    if (AppComponents.dialogs.isOnline(context)) {
                        try {
                            // The record reuses the stored event's id and stamps the current time.
                            // On success this method stays on the screen, while a thrown exception
                            // falls back to the same deferred-send message and exit as the offline
                            // branch.
                            SyncRecord r = new SyncRecord(id, observacionInput.getText().toString(), loc.getLatitude(), loc.getLongitude(), userId, AppComponents.dialogs.formatDateTime(new Date()));
                            AppComponents.dialogs.uploadFileAsync(currentFileName, getStoragePath() + currentFileName, r, getActivity());
                        } catch (Exception ex) {
                            Logger.logException(ex);
                            String msg = "Se enviarán " + section + " al tener conexión a Internet";
                            AppComponents.dialogs.showMsgboxInflater(msg, context, getActivity().getLayoutInflater());
                            getActivity().onBackPressed();
                        }
                    } else {
                        String msg = "Se enviarán " + section + " al tener conexión a Internet";
                        AppComponents.dialogs.showMsgboxInflater(msg, context, getActivity().getLayoutInflater());
                        getActivity().onBackPressed();
                    }
                }
            }

        }
        // Returns false for every item, including the handled upload action.
        return false;
    }

    @Override
    public void onPermissionResult(boolean userWarned, boolean allAccepted, boolean permanentlyDeclined, String permissionName) {
        // A permanent refusal can only be undone in the system settings, so the dialog's OK button
        // opens them. A plain refusal does nothing, and acceptance launches the camera.
        if (permanentlyDeclined) {
            View.OnClickListener okClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Abrir preferencias de la app
                    PermissionManager permissionManager = PermissionManager.getInstance(context);
                    permissionManager.openAppSettings();
                }
            };
            AppComponents.dialogs.showConfirmDialog(getString(R.string.Permisos_Camara), getString(R.string.Permiso_Camara_Bloqueado), context, getLayoutInflater(), okClick);
        } else if (allAccepted) {
            launchCamera();
        }
    }
}
