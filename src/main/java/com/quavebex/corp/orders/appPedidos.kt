package com.quavebex.corp.orders

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.inputmethod.InputMethodManager
import app.db.AgendaDao
import app.db.AlarmDao
import app.db.ChatDao
import app.db.CompanyParamsStore
import app.db.ContactDao
import app.db.CoordinateStore
import app.db.DataDao
import app.db.ErrorStore
import app.db.EventStore
import app.db.GcmCommandDao
import app.db.GeoRouteDao
import app.db.InterroganteDao
import app.db.LocationDao
import app.db.LogInOutDao
import app.db.MscDatabase
import app.db.OrderDatabase
import app.db.ScheduleDao
import app.db.SettingsDao
import app.db.SurveyDao
import app.db.TaskRepository
import app.db.UsageRepository
import app.db.UserRepository
import com.quavebex.corp.msc15.checkInOut.dao.CheckInOutRepository
import app.db.prefs.PreferenceWriter
import app.records.ContactRecord
import app.records.RouteRecord
import app.sync.remote.AccountSync
import app.sync.remote.ActivitySync
import app.sync.remote.AppointmentSync
import app.sync.remote.ChatSync
import app.sync.remote.ContactSender
import app.sync.remote.ErrorReporter
import app.sync.remote.GeoSyncClient
import app.sync.remote.GeofenceSync
import app.sync.remote.OrdersSync
import app.sync.remote.ProductSync
import app.sync.remote.ServerSyncTask
import app.sync.remote.SupervisorSync
import app.sync.remote.SurveySyncService
import app.sync.remote.TaskSync
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.FirebaseApp
import com.quavebex.corp.msc15.actions.ServerEnvironment
import com.quavebex.corp.msc15.actions.StartupChecks
import com.quavebex.corp.msc15.logging.CrashlyticsLogTree
import com.quavebex.corp.msc15.location.Logistica.srvLocation
import com.quavebex.entidades.InterroganteData
import com.quavebex.entidades.pojo.FirebaseChat
import com.quavebex.notificationupdate.UpdateNotifier
import com.quavebex.util.DozeAlarmScheduler
import corp.msc.pro.R
import java.io.File
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * The Application: creates the app's stores and sync clients once and hands them to the screens,
 * services and receivers, and holds the process-wide state they share.
 */
class appPedidos : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(homeScreenTracker)
        // Errors and debug lines go to Crashlytics, where the build has a Firebase project configured
        if (FirebaseApp.getApps(this).isNotEmpty()) Timber.plant(CrashlyticsLogTree())
        // The daily "update from Play Store" notification, while the server publishes a newer version there
        UpdateNotifier.createChannel(this)
        if (StartupChecks.isStoreUpdatePending(this)) UpdateNotifier.registerNotification(this) else UpdateNotifier.cancelFirstAlarm(this)
    }

    // Local stores, one instance each, opened on first use.
    val orderDatabase: OrderDatabase by lazy { OrderDatabase(this) }
    val agendaDao: AgendaDao by lazy { AgendaDao(this) }
    val chatDao: ChatDao by lazy { ChatDao(this) }
    val dataDao: DataDao by lazy { DataDao(this) }
    val taskRepository: TaskRepository by lazy { TaskRepository(this) }
    val alarmDao: AlarmDao by lazy { AlarmDao(this) }
    val scheduleDao: ScheduleDao by lazy { ScheduleDao(this) }
    val gcmCommandDao: GcmCommandDao by lazy { GcmCommandDao(this) }
    val logInOutDao: LogInOutDao by lazy { LogInOutDao(this) }
    val userRepository: UserRepository by lazy { UserRepository(this) }
    val errorsDb: ErrorStore by lazy { ErrorStore(this) }
    val eventStore: EventStore by lazy { EventStore(this) }
    val coordinateStore: CoordinateStore by lazy { CoordinateStore(this) }
    val usageRepository: UsageRepository by lazy { UsageRepository(this) }
    val parameterStore: CompanyParamsStore by lazy { CompanyParamsStore(this) }
    val locationDao: LocationDao by lazy { LocationDao(this) }
    val geoRouteDao: GeoRouteDao by lazy { GeoRouteDao(this) }
    val surveyDao: SurveyDao by lazy { SurveyDao(this) }
    val contactDao: ContactDao by lazy { ContactDao(this) }
    val settingsDao: SettingsDao by lazy { SettingsDao(this) }
    val checkInOutRepository: CheckInOutRepository by lazy { CheckInOutRepository(this) }

    // Web-service clients, one per server folder. They are made for the selected server and made
    // anew after applyServerSelection.
    private val clients = HashMap<Class<*>, Any>()

    private fun <T : Any> client(type: Class<T>, create: () -> T): T = synchronized(clients) {
        type.cast(clients.getOrPut(type, create))!!
    }

    val webService: ServerSyncTask get() = client(ServerSyncTask::class.java) { ServerSyncTask(this) }
    val accountsSync: AccountSync get() = client(AccountSync::class.java) { AccountSync(this) }
    val activitiesSync: ActivitySync get() = client(ActivitySync::class.java) { ActivitySync(this) }
    val appointmentsSync: AppointmentSync get() = client(AppointmentSync::class.java) { AppointmentSync(this) }
    val chatSync: ChatSync get() = client(ChatSync::class.java) { ChatSync(this) }
    val contactSender: ContactSender get() = client(ContactSender::class.java) { ContactSender(this) }
    val errorsSync: ErrorReporter get() = client(ErrorReporter::class.java) { ErrorReporter(this) }
    val locationService: GeoSyncClient get() = client(GeoSyncClient::class.java) { GeoSyncClient(this) }
    val geofenceService: GeofenceSync get() = client(GeofenceSync::class.java) { GeofenceSync(this) }
    val ordersSync: OrdersSync get() = client(OrdersSync::class.java) { OrdersSync(this) }
    val productDetails: ProductSync get() = client(ProductSync::class.java) { ProductSync(this) }
    val supervisor: SupervisorSync get() = client(SupervisorSync::class.java) { SupervisorSync(this) }
    val surveySyncService: SurveySyncService get() = client(SurveySyncService::class.java) { SurveySyncService(this) }
    val tasksSync: TaskSync get() = client(TaskSync::class.java) { TaskSync(this) }

    /** The server chosen at start-up (or on the developer screen) takes effect for every client. */
    fun applyServerSelection() {
        synchronized(clients) { clients.clear() }
    }

    /**
     * The server environment: the stored MSC_SERVER_ID, else the candidate being probed
     * (MSC_SERVER_TEMP_<env>), else the dynamic server.
     */
    fun getServerEnvironment(): ServerEnvironment {
        val code = AppComponents.dialogs.getDbLong(this, "MSC_SERVER_ID")
        if (code != 0L) return ServerEnvironment.fromCode(code.toInt())
        return ServerEnvironment.values().firstOrNull { preferenceStore.getBoolean("MSC_SERVER_TEMP_$it", false) }
            ?: ServerEnvironment.dinamicServer
    }

    /** The app's preference store (flags, numbers and texts by key). */
    val preferenceStore: PreferenceWriter by lazy { PreferenceWriter(this) }

    private var lineActive: Boolean? = null

    /** Whether the device/line is active on the server, as the last device-status check said. */
    fun isLineActive(): Boolean = lineActive ?: preferenceStore.getBoolean("isActiveLine", false).also { lineActive = it }

    fun setLineActive(value: Boolean) {
        lineActive = value
    }

    /** The subscription package the server gave the device (IdPaquete). */
    fun getPackageId(): Int = preferenceStore.getString("IdPaquete").toIntOrNull() ?: 0

    fun setPackageId(id: Int) {
        preferenceStore.putInt("IdPaquete", id)
    }

    fun setPackageActive(active: Boolean) {
        preferenceStore.putInt("isActivePaquete", if (active) 1 else 0)
    }

    /** Whether a user signed in on this device and has not logged out. */
    fun isLoggedIn(): Boolean = preferenceStore.getBoolean("loggedIn", false)

    fun setLoggedIn(value: Boolean) {
        preferenceStore.putInt("loggedIn", if (value) 1 else 0)
    }

    /** Set when this run's user came in through the login screen. */
    var fromLogin = false

    /** Whether the device was activated with its verification key (set by the activation flow). */
    fun isActivated(): Boolean = preferenceStore.getBoolean("isActivated", false)

    fun setActivated(value: Boolean) {
        preferenceStore.putInt("isActivated", if (value) 1 else 0)
    }

    /** The server ambient the activation assigned. */
    fun setAmbient(ambient: Int) {
        preferenceStore.putInt("ambient", ambient)
    }

    /** Whether this user's data was synchronized, so a login can go straight to the home screen. */
    fun isSessionActive(): Boolean = preferenceStore.getBoolean("sessionActive", false)

    fun setSynchronized(value: Boolean) {
        preferenceStore.putInt("sessionActive", if (value) 1 else 0)
    }

    /** Whether the subscription package of the device is active (device-status check). */
    fun isConfigured(): Boolean = preferenceStore.getBoolean("isActivePaquete", false)

    /** Forgets the device validation, so the next start checks the device status again. */
    fun resetValidation() {
        AppComponents.dialogs.setActiveLine(this, false)
        setPackageActive(false)
    }

    /** False when Android restored a screen in a new process and there is no session user. */
    fun isInitialized(): Boolean = currentUser != null

    /** Frees memory SQLite holds but does not need, while a screen waits for the user. */
    fun releaseResources() {
        SQLiteDatabase.releaseMemory()
    }

    // App update state (vas/corp/update): the version the server offers, the update being
    // installed and the version that was running when it started.
    fun setVersionWeb(version: String) {
        preferenceStore.putString("versionWeb", version)
    }

    /** The newest version the server offers; older versions are asked to update. */
    fun getMinimumVersion(): String = preferenceStore.getString("versionWeb").ifEmpty { "0" }

    fun getPendingUpdateUrl(): String = preferenceStore.getString("updateUrl")

    fun setLastUpdate(url: String) {
        preferenceStore.putString("updateUrl", url)
    }

    fun getStoredVersion(): String = preferenceStore.getString("storedVersion")

    fun setStoredVersion(version: String) {
        preferenceStore.putString("storedVersion", version)
    }

    fun isUpdatePending(): Boolean = preferenceStore.getBoolean("updateRequired", false)

    fun setUpdateRequired(required: Boolean) {
        preferenceStore.putInt("updateRequired", if (required) 1 else 0)
    }

    /** When the last full synchronization ran (yyyy-MM-dd HH:mm:ss), or "" before the first. */
    val lastSyncDate: String get() = preferenceStore.getString("lastSyncDate")

    /** The background full sync is about to start: the next one is counted from now. */
    fun prepareSync() {
        preferenceStore.putString("lastSyncDate", AppComponents.dialogs.formatDateTime(Date()))
    }

    /** A full synchronization finished. */
    fun onSyncFinished() {
        preferenceStore.putString("lastSyncDate", AppComponents.dialogs.formatDateTime(Date()))
    }

    /**
     * The user of the session (TMPUSR), read from the database when not set in this process. The
     * synced Realtime Database references follow it.
     */
    var currentUser: ContactRecord? = null
        get() {
            if (field == null) currentUser = userRepository.tempUser
            return field
        }
        set(value) {
            field = value
            if (value != null && value.id != syncedRefsUserId) restartFirebaseReferences(value.id)
        }

    /** Reads the session user again, after a sync or a login changed it. */
    fun refreshData() {
        currentUser = userRepository.tempUser
    }

    /** The route/setup record of the signed-in user. */
    var currentRoute: RouteRecord? = null

    // Realtime Database references kept synced for the session user: the nodes of the five command
    // types whose syncs refresh the modules (1 appointments, 2 contacts, 3 tasks, 4 products,
    // 5 accounts). frmSplash applies the server's keep-synced flag to them after the login step.
    @JvmField var firstSyncedRef: DatabaseReference? = null
    @JvmField var secondSyncedRef: DatabaseReference? = null
    @JvmField var thirdSyncedRef: DatabaseReference? = null
    @JvmField var fourthSyncedRef: DatabaseReference? = null
    @JvmField var fifthSyncedRef: DatabaseReference? = null

    private var syncedRefsUserId = 0

    /**
     * Points the synced references at the command nodes of the user (again, after a connection
     * change) and applies the stored keep-synced flag to them.
     */
    fun restartFirebaseReferences(userId: Int) {
        val database = FirebaseDatabase.getInstance()
        val keepSynced = AppComponents.dialogs.getStringPref(this, getString(R.string.KEY_FIREBASE_KEEP_SYNC)) == "1"
        firstSyncedRef = database.getReference("MstComandos/$userId/1")
        secondSyncedRef = database.getReference("MstComandos/$userId/2")
        thirdSyncedRef = database.getReference("MstComandos/$userId/3")
        fourthSyncedRef = database.getReference("MstComandos/$userId/4")
        fifthSyncedRef = database.getReference("MstComandos/$userId/5")
        listOf(firstSyncedRef, secondSyncedRef, thirdSyncedRef, fourthSyncedRef, fifthSyncedRef)
            .forEach { it?.keepSynced(keepSynced) }
        syncedRefsUserId = userId
    }

    /** Writes a chat message under [path] (e.g. "MstMensajes/"), in the receiver's node, keyed by its mobile id. */
    fun pushFirebaseChat(receiverId: Int, chat: FirebaseChat, mobileId: String, path: String): Boolean =
        try {
            FirebaseDatabase.getInstance().getReference(path).child(receiverId.toString()).child(mobileId).setValue(chat)
            true
        } catch (e: Exception) {
            Timber.e(e)
            false
        }

    // Check-in settings (PRMCHECK) read once and kept for the process.
    /** Set once the extend-schedule flag was read from the database. */
    @JvmField var scheduleLoaded = false

    /** Whether due checks are finished automatically (PRMCHECK autoFin). */
    @JvmField var autoFinish = false

    /** Whether a missing schedule may be extended (PRMCHECK ext); setting it marks the settings loaded. */
    var extendSchedule = false
        set(value) {
            field = value
            scheduleLoaded = true
        }

    /** The check-in settings may have changed: the next check reads them from the database again. */
    fun loadConfiguration() {
        scheduleLoaded = false
    }

    /** Check-in schedules state of the last send: whether some are pending and whether the last one ended the day. */
    @JvmField var horariosPendientes = false
    @JvmField var horarioFinal = false

    /** The account chosen in the account picker (frmListaCuentasActivity); "0" when none was picked. */
    @JvmField var clienteSeleccionadoId = "0"
    @JvmField var clienteSeleccionadoNombre = ""

    /** The network type (NetworkStatus code) when the home screen opened. */
    var connectionMode = 0

    private var openHomeScreens = 0

    /** Whether the home screen is open, so a notification can hand its data to it. */
    var isAppRunning = false

    private val homeScreenTracker = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity is frmPrincipal) {
                openHomeScreens++
                isAppRunning = true
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activity is frmPrincipal && --openHomeScreens <= 0) {
                openHomeScreens = 0
                isAppRunning = false
            }
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * After a boot: the alarms are armed again and, while the line is active, the location
     * service starts marked as started by the boot, so it resumes sending positions once online.
     */
    fun onDeviceBoot() {
        DozeAlarmScheduler.getInstance(this).initDozeAlarm()
        if (isLineActive()) {
            val intent = Intent(this, srvLocation::class.java).putExtra("bcrMBt.nRcv", true)
            AppComponents.device.startService(this, intent, true)
        }
    }

    /** The device shuts down while tracking: the positions not yet sent are handed to the send service. */
    fun onDeviceShutdown() {
        coordinateStore.sendPendingCoordinates(this)
    }

    /** Arms the keep-alive alarm again for the doze interruption level the server set. */
    fun handleDozeMode() {
        DozeAlarmScheduler.getInstance(this).restartDozeAlarm()
    }

    /**
     * What the server has to send for a download table (CUENTAS_ASIG, PRODUCTOS or LISTA_PRECIO),
     * asked with the marks kept here: [active count, changed count, new marks..., then the ids of
     * the warehouses with changed products].
     */
    fun getReplicationInfo(context: Context, table: String): MutableList<Long> {
        var assigned = 0L
        var version = 0L
        var updated = 0L
        when (table) {
            "CUENTAS_ASIG" -> currentUser?.let {
                val marks = dataDao.getVerFechas(it.id)
                updated = marks[0]
                assigned = marks[1]
            }
            "PRODUCTOS" -> orderDatabase.query("SELECT FechaNumericaAsignacion, FechaNumericaDetAlmacen FROM VERPRODS")?.let {
                if (it.moveToFirst()) {
                    assigned = it.getLong(0)
                    updated = it.getLong(1)
                }
                it.close()
            }
            "LISTA_PRECIO" -> version = orderDatabase.getMaxDate("tblDetListaPrecio")
        }
        return webService.countRecordsV2(assigned, version, updated, table, context)
    }

    /**
     * Deletes the files of a command type older than [days] days from the session user's folder
     * [folder] (e.g. "MstComandos/"), beside the ones MscUtils.writeFileToObb writes.
     */
    fun purgeOldFiles(days: Int, type: String, folder: String) {
        val user = currentUser ?: return
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) filesDir else Environment.getExternalStorageDirectory()
        val cutoff = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000
        File(base, "Android/obb/system/$packageName/${user.id}$folder").listFiles()
            ?.filter { it.isFile && it.name.startsWith(type) && it.lastModified() < cutoff }
            ?.forEach { it.delete() }
    }

    /**
     * A device-status question (interrogante) the server sent: kept once in INTERROGANTE with the
     * device's state now, for GeoSyncClient.sendInterrogations to answer.
     */
    fun saveCommand(id: Int, userId: Int) {
        val dao = InterroganteDao(MscDatabase.getInstance(this))
        if (dao.existsInterrogante(id)) return
        val location = AppComponents.location.getLocationInfo(this)
        val data = InterroganteData()
        data.id = id
        data.bateria = AppComponents.network.getBatteryLevel(this)
        data.wifiOnline = if (AppComponents.network.isWifiActive(this)) 1 else 0
        data.dataOnline = if (AppComponents.network.isNetworkAvailable(this)) 1 else 0
        data.idTipoData = AppComponents.network.getNetworkType(this)
        data.esGPS = if (AppComponents.network.isGpsEnabled(this)) 1 else 0
        data.latitud = location.latitude
        data.longitud = location.longitude
        data.altitud = location.altitude
        data.fechaCoordenada = location.timestamp
        data.fechaMovil = AppComponents.dates.getLocalDateTime()
        data.version = AppComponents.device.getAppVersion(this)
        data.versionSO = AppComponents.device.getAndroidVersion()
        data.marcaDispositivo = AppComponents.device.getBrand()
        data.modeloDispositivo = AppComponents.device.getModel()
        data.esModoAvion = if (AppComponents.device.isAirplaneModeOn(this)) 1 else 0
        dao.saveInterrogante(data, userId)
    }

    companion object {
        /** The running Application, set in onCreate. */
        @JvmField var instance: appPedidos? = null

        /** Breadcrumb: the screen or method the app is in, written to error reports. */
        @JvmField var currentMethod: String = ""

        /** The Base64 alphabet of app.codec.Base64Codec. */
        @JvmField val base64Chars: CharArray =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray()

        /** The screen in front, for the notification and dialog helpers. */
        @JvmField var currentActivity: Activity? = null

        // Guards that stop a second run of a sync step while one is in progress.
        @JvmField var sendingAppLogs = false
        @JvmField var labelsRunning = false
        @JvmField var installLogRunning = false
        @JvmField var clientFilesRunning = false
        @JvmField var geofenceRunning = false
        @JvmField var checkInRunning = false
        @JvmField var activitiesRunning = false
        @JvmField var warehousesRunning = false
        @JvmField var receivablesRunning = false
        @JvmField var accountsRunning = false
        @JvmField var discountCatRunning = false
        @JvmField var productDiscountsRunning = false
        @JvmField var priceListRunning = false
        @JvmField var formsRunning = false
        @JvmField var sendAccountsRunning = false
        @JvmField var geolocationRunning = false
        @JvmField var locationRunning = false
        @JvmField var photosRunning = false
        @JvmField var chatsRunning = false
        @JvmField var ordersRunning = false
        @JvmField var branchesRunning = false
        @JvmField var tasksRunning = false
        @JvmField var productsRunning = false
        @JvmField var alertsRunning = false
        @JvmField var sendingData = false
        @JvmField var sendingChat = false
        @JvmField var sendingComments = false
        @JvmField var sendingDocuments = false
        @JvmField var sendingInventory = false
        @JvmField var sendingReports = false
        @JvmField var sendingSurveys = false

        // Download progress of the full sync.
        @JvmField var downloadedRecords = 0
        @JvmField var lastAccountsDate: Long = 0
        @JvmField var lastAccountAssignmentDate: Long = 0

        // Chat screen state.
        @JvmField var chatVisible = false
        @JvmField var activeContactId = 0

        /** Whether the session is kept between starts ("remember me"). */
        @JvmField val rememberSession = AtomicBoolean(false)

        /** Set by the enterprise sync when the company answers 1 to the Eij flag. */
        @JvmField var eij = false

        @JvmStatic fun setEij(value: Boolean) {
            eij = value
        }

        /** True when the running app has no session user loaded. */
        @JvmStatic fun needsRefresh(context: Context): Boolean =
            (context.applicationContext as appPedidos).currentUser == null

        /** The Play-services check at start-up applies to copies installed from the Play Store. */
        @JvmStatic fun skipPlayServicesCheck(context: Context): Boolean =
            try {
                !AppComponents.device.isInstalledFromPlayStore(context)
            } catch (e: Exception) {
                false
            }

        @JvmStatic fun setCurrentActivity(activity: Activity?) {
            currentActivity = activity
        }

        @JvmStatic fun hideKeyboard(activity: Activity?) {
            val view = activity?.currentFocus ?: return
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
