/*
 * Activity for a master page. It reads idModulo and subModulo from the intent extras and uses
 * subModulo to choose the toolbar style. It records a use of the app with the Entrar_mostrar
 * action at onCreate, onPause and onResume, each time with the matching lifecycle event. It also
 * keeps references to the card and content views for the fragments it hosts.
 */
package com.quavebex.corp.msc15.master;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.util.MscUtils;
import com.quavebex.util.ToolbarHelper;

import corp.msc.pro.R;

public class frmMasterPage extends AppCompatActivity {

    public Fragment fragment = null;
    public CardView nombreActividadCard;
    public LinearLayout contenidoLayout;
    public int idModulo;
    public int subModulo;
    private boolean isModuloPadre = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this call
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frm_activity_master_page);

        AppComponents.dialogs.applyTheme(this);

        // getExtras is not checked for null, so the intent must carry extras; a missing key reads
        // as 0.
        idModulo = getIntent().getExtras().getInt("idModulo");
        subModulo = getIntent().getExtras().getInt("subModulo");

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        { toolbar.setElevation(0); }
        // The parent module gets the menu toolbar and selects its module again on every resume.
        // Every other screen, including one started without subModulo (0), gets back navigation.
        if (subModulo == ScreenId.ModuloPadre.getCode()) {
            ToolbarHelper.setupMenuToolbar(this, toolbar);
            isModuloPadre = true;
        } else {
            ToolbarHelper.setupBackToolbar(this, toolbar);
        }

        // Keeps the soft keyboard hidden when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        AppComponents.dialogs.setupSlideTransitions(this);

        nombreActividadCard = findViewById(R.id.nombreActividad);
        contenidoLayout = findViewById(R.id.contenido);

        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onCreate;
        MscUtils.recordAppUse(getApplicationContext(), idModulo, subModulo, action, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onPause;
        MscUtils.recordAppUse(getApplicationContext(), idModulo, subModulo, action, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onResume;
        MscUtils.recordAppUse(getApplicationContext(), idModulo, subModulo, action, event);
        // isModuloPadre is only set in onCreate, so this check repeats the same choice on every
        // resume.
        if (isModuloPadre) {
            AppComponents.dialogs.setupNavigationMenu(this, idModulo);
        }
    }
}
