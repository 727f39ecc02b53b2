/*
 * Edits the location and contact fields of the first row of TMPCNTAS through three chained
 * spinners (city, region, sub-region) and three text fields. onCreateView opens the city and
 * region cursors and binds each spinner to a SimpleCursorAdapter. It also attaches listeners that
 * write every selection or edit back through a DataDao setter. onResume reads the first TMPCNTAS
 * row to fill the text fields and select city and region, and it needs the views and cursors that
 * onCreateView sets up. Selecting a region swaps in a fresh sub-region cursor and re-selects the
 * stored idsreg. The field cursors live until onDestroyView.
 */
package com.quavebex.corp.msc15.cuentas.fragments;

import timber.log.Timber;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import app.db.DataDao;
import app.db.OrderDatabase;

import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class AccountLocationFragment extends Fragment {

    private View rootView;
    private Context context;

    AppCompatSpinner citySpinner;
    AppCompatSpinner regionSpinner;
    AppCompatSpinner subRegionSpinner;

    EditText emailField;
    EditText websiteField;
    EditText addressField;

    TextInputLayout emailLayout;
    TextInputLayout websiteLayout;
    TextInputLayout addressLayout;

    /**
     * Each listener moves its cursor to the chosen position, then reads column 0 as an int and
     * column 1 as a string, so the cursor rows must stay in the same order as the adapter rows.
     * subRegionCursor is replaced on every region selection.
     */
    Cursor cityCursor;
    Cursor regionCursor;
    Cursor subRegionCursor;

    SimpleCursorAdapter subRegionAdapter;

    /**
     * Holds the current user's type, which is the filter passed to listCdd and listReg.
     */
    int companyId;

    /**
     * Static, so all instances share it; onCreateView sets it to the class's simple name.
     */
    public static String simpleName;

    // database
    DataDao database;

    OrderDatabase settings;

    // columnNames and viewIds
    String[] columnNames;
    /**
     * One mapping serves all three adapters: column "_desc" of each cursor is shown in view
     * R.id.text1.
     */
    int[] viewIds;

    // application component
    appPedidos app;

    @Override
    public void onResume() {
        appPedidos.currentMethod = "frmCuentaLocalizacion.onResume()";

        super.onResume();

        Cursor cursor = null;
        try {
            cursor = database.runQuery("SELECT * FROM TMPCNTAS");

            // If TMPCNTAS has no row, the fields and spinners keep their current state.
            if (cursor.moveToFirst()) {
                // Each setText fires the matching TextWatcher added in onCreateView, so the value
                // is written straight back through setTmpEmail, setTmpSite or setTmpDir.
                emailField.setText(cursor.getString(cursor.getColumnIndex("email")));
                websiteField.setText(cursor.getString(cursor.getColumnIndex("site")));
                addressField.setText(cursor.getString(cursor.getColumnIndex("dir")));

                int cityId = cursor.getInt(cursor.getColumnIndex("idcdd"));
                int subregionId = cursor.getInt(cursor.getColumnIndex("idsreg"));
                // The row stores only the sub-region, so the region id comes from getSregIdr on
                // that sub-region id.
                int region = database.getSregIdr(subregionId);

                // getCursorPositionById turns an id into a row position in the given cursor. A
                // changed selection fires the spinner listeners: the city is written back, and the
                // region listener loads its sub-regions and re-selects the stored idsreg.
                citySpinner.setSelection(AppComponents.dialogs.getCursorPositionById(cityId, cityCursor), true);
                regionSpinner.setSelection(AppComponents.dialogs.getCursorPositionById(region, regionCursor));
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // In finally, so it runs whether or not the query or the lookups throw.
            database.releaseDatabase();
        }
    }

    /**
     * Copies labels from parseEtiquetas(settings) onto the three spinner captions and the three
     * input hints, adding a colon to each. When it returns null, the layout's own text stays. It
     * needs rootView and the three layouts to be set first.
     */
    public void loadLabels() {
        try {
            Etiquetas etiquetas = MscUtils.parseEtiquetas(settings);

            if (etiquetas != null) {
                TextView labelCity = rootView.findViewById(R.id.tvTexto_000);
                labelCity.setText(etiquetas.getLblCiudad() + ":");

                TextView labelRegion = rootView.findViewById(R.id.tvTexto_001);
                labelRegion.setText(etiquetas.getLblRegion() + ":");

                TextView labelSubregion = rootView.findViewById(R.id.tvTexto_002);
                labelSubregion.setText(etiquetas.getLblSubRegion() + ":");

                // email, website and address
                emailLayout.setHint(etiquetas.getLblEmail() + ":");
                websiteLayout.setHint(etiquetas.getLblSitioWeb() + ":");
                addressLayout.setHint(etiquetas.getLblDireccion() + ":");
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            simpleName = getClass().getSimpleName();
            appPedidos.currentMethod = simpleName + ".onCreateView";

            rootView = inflater.inflate(R.layout.frm_fragment_cuentaslocalizacion, container, false);

            // A null container throws here; the catch below logs it, and the rest of the setup is
            // skipped.
            context = container.getContext();
            app = (appPedidos) context.getApplicationContext();
            companyId = app.getCurrentUser().getType();

            database = app.getDataDao();
            settings = app.getOrderDatabase();

            // These cursors stay open until the view is destroyed. The adapters read rows from
            // them, and the listeners move them to the selected position.
            cityCursor = database.listCdd(companyId);
            regionCursor = database.listReg(companyId);

            citySpinner = (AppCompatSpinner) rootView.findViewById(R.id.spnCiudad);
            regionSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spnRegion);
            subRegionSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spnSubRegion);

            emailField = (EditText) rootView.findViewById(R.id.txtEmail);
            websiteField = (EditText) rootView.findViewById(R.id.txtPagWeb);
            addressField = (EditText) rootView.findViewById(R.id.txtDireccion);

            emailLayout = (TextInputLayout) rootView.findViewById(R.id.tvTexto_003);
            websiteLayout = (TextInputLayout) rootView.findViewById(R.id.tvTexto_004);
            addressLayout = (TextInputLayout) rootView.findViewById(R.id.tvTexto_005);

            AppComponents.dialogs.tintTextInputLayout(context, emailLayout);
            AppComponents.dialogs.tintTextInputLayout(context, websiteLayout);
            AppComponents.dialogs.tintTextInputLayout(context, addressLayout);

            // setInputLength is called with 50 for the email field and 250 for the address field;
            // the website field gets no such call.
            AppComponents.dialogs.setInputLength("@", emailField, 50);
            AppComponents.dialogs.setInputLength("", addressField, 250);

            columnNames = new String[]{"_desc"};
            viewIds = new int[]{R.id.text1};

            // The city and region adapters share one local variable; each spinner keeps the
            // adapter it was given.
            ResourceCursorAdapter cursorSpinnerAdapter = new SimpleCursorAdapter(context, R.layout.spinerlayout, cityCursor, columnNames, viewIds);
            cursorSpinnerAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
            citySpinner.setAdapter(cursorSpinnerAdapter);

            cursorSpinnerAdapter = new SimpleCursorAdapter(context, R.layout.spinerlayout, regionCursor, columnNames, viewIds);
            cursorSpinnerAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
            regionSpinner.setAdapter(cursorSpinnerAdapter);

            // set the on item selected logic of the city spinner
            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                    try {
                        appPedidos.currentMethod = "frmCuentaLocalizacion.spnCiudad.setOnItemSelectedListener.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";
                        // Moves the shared cursor to the chosen row before reading it; setTmpCdd
                        // receives column 0 as an int and column 1 as a string.
                        cityCursor.moveToPosition(pos);

                        database.setTmpCdd(cityCursor.getInt(0), cityCursor.getString(1));
                        Timber.i(cityCursor.getString(1));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                public void onNothingSelected(AdapterView<?> av) {
                }
            });

            // set the on item selected logic of the region spinner
            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                    Cursor scrollCursor = null;
                    try {
                        appPedidos.currentMethod = "frmCuentaLocalizacion.spnRegion.setOnItemSelectedListener.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";
                        regionCursor.moveToPosition(pos);

                        // The old cursor is closed only after the spinner has its new adapter, so
                        // the adapter in use never points at a closed cursor.
                        Cursor previousSubRegionCursor = subRegionCursor;
                        // Sub-regions are filtered by column 0 of the selected region row.
                        subRegionCursor = database.listSregByIdr(regionCursor.getInt(0));

                        // create the adapter for the select subregion
                        subRegionAdapter = new SimpleCursorAdapter(context, R.layout.spinerlayout, subRegionCursor, columnNames, viewIds);
                        subRegionAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
                        subRegionSpinner.setAdapter(subRegionAdapter);
                        if (previousSubRegionCursor != null) {
                            previousSubRegionCursor.close();
                        }

                        // When the region has no sub-regions, the stored idsreg is set to 0 before
                        // it is read back below.
                        if (!subRegionCursor.moveToFirst()) {
                            database.setTmpIdsreg(0);
                        }

                        // Reads idsreg back so the sub-region saved with the record is
                        // re-selected. For example, a stored 7 selects the row of the new cursor
                        // that getCursorPositionById finds for id 7.
                        scrollCursor = database.runQuery("SELECT idsreg FROM TMPCNTAS");
                        if (scrollCursor.moveToFirst()) {
                            int subregionId = scrollCursor.getInt(scrollCursor.getColumnIndex("idsreg"));

                            subRegionSpinner.setSelection(AppComponents.dialogs.getCursorPositionById(subregionId, subRegionCursor));
                        }
                        Timber.i(regionCursor.getString(1));
                    } catch (Exception e) {
                        Timber.e(e);
                    } finally {
                        // Only the lookup cursor is closed here; subRegionCursor stays open as the
                        // adapter's data.
                        if (scrollCursor != null) {
                            scrollCursor.close();
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> av) {
                }
            });

            subRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                    try {
                        appPedidos.currentMethod = "frmCuentaLocalizacion.spnSubRegion.setOnItemSelectedListener.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";
                        subRegionCursor.moveToPosition(pos);

                        // Stores column 0 of the chosen sub-region row as idsreg.
                        database.setTmpIdsreg(subRegionCursor.getInt(0));
                        Timber.i(subRegionCursor.getString(1));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                public void onNothingSelected(AdapterView<?> av) {
                }
            });

            // Each watcher passes the whole field text to its DataDao setter after every change,
            // including the changes made by setText in onResume.
            emailField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    appPedidos.currentMethod = "frmCuentaLocalizacion.txtEmail.addTextChangedListener.afterTextChanged(Editable s)";

                    try {
                        database.setTmpEmail(s.toString());
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            websiteField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    appPedidos.currentMethod = "frmCuentaLocalizacion.txtPagWeb.addTextChangedListener.afterTextChanged(Editable s)";

                    try {
                        database.setTmpSite(s.toString());
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            addressField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    appPedidos.currentMethod = "frmCuentaLocalizacion.txtDireccion.addTextChangedListener.afterTextChanged(Editable s)";

                    try {
                        database.setTmpDir(s.toString());
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            loadLabels();
        } catch (Exception e) {
            Timber.e(e);
        }

        // Outside the try, so the theme is applied and rootView returned even when setup threw.
        AppComponents.theme.applyTheme(rootView, this, true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeCursor(cityCursor);
        closeCursor(regionCursor);
        // subRegionCursor stays null until a region is selected; closeCursor skips null.
        closeCursor(subRegionCursor);
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
