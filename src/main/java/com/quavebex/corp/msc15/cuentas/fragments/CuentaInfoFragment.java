/*
 * Shows and edits one account's details in a form whose every change is written straight into the
 * app's temporary account record through the data DAO. onCreateView reads the ids from the
 * arguments and opens the account-type and sector cursors that feed the two spinners. It also
 * limits and watches each input and relabels fields from the stored Etiquetas. onResume then
 * refills the form from the first TMPCNTAS row, and onDestroyView closes the spinner cursors. The
 * photo button checks the camera permission, asks for it through PermissionManager when missing,
 * and takes a photo whose file path is stored once the camera returns with request code 1500.
 */
package com.quavebex.corp.msc15.cuentas.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.permission.PermissionManager;
import com.quavebex.permission.PermissionResultListener;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

import logging.core.Logger;

public class CuentaInfoFragment extends Fragment implements PermissionResultListener
{
    /**
     * This is set on each onCreateView and used as the prefix of currentMethod in onResume; it is
     * static, so it is shared by every instance.
     */
    public static String TAG;
    private View rootView;
    private Context context;
    appPedidos app;
    /**
     * This relative folder is used both to build picturesDir and by MscUtils.createFolder in
     * onCreateView.
     */
    private String picturesPath = "/ExampleApp/Pictures/Cuentas/";
    /**
     * Evaluated when the fragment instance is created, so appPedidos.instance must already be
     * set. From Android Q on, the app's private files dir is used; below Q, the external storage
     * root. picturesPath begins and ends with a slash, so a file name can be appended directly.
     */
    String picturesDir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? appPedidos.instance.getFilesDir().getAbsolutePath() : Environment.getExternalStorageDirectory().getAbsolutePath())+ picturesPath;
    /**
     * This is cleared after a photo is taken, so that onResume keeps the new bitmap instead of
     * loading the image path read from the temporary record.
     */
    boolean reloadPhoto = true;
    /**
     * This is read from argument "idu" and passed to buildBackupName when naming a photo.
     */
    int userId;
    /**
     * This is read from argument "ide" and passed to both cursor queries that fill the spinners.
     */
    int accountId;

    EditText nameInput;             // 000
    EditText rucInput;              // 001
    EditText phoneInput;            // 002
    EditText cellInput;             // 003
    EditText pbxInput;              // 004
    EditText faxInput;              // 005
    EditText codeInput;             // 006
    TextInputLayout nameLayout;
    TextInputLayout nitLayout;
    TextInputLayout phoneLayout;
    TextInputLayout cellLayout;
    TextInputLayout pbxLayout;
    TextInputLayout contactLayout;
    TextInputLayout codeLayout;
    ImageButton photoButton;
    /**
     * This stays open from onCreateView until onDestroyView. The type spinner's adapter reads its
     * rows, and the selection listener reads column 0 as the type id.
     */
    Cursor typeCursor;
    /**
     * This has the same lifetime as typeCursor; its listener reads column 0 as the sector id and
     * column 1 as its text.
     */
    Cursor sectorCursor;
    AppCompatSpinner typeSpinner;
    AppCompatSpinner sectorSpinner;
    /**
     * takePhoto sets this and onActivityResult reads it, so the decoded file and the stored path
     * name the same file the camera was given.
     */
    private String photoFileName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TAG = CuentaInfoFragment.class.getSimpleName();
        appPedidos.currentMethod = TAG + ".onCreateView";
        rootView = inflater.inflate(R.layout.frm_fragment_cuentasinfo, container, false);
        // The container must be non-null here, since the context is taken from it.
        context = container.getContext();
        app = (appPedidos) context.getApplicationContext();
        // The fragment must be created with arguments; Bundle.getInt yields 0 for a missing key.
        Bundle b = getArguments();
        userId = b.getInt("idu");
        accountId = b.getInt("ide");
        // Both cursors are filtered by accountId, and they stay open because the spinner adapters
        // read from them.
        typeCursor = app.getDataDao().listCuenta(accountId);
        sectorCursor = app.getDataDao().listSececo(accountId);
        typeSpinner = rootView.findViewById(R.id.spnTipo);
        sectorSpinner = rootView.findViewById(R.id.spnSector);
        nameInput = rootView.findViewById(R.id.txtNombre);
        rucInput = rootView.findViewById(R.id.txtRuc);
        phoneInput = rootView.findViewById(R.id.txtTelefono);
        cellInput = rootView.findViewById(R.id.txtCelular);
        pbxInput = rootView.findViewById(R.id.txtPbx);
        faxInput = rootView.findViewById(R.id.txtFax);
        codeInput = rootView.findViewById(R.id.txtCodigo);
        photoButton = rootView.findViewById(R.id.imageButton1);
        nameLayout = rootView.findViewById(R.id.tvTexto_000);
        nitLayout = rootView.findViewById(R.id.tvTexto_001);
        phoneLayout = rootView.findViewById(R.id.tvTexto_002);
        cellLayout = rootView.findViewById(R.id.tvTexto_003);
        pbxLayout = rootView.findViewById(R.id.tvTexto_004);
        contactLayout = rootView.findViewById(R.id.tvTexto_005);
        codeLayout = rootView.findViewById(R.id.tvTexto_006);
        AppComponents.dialogs.tintTextInputLayout(context, nameLayout);
        AppComponents.dialogs.tintTextInputLayout(context, nitLayout);
        AppComponents.dialogs.tintTextInputLayout(context, phoneLayout);
        AppComponents.dialogs.tintTextInputLayout(context, cellLayout);
        AppComponents.dialogs.tintTextInputLayout(context, pbxLayout);
        AppComponents.dialogs.tintTextInputLayout(context, contactLayout);
        AppComponents.dialogs.tintTextInputLayout(context, codeLayout);
        // Length caps per field are: name 256, RUC 50, fax 256, code 150. The three phone fields
        // accept only digits, spaces and + ( ) - with at most 30 characters.
        AppComponents.dialogs.setInputLength("", nameInput, 256);
        AppComponents.dialogs.setInputLength("", rucInput, 50);
        AppComponents.dialogs.setCharsFilter("+()- 0123456789", phoneInput, 30);
        AppComponents.dialogs.setCharsFilter("+()- 0123456789", cellInput, 30);
        AppComponents.dialogs.setCharsFilter("+()- 0123456789", pbxInput, 30);
        AppComponents.dialogs.setInputLength("", faxInput, 256);
        AppComponents.dialogs.setInputLength("", codeInput, 150);
        // Both spinners show their cursor's _desc column in the text1 view of spinerlayout.
        // SimpleCursorAdapter also requires each cursor to carry an _id column.
        String[] from = {"_desc"};
        int[] to = {R.id.text1};
        ResourceCursorAdapter typeAdapter = new SimpleCursorAdapter(context, R.layout.spinerlayout, typeCursor, from, to);
        typeAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
        typeSpinner.setAdapter(typeAdapter);
        ResourceCursorAdapter sectorAdapter = new SimpleCursorAdapter(context, R.layout.spinerlayout, sectorCursor, from, to);
        sectorAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
        sectorSpinner.setAdapter(sectorAdapter);
        // A photo is taken at once if the camera permission is held. Otherwise a confirm dialog
        // appears, and its OK requests the permission, with this fragment getting the outcome in
        // onPermissionResult.
        photoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                appPedidos.currentMethod = "frmCuentaInfo.ibFoto.setOnClickListener.onClick(View v)";
                PermissionManager permissionManager = PermissionManager.getInstance(context);
                if (permissionManager.isPermissionGranted(android.Manifest.permission.CAMERA))
                {
                    takePhoto();
                }
                else
                {
                    View.OnClickListener onOkClicked = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            PermissionManager permissionManager = PermissionManager.getInstance(context);
                            permissionManager.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, false, CuentaInfoFragment.this);
                        }
                    };
                    String title = getString(R.string.Permisos_Camara);
                    String message = getString(R.string.Permiso_Camara_Solicitud);
                    // The dialog's OK only requests the permission; if it is granted,
                    // onPermissionResult takes the photo.
                    AppComponents.dialogs.showConfirmDialog(title, message, context, getLayoutInflater(), onOkClicked);
                }
            }
        });

        // After every change, each watcher copies the field's full text into the matching
        // temporary-record setter, including during the setText calls in onResume. A failed write
        // is only logged, and the typed text stays in the field.
        nameInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                appPedidos.currentMethod = "frmCuentaInfo.txtNombre.addTextChangedListener.afterTextChanged(Editable s)";
                try
                {
                    app.getDataDao().setTmpNom(editable.toString());
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }
            }
        });
        // The RUC is stored the same way as the name, with its text already capped at 50
        // characters.
        rucInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                appPedidos.currentMethod = "frmCuentaInfo.txtRuc.addTextChangedListener.afterTextChanged(Editable s)";
                try
                {
                    app.getDataDao().setTmpRuc(editable.toString());
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }
            }
        });
        // The phone, cell and PBX watchers follow the same pattern; the character filters set
        // above have already restricted their text.
        phoneInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                appPedidos.currentMethod = "frmCuentaInfo.txtTelefono.addTextChangedListener.afterTextChanged(Editable s)";
                try
                {
                    app.getDataDao().setTmpTel(editable.toString());
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }
            }
        });
        cellInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                appPedidos.currentMethod = "frmCuentaInfo.txtCelular.addTextChangedListener.afterTextChanged(Editable s)";
                try
                {
                    app.getDataDao().setTmpCel(editable.toString());
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }
            }
        });
        pbxInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                appPedidos.currentMethod = "frmCuentaInfo.txtPbx.addTextChangedListener.afterTextChanged(Editable s)";
                try
                {
                    app.getDataDao().setTmpPbx(editable.toString());
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }
            }
        });
        // Fax and code text are stored the same way, within the 256 and 150 character caps set
        // above.
        faxInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                appPedidos.currentMethod = "frmCuentaInfo.txtFax.addTextChangedListener.afterTextChanged(Editable s)";
                try
                {
                    app.getDataDao().setTmpFax(editable.toString());
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }
            }
        });
        codeInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                appPedidos.currentMethod = "frmCuentaInfo.txtCodigo.addTextChangedListener.afterTextChanged(Editable s)";
                try
                {
                    app.getDataDao().setTmpCod(editable.toString());
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }
            }
        });
        // This fires for user picks and for the setSelection calls in onResume. It moves the
        // cursor to the chosen row and stores column 0 as the account type id.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
            {
                appPedidos.currentMethod = "frmCuentaInfo.spnTipo.setOnItemSelectedListener.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";
                try
                {
                    // The cursor position must follow the spinner position before reading, since
                    // the same cursor backs the adapter rows.
                    typeCursor.moveToPosition(pos);
                    app.getDataDao().setTmpIdtc(typeCursor.getInt(0));
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // This stores both the sector id from column 0 and its text from column 1 of the chosen
        // row.
        sectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
            {
                appPedidos.currentMethod = "frmCuentaInfo.spnSector.setOnItemSelectedListener.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";
                try
                {
                    sectorCursor.moveToPosition(pos);
                    app.getDataDao().setTmpSector(sectorCursor.getInt(0), sectorCursor.getString(1));
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        View v = rootView;
        // When labels are found, they replace the layout hints and the two spinner captions, each
        // followed by a colon. When the result is null, the texts from the layout stay.
        Etiquetas etiquetas = MscUtils.parseEtiquetas(app.getOrderDatabase());
        if (etiquetas != null)
        {
            nameLayout.setHint(etiquetas.getLblNombreCuenta() + ":");
            nitLayout.setHint(etiquetas.getLblNIT() + ":");
            phoneLayout.setHint(etiquetas.getLblTelefono() + ":");
            cellLayout.setHint(etiquetas.getLblCelular() + ":");
            pbxLayout.setHint(etiquetas.getLblPbx() + ":");
            contactLayout.setHint(etiquetas.getLblContacto() + ":");
            codeLayout.setHint(etiquetas.getLblCodigo() + ":");
            ((TextView) v.findViewById(R.id.tvTexto_007)).setText(etiquetas.getLblTipoCuenta() + ":");
            ((TextView) v.findViewById(R.id.tvTexto_008)).setText(etiquetas.getLblSector() + ":");
        }
        // The pictures folder is created before any photo can be taken.
        MscUtils.createFolder(picturesPath);
        AppComponents.theme.applyTheme(rootView, this, true);
        return rootView;
    }

    @Override
    public void onResume()
    {
        // The form is refilled on every resume from the temporary table, so values typed earlier
        // survive leaving and returning.
        appPedidos.currentMethod = TAG + ".onResume";
        super.onResume();
        Cursor cuentas = null;
        try
        {
           // Only the first row is read; with no row, the form keeps its current contents.
           cuentas = app.getDataDao().runQuery("SELECT * FROM TMPCNTAS");
            if (cuentas.moveToFirst())
            {
                // Each setText fires that field's watcher, which writes the same value back to the
                // temporary record.
                nameInput.setText(cuentas.getString(cuentas.getColumnIndex("nom")));
                rucInput.setText(cuentas.getString(cuentas.getColumnIndex("ruc")));
                phoneInput.setText(cuentas.getString(cuentas.getColumnIndex("tel")));
                cellInput.setText(cuentas.getString(cuentas.getColumnIndex("cel")));
                pbxInput.setText(cuentas.getString(cuentas.getColumnIndex("pbx")));
                faxInput.setText(cuentas.getString(cuentas.getColumnIndex("fax")));
                codeInput.setText(cuentas.getString(cuentas.getColumnIndex("cod")));
                // This is skipped after a photo, since onActivityResult has already put the new
                // bitmap on the button.
                if (reloadPhoto)
                {
                    String photoPath = cuentas.getString(cuentas.getColumnIndex("imgurl"));
                    AppComponents.dialogs.loadImage(context, photoButton, photoPath, R.drawable.foto, Section.Cuentas);
                }
                int idTipo = cuentas.getInt(cuentas.getColumnIndex("idtc"));
                // The stored type id is turned into a position in typeCursor, so the spinner shows
                // the saved choice; the same is done for the sector below.
                int position = AppComponents.dialogs.getCursorPositionById(idTipo, typeCursor);
                typeSpinner.setSelection(position, true);
                int idSector = cuentas.getInt(cuentas.getColumnIndex("idsector"));
                position = AppComponents.dialogs.getCursorPositionById(idSector, sectorCursor);
                sectorSpinner.setSelection(position, true);
            }
        }
        catch (Exception ex)
        {
            Logger.error(ex);
        }
        finally
        {
            // The query cursor is closed in every case, including after an exception.
            if (cuentas != null) cuentas.close();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The spinner cursors are opened anew in each onCreateView, so each one is closed when its
        // view is destroyed.
        if (typeCursor != null) typeCursor.close();
        if (sectorCursor != null) sectorCursor.close();
    }

    // Launches the camera with request code 1500, handled in onActivityResult
    private void takePhoto()
    {
        // The name is kept in photoFileName so that onActivityResult can open the same file under
        // picturesDir.
        photoFileName = AppComponents.dialogs.buildBackupName(userId, ".jpg");
        MscUtils.openCamera(getActivity(), picturesDir, photoFileName, 1500, Section.Cuentas);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.log("resultCode: %s", resultCode);
        // Only a successful result for the camera request started by takePhoto is handled;
        // cancellations and other codes are just logged above.
        if (requestCode == 1500 && resultCode == Activity.RESULT_OK)
        {
            // This is set before decoding, so the resume that follows does not reload the image
            // path read from the temporary record.
            reloadPhoto = false;
            appPedidos.currentMethod = "frmCuentaInfo.onPhotoTaken()";
            try
            {
                // picturesDir ends with a slash, so concatenation gives the full file path.
                // decodeFile returns null when the file cannot be decoded, and the button then
                // keeps its current image.
                Bitmap myCroppedImage = BitmapFactory.decodeFile(picturesDir + photoFileName);
                if (myCroppedImage != null) photoButton.setImageBitmap(myCroppedImage);
                try
                {
                    // The path goes into the temporary record, where onResume reads it back as
                    // imgurl whenever reloadPhoto is true.
                    app.getDataDao().setTmpImgurl(picturesDir + photoFileName);
                }
                catch (Exception ex)
                {
                    // A failed write resets AppComponents.errorReporter without logging, and the
                    // bitmap already shown stays.
                    AppComponents.errorReporter.reset();
                }
            }
            catch (Exception ex)
            {
                Logger.error(ex);
            }
        }
    }

    @Override
    public void onPermissionResult(boolean onRequest, boolean granted, boolean permanent, String androidPermission)
    {
        // A permanent denial opens a dialog whose OK leads to the app settings. A grant takes the
        // photo directly, and any other outcome does nothing.
        if (permanent)
        {
            View.OnClickListener onGoToSettingsClicked = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PermissionManager permissionManager = PermissionManager.getInstance(context);
                    permissionManager.openAppSettings();
                }
            };
            String title = getString(R.string.Permisos_Camara);
            String message = getString(R.string.Permiso_Camara_Bloqueado);
            AppComponents.dialogs.showConfirmDialog(title, message, context, getLayoutInflater(), onGoToSettingsClicked);
        }
        else if (granted) takePhoto();
    }
}
