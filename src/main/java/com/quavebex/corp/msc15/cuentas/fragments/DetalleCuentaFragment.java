/*
 * Shows one account's detail screen. onCreateView inflates the layout, caches every view and
 * applies optional label texts from the order database. onResume then reloads the account passed
 * under "cuentaModel" from the DAO, and cargarDatos fills the fields, hides empty phone, email and
 * web rows, blurs the account image into a background and places a marker on the osmdroid map when
 * coordinates exist. onClick turns taps into dial, SMS, email, browser or image-dialog actions
 * using the text shown on screen. The options menu toggles the map card or opens
 * frmCuentaEditActivity for the same account.
 */
package com.quavebex.corp.msc15.cuentas.fragments;

import timber.log.Timber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.records.ContactRecord;

import corp.msc.pro.R;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.cuentas.Activity.frmCuentaEditActivity;
import com.quavebex.corp.msc15.items.model.AccountModel;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.MarkerOverlay;
import com.quavebex.util.MscUtils;

import org.osmdroid.views.MapView;

/**
 * Views are found once in onCreateView and reused by every cargarDatos call, so repeated resumes
 * update the same widgets.
 */
public class DetalleCuentaFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView from the class's simple name and used as the prefix of each
     * appPedidos.currentMethod trace string; it is null until the first onCreateView.
     */
    public static String TAG;
    private Context contexto;
    Bundle argumentos;
    private View vista;
    private ImageView imagenCuenta, imagenDesenfocada;
    private TextView textoNombre, textoDni, textoEmail, textoTelefono, textoTelefonoOficina, textoPbx,
            textoFax, textoDireccion, textoCargo, textoUrl;
    /**
     * Replaced in onResume by the DAO copy looked up by mobile id. When it is null cargarDatos is
     * skipped, and the edit menu item reads its mobile id.
     */
    private AccountModel cuenta;
    /**
     * Current user captured in onResume; its id and type are passed as "idu" and "ide" when the
     * edit screen is opened.
     */
    private ContactRecord sesion;
    private RelativeLayout layoutTelefono, layoutCelular, layoutPbx, layoutEmail, layoutUrl,
            btnLlamarTelefono, btnLlamarCelular, btnLlamarPbx, btnEnviarCorreo, btnAbrirUrl;
    private LinearLayout btnSmsTelefono, btnSmsCelular, btnSmsPbx, layoutBtnUrl;
    private View lineaTelefono, lineaCelular, lineaUrl, lineaPbx;
    appPedidos app;
    private CardView contenedorMapa;
    /**
     * Default module name. onCreateView overwrites it with the "nombreModulo" argument, which
     * yields null if arguments exist without that key, and the value is forwarded to the edit
     * screen.
     */
    private String nombreModulo="Cuenta";
    private MapView mapa;
    /**
     * Coordinate strings set by cargarDatos; onCreateOptionsMenu hides the location item when
     * either is empty or still null.
     */
    private String latitud, longitud;

    /**
     * Must run after onCreateView has found the views. It is called on every resume, so each block
     * both hides and re-shows its rows rather than only hiding them.
     */
    private void cargarDatos() {
        textoNombre.setText(cuenta.getNombre());
        textoDni.setText(cuenta.getNit());
        textoFax.setText(cuenta.getFax());
        textoDireccion.setText(cuenta.direccion);
        textoCargo.setText(cuenta.codigo);

        // An empty phone hides both the row and its separator line. A record that has a phone on a
        // later load shows them again, and the text is rewritten on each call.
        if (TextUtils.isEmpty(cuenta.getTelefono())) {
            lineaTelefono.setVisibility(View.GONE);
            layoutTelefono.setVisibility(View.GONE);
        } else {
            if (layoutTelefono.getVisibility() == View.GONE) {
                lineaTelefono.setVisibility(View.VISIBLE);
                layoutTelefono.setVisibility(View.VISIBLE);
            }
            textoTelefono.setText(cuenta.getTelefono());
        }

        if (TextUtils.isEmpty(cuenta.getCelular())) {
            lineaCelular.setVisibility(View.GONE);
            layoutCelular.setVisibility(View.GONE);
        } else {
            if (layoutCelular.getVisibility() == View.GONE) {
                lineaCelular.setVisibility(View.VISIBLE);
                layoutCelular.setVisibility(View.VISIBLE);
            }
            // The mobile number goes into textoTelefonoOficina, and the mobile call and SMS
            // buttons read it back from that view.
            textoTelefonoOficina.setText(cuenta.getCelular());
        }

        if (TextUtils.isEmpty(cuenta.getOficina())) {
            lineaPbx.setVisibility(View.GONE);
            layoutPbx.setVisibility(View.GONE);
        } else {
            if (layoutPbx.getVisibility() == View.GONE) {
                lineaPbx.setVisibility(View.VISIBLE);
                layoutPbx.setVisibility(View.VISIBLE);
            }
            textoPbx.setText(cuenta.getOficina());
        }

        // The email row has no separator line, so only the layout is toggled.
        if (TextUtils.isEmpty(cuenta.getCorreo())) {
            layoutEmail.setVisibility(View.GONE);
        } else {
            if (layoutEmail.getVisibility() == View.GONE) {
                layoutEmail.setVisibility(View.VISIBLE);
            }
            textoEmail.setText(cuenta.getCorreo());
        }

        AppComponents.dialogs.loadImage(getContext(),imagenCuenta,cuenta.getPath(), R.drawable.gridcuentas, Section.Cuentas);

        String imagePath = cuenta.getPath();

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            // Reads whatever bitmap imagenCuenta holds at this point. If its drawable is missing
            // or is not a BitmapDrawable, the cast or call throws, the catch logs it and the
            // blurred background keeps its previous image.
            Bitmap bitmap = ((BitmapDrawable) imagenCuenta.getDrawable()).getBitmap();
            // Blurred copy of the account image used as background
            bitmap = AppComponents.theme.blurBitmap(contexto, bitmap, 25);
            imagenDesenfocada.setImageBitmap(bitmap);

        } catch (Exception e) {
            Timber.e(e);
        }

        if (TextUtils.isEmpty(cuenta.site)) {
            layoutUrl.setVisibility(View.GONE);
            lineaUrl.setVisibility(View.GONE);
        } else {
            layoutUrl.setVisibility(View.VISIBLE);
            lineaUrl.setVisibility(View.VISIBLE);
            textoUrl.setText(cuenta.site);
            if (URLUtil.isHttpUrl(cuenta.site) || URLUtil.isHttpsUrl(cuenta.site)) {
                layoutBtnUrl.setVisibility(View.VISIBLE);
                btnAbrirUrl.setOnClickListener(this);
            } else {
                layoutBtnUrl.setVisibility(View.GONE);
            }
        }

        // Both strings must be non-empty for the map. onCreateOptionsMenu also reads them to
        // decide whether the location item is shown.
        latitud =  cuenta.getLatitud();
        longitud = cuenta.getDataJson();



        if (!TextUtils.isEmpty(latitud) && !TextUtils.isEmpty(longitud)) {
            appPedidos.currentMethod = TAG + ".setMap";
            // Clearing the overlays first keeps a later resume from stacking a second marker over
            // the first.
            mapa.getOverlays().clear();
            mapa.setBuiltInZoomControls(false);
            mapa.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
            mapa.setMultiTouchControls(true);
            org.osmdroid.views.MapController mapController = (org.osmdroid.views.MapController) mapa.getController();
            mapController.setZoom(14);

            // A non-numeric coordinate makes parseDouble throw NumberFormatException. The
            // exception leaves cargarDatos before the click listeners below are attached and is
            // logged by the catch in onResume.
            org.osmdroid.util.GeoPoint geoPoint = new org.osmdroid.util.GeoPoint(Double.parseDouble(latitud), Double.parseDouble(longitud));
            Drawable markerDetalle = getResources().getDrawable(R.drawable.markerc);
            int intrinsicWidth = markerDetalle.getIntrinsicWidth();
            int intrinsicHeight = markerDetalle.getIntrinsicHeight();
            markerDetalle.setBounds(0, intrinsicHeight, intrinsicWidth, 0);
            Context markerWindow = contexto;
            MarkerOverlay markerDetalleOverlay = new MarkerOverlay(markerDetalle, markerWindow);
            mapa.getOverlays().add(markerDetalleOverlay);
            // The marker gets an empty title and snippet, and the map is centered on it at zoom
            // level 14.
            markerDetalleOverlay.addItem(geoPoint, "", "");
            mapController.setCenter(geoPoint);

        } else {
            // Without coordinates, any marker from an earlier load is removed and the map is
            // redrawn.
            mapa.getOverlays().clear();
            mapa.invalidate();
        }

        // Listeners are reattached on every call. The web button is wired separately above, and
        // only for http or https addresses.
        imagenCuenta.setOnClickListener(this);
        imagenDesenfocada.setOnClickListener(this);
        btnLlamarTelefono.setOnClickListener(this);
        btnSmsTelefono.setOnClickListener(this);
        btnLlamarCelular.setOnClickListener(this);
        btnSmsCelular.setOnClickListener(this);
        btnLlamarPbx.setOnClickListener(this);
        btnSmsPbx.setOnClickListener(this);
        btnEnviarCorreo.setOnClickListener(this);
        contenedorMapa.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any exception from loading or filling the screen is logged, and the views keep whatever
        // they already showed.
        try {
            Bundle bundle = getArguments();

            if (bundle != null) {
                if (bundle.getParcelable("cuentaModel") != null) {
                    cuenta = (AccountModel) bundle.getParcelable("cuentaModel");
                    // The parcel only supplies the mobile id; the data shown comes from the DAO
                    // lookup, so each resume re-reads the stored record. A null lookup result
                    // skips cargarDatos.
                    cuenta = app.getDataDao().getCntasByIdMovil(cuenta.getMobileId());
                    sesion = app.getCurrentUser();
                }
            }

            if (cuenta != null) {
                cargarDatos();
            }

        } catch(Exception e)
        {
            Timber.e(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = DetalleCuentaFragment.class.getSimpleName();
        appPedidos.currentMethod = TAG + ".onCreateView";
        vista = inflater.inflate(R.layout.fragment_detalle_cuenta, container, false);
        setHasOptionsMenu(true);
        argumentos = getArguments();
        if (argumentos != null) {
            nombreModulo = argumentos.getString("nombreModulo");
        }
        // The context comes from the parent container and is later cast to Activity for the image
        // dialog.
        contexto = container.getContext();
        app = (appPedidos) contexto.getApplicationContext();

        imagenDesenfocada = (ImageView) vista.findViewById(R.id.blurImage);
        imagenCuenta = (ImageView) vista.findViewById(R.id.imagenCuenta);
        textoNombre = (TextView) vista.findViewById(R.id.tvNombre);
        textoDni = (TextView) vista.findViewById(R.id.tvDNI);
        textoEmail = (TextView) vista.findViewById(R.id.tvEMail);
        textoTelefono = (TextView) vista.findViewById(R.id.tvTelefono);
        textoTelefonoOficina = (TextView) vista.findViewById(R.id.tvTelefonoOfi);
        textoPbx = (TextView) vista.findViewById(R.id.tvPbx);
        textoFax = (TextView) vista.findViewById(R.id.tvFax);
        textoDireccion = (TextView) vista.findViewById(R.id.tvDir);
        textoCargo = (TextView) vista.findViewById(R.id.tvCargo);
        textoUrl = (TextView) vista.findViewById(R.id.tvURL);
        layoutTelefono = (RelativeLayout) vista.findViewById(R.id.llTelefono);
        layoutCelular = (RelativeLayout) vista.findViewById(R.id.llCelular);
        layoutPbx = (RelativeLayout) vista.findViewById(R.id.llPbx);
        layoutEmail = (RelativeLayout) vista.findViewById(R.id.llEmail);
        layoutUrl = (RelativeLayout) vista.findViewById(R.id.llURL);

        layoutBtnUrl = (LinearLayout) vista.findViewById(R.id.btnCuentaUrl);

        lineaTelefono = vista.findViewById(R.id.viewLineTelefono);
        lineaCelular = vista.findViewById(R.id.viewLineCelular);
        lineaPbx = vista.findViewById(R.id.viewLinePbx);
        lineaUrl = vista.findViewById(R.id.viewLineURL);

        btnLlamarTelefono = (RelativeLayout) vista.findViewById(R.id.btnTelefonoLLamar);
        btnSmsTelefono = (LinearLayout) vista.findViewById(R.id.btnTelefonoSMS);
        btnLlamarCelular = (RelativeLayout) vista.findViewById(R.id.btnCelularLLamar);
        btnSmsCelular = (LinearLayout) vista.findViewById(R.id.btnCelularSMS);
        btnLlamarPbx = (RelativeLayout) vista.findViewById(R.id.btnPbxLLamar);
        btnSmsPbx = (LinearLayout) vista.findViewById(R.id.btnPbxSMS);
        btnEnviarCorreo = (RelativeLayout) vista.findViewById(R.id.btnEnviarCorreo);
        btnAbrirUrl = (RelativeLayout) vista.findViewById(R.id.btnAbrirUrl);
        mapa = (MapView) vista.findViewById(R.id.map);
        contenedorMapa = (CardView) vista.findViewById(R.id.contenedorMapa);


        // Optional label overrides. When parseEtiquetas returns null the layout's own texts stay,
        // and if a lookup fails partway, labels set before the failure keep their new text.
        Etiquetas etiquetas = MscUtils.parseEtiquetas(app.getOrderDatabase());
        if (etiquetas != null) {
            try {
                TextView txtCuenta = (TextView) vista.findViewById(R.id.textView2);
                txtCuenta.setText(etiquetas.getLblCuenta());
                TextView lblTelefono = (TextView) vista.findViewById(R.id.tvTexto_000);
                lblTelefono.setText(etiquetas.getLblTelefono());
                TextView lblCelular = (TextView) vista.findViewById(R.id.tvTexto_001);
                lblCelular.setText(etiquetas.getLblCelular());
                TextView lblPbx = (TextView) vista.findViewById(R.id.tvTexto_002);
                lblPbx.setText(etiquetas.getLblPbx());
                TextView lblEmail = (TextView) vista.findViewById(R.id.tvTexto_004);
                lblEmail.setText(etiquetas.getLblEmail());
                TextView lblContacto = (TextView) vista.findViewById(R.id.tvTexto_003);
                lblContacto.setText(etiquetas.getLblContacto());

                TextView lblPais = (TextView) vista.findViewById(R.id.tvTexto_006);
                // The tvTexto_006 label receives the code label, which sits with textoCargo, the
                // view that shows cuenta.codigo.
                lblPais.setText(etiquetas.getLblCodigo());

                TextView lblDir = (TextView) vista.findViewById(R.id.tvTexto_005);
                lblDir.setText(etiquetas.getLblDireccion());

                TextView lblRuc = (TextView) vista.findViewById(R.id.tvTexto_007);
                lblRuc.setText(etiquetas.getLblNIT());

                TextView lblWeb = (TextView) vista.findViewById(R.id.tvTexto_008);
                lblWeb.setText(etiquetas.getLblSitioWeb());

            } catch (Exception e) {
                Timber.e(e);
            }
        }
        return vista;
    }


    @Override
    public void onClick(View v) {
        // Each contact action uses the text currently displayed, so it acts on what cargarDatos
        // last wrote.
        switch (v.getId()) {
            case R.id.blurImage:
            // The sharp image and the blurred image both open the same image dialog for the
            // account's path.
            case R.id.imagenCuenta:
                AppComponents.dialogs.showDrawableDialog( cuenta.getPath(),(Activity)contexto, (LayoutInflater)contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE),R.drawable.gridcuentas, Section.Cuentas);
                break;

            case R.id.btnTelefonoLLamar:
                llamar(textoTelefono.getText().toString());
                break;
            case R.id.btnTelefonoSMS:
                enviarSms( textoTelefono.getText().toString());
                break;
            case R.id.btnCelularLLamar:
                llamar(textoTelefonoOficina.getText().toString());
                break;
            case R.id.btnCelularSMS:
                enviarSms( textoTelefonoOficina.getText().toString());
                break;
            case R.id.btnPbxLLamar:
                llamar(textoPbx.getText().toString());
                break;
            case R.id.btnPbxSMS:
                enviarSms( textoPbx.getText().toString());
                break;
            case R.id.btnEnviarCorreo:
                String destinatario = textoEmail.getText().toString();
                appPedidos.currentMethod = TAG + ".enviarCorreo: " + destinatario;
                Intent intentEmail = new Intent(Intent.ACTION_SEND);
                intentEmail.setType("text/plain");
                // EXTRA_EMAIL takes an array of addresses. Only the recipient is set, with no
                // subject or body, and the chooser lets the user pick the app.
                intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { destinatario });
                startActivity(Intent.createChooser(intentEmail, "Enviar E-Mail..."));

                break;
            case R.id.btnAbrirUrl:
                String web = textoUrl.getText().toString();
                appPedidos.currentMethod = TAG + ".abrirUrlNavegador: " + web;
                // Reachable only for http or https text, since cargarDatos attaches this listener
                // only in that case.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                startActivity(i);
                break;
            // Tapping the map card only writes a log line.
            case R.id.contenedorMapa:
                Timber.i("CLICK CONTENEDOR MAPA");
                break;
        }

    }

    /**
     * Records the number in appPedidos.currentMethod before handing it to
     * AppComponents.device.dial.
     */
    private void llamar(String pstrNumero) {
        appPedidos.currentMethod = TAG + ".hacerLLamada: " + pstrNumero;
        AppComponents.device.dial(contexto, pstrNumero);
    }

    private void enviarSms( String numero) {
        appPedidos.currentMethod = TAG + ".enviarMensaje: " + numero;
        // The sms: URI carries the number exactly as displayed. When no app can handle the intent,
        // a message box is shown instead of starting an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + numero));
        if (AppComponents.dialogs.isIntentAvailable(contexto, intent)) {
            startActivity(intent);
        } else {
            AppComponents.dialogs.showMsgboxInflater("El dispositivo no soporta esta funcionalidad", contexto, (LayoutInflater)contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detalle_cuenta, menu);
        // latitud and longitud are set by cargarDatos; if the menu is built before that has run,
        // both are null and the location item is hidden.
        if (TextUtils.isEmpty(latitud) || TextUtils.isEmpty(longitud)) {
            MenuItem item = menu.findItem(R.id.cuentaDetLocalizacion);
            item.setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cuentaDetLocalizacion:
                // Toggles the map card between visible and gone.
                if (contenedorMapa.getVisibility() == View.GONE) {
                    contenedorMapa.setVisibility(View.VISIBLE);
                } else {
                    contenedorMapa.setVisibility(View.GONE);
                }
                break;
            case R.id.cuentaDetEditar:
                // Opens the edit screen for this account's mobile id, so cuenta and sesion must
                // already have been set by onResume.
                intent = new Intent(contexto, frmCuentaEditActivity.class);
                intent.putExtra("idModulo", Section.Cuentas.getCode());
                intent.putExtra("nombreModulo", nombreModulo);
                intent.putExtra("subModulo", ScreenId.FrmCuentaEdit.getCode());
                intent.putExtra("idMovil", cuenta.getMobileId());
                intent.putExtra("idu", sesion.getId());
                intent.putExtra("ide", sesion.getType());
                startActivity(intent);
                break;
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

}
