/*
 * Builds an about screen inside the master page layout, filling text views with the app version
 * and distribution channel, server environment, company, user, group, device identifier and last
 * sync date. Coroutines run in a main-thread scope backed by a supervisor job, which onDestroy
 * cancels. On each resume, if the geolocation section is among the package's menu modules, a
 * background schedule check decides whether the no-working-schedule banner is shown.
 */
package com.quavebex.corp.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.quavebex.corp.msc15.actions.ServerEnvironment
import com.quavebex.corp.msc15.master.frmMasterPage
import com.quavebex.corp.msc15.modulemenu.Section
import corp.msc.pro.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class AboutActivity : frmMasterPage(), CoroutineScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onCreate(savedInstanceState: Bundle?) {
        appPedidos.currentMethod = "AboutActivity" + ".onCreate"

        super.onCreate(savedInstanceState)

        var llAgregar: RelativeLayout? = null
        llAgregar = findViewById<View>(R.id.llAgregar) as RelativeLayout
        // Hides the master page's llAgregar container on this screen.
        llAgregar.visibility = View.GONE
        // Inflating with a null parent means the root layout params from the XML are not applied
        // before the view is added to contenidoLayout.
        val modulo = LayoutInflater.from(applicationContext).inflate(R.layout.frm_acerca_activity, null)
        contenidoLayout.addView(modulo)
        val app = applicationContext as appPedidos
        // These lookups must come after addView, since the views live in the inflated module.
        val tvVersion = findViewById<View>(R.id.tvVersion) as TextView
        val tvFechaSincro = findViewById<View>(R.id.tvFechaSincro) as TextView
        val tvUsuarioGrupoEmpresa = findViewById<View>(R.id.tvUsuarioGrupoEmpresa) as TextView
        val tvServidor = findViewById<View>(R.id.tvServidor) as TextView
        var isPlayStore = false
        // If the Play Store check throws, isPlayStore stays false and the channel is reported as
        // OTA.
        try {
            isPlayStore = AppComponents.device.isInstalledFromPlayStore(this)
        } catch (exception: Exception) {

        }
        val versionWithPackage = AppComponents.device.getAppVersion(applicationContext)
        val appId = AppComponents.device.getAppPackageName(this)
        val lastPartPackage = appId.split(".")
        val distributionWay = (getString(R.string.donwload_origin)
                + (if (isPlayStore) " PLAY" else " OTA"))
        val build = versionWithPackage
        // Takes the last dot-separated segment of the package name in upper case; for example,
        // com.example.orders gives ORDERS.
        val package2 = lastPartPackage[lastPartPackage.size - 1].uppercase()
        val version = getString(R.string.version_x_metodo_distribucion_x, build, package2)
         val environmentSource = app.getServerEnvironment()
        // The stored environment code is mapped back through ServerEnvironment.fromCode before its
        // display name is looked up.
        val serverName = "Ambiente: ${AppComponents.dialogs.getEnvironmentName(ServerEnvironment.fromCode(environmentSource.code))}"
        val empresa = AppComponents.dialogs.getStringPref(this, getString(R.string.KEY_NOMBRE_EMPRESA))
        val userName = app.userRepository.tempUser.name
        val groupName = AppComponents.dialogs.getStringPref(this, getString(R.string.KEY_TIPO_USUARIO))
        val info = getString(R.string.usuario_x_grupo_x_empresa_x, userName, groupName, empresa, AppComponents.device.getImei(this))
        tvUsuarioGrupoEmpresa.text = info
        tvServidor.text = serverName
        // The distribution suffix is appended directly after the formatted version, giving the
        // version text followed by the origin label and PLAY or OTA.
        tvVersion.text = """$version$distributionWay"""
        tvFechaSincro.text = getString(R.string.ultima_sincronizacion_x, app.lastSyncDate)

        AppComponents.dialogs.applyTheme(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels this scope's job, so a schedule check still running from onResume cannot touch
        // the views after destruction.
        cancel()
    }

    override fun onResume() {
        super.onResume()

        val app = applicationContext as appPedidos

        // Returning early leaves the banner at whatever visibility the layout gives it.
        if (!app.orderDatabase.getMenuModules(app.getPackageId()).contains(Section.Geolocalizacion)) return

        launch {
            // The schedule check and the 100 ms pause both run on an IO thread; the view update
            // below resumes on Main.
            val enableTimeOnline = withContext(Dispatchers.IO) {
                val value = AppComponents.dialogs.checkSchedule(applicationContext, false)
                Thread.sleep(100)
                value
            }
            val rlNoWorkingSchedule = findViewById<View>(ViewIds.rlNoWorkingSchedule) as RelativeLayout
            // An enabled schedule hides the banner; otherwise the banner is shown.
            rlNoWorkingSchedule.visibility = if (enableTimeOnline){
                View.GONE
            }else{
                View.VISIBLE
            }
        }


    }
}
