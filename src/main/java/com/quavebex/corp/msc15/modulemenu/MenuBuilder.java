/*
 * Builds and drives a screen's module menu. It fills the navigation drawer list, the left and
 * right header strips, the bottom bar and a reorderable grid from module lists and themes read
 * from the order database, and it turns a tapped module into an activity launch. The constructor
 * stores the views, may insert a store-update module and prepares the update dialog. setup then
 * loads the session extras and registers the broadcast receiver, and initMenu runs InitTask, whose
 * onPostExecute broadcasts "cambiarPaquete" so that the receiver calls refreshDrawer. Every launch
 * passes through createIntentFor, which checks the enabled list and the module state, and then
 * through startIntent, which attaches the session extras; a separate check-in task swaps the grid
 * for a status panel.
 */
package com.quavebex.corp.msc15.modulemenu;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.quavebex.corp.orders.AboutActivity;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.msc15.actividades.Activity.frmListaActividades;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.actions.StartupChecks;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.chat.activityMasterChat;
import com.quavebex.corp.msc15.checkInOut.CheckInOutManager;
import com.quavebex.corp.msc15.checkInOut.CheckInOutPreferences;
import com.quavebex.corp.msc15.checkInOut.frmCheckInOutActivity;
import com.quavebex.corp.msc15.cuentas.frmCuentasActivity;
import com.quavebex.corp.msc15.developer.frmDeveloperActivity;
import com.quavebex.corp.orders.frmAjustes;
import com.quavebex.corp.orders.frmListaTareas;
import com.quavebex.corp.orders.frmLogin;
import com.quavebex.corp.orders.frmPrincipal;
import com.quavebex.corp.orders.frmSincroniza;
import com.quavebex.corp.orders.frmdatausage;
import com.quavebex.corp.msc15.geofoto.frmGeoFotosActivity;
import com.quavebex.corp.msc15.kpidashboard.KPIDashboardActivity;
import com.quavebex.corp.msc15.menu.dynamicgrid.DynamicGridView;
import com.quavebex.corp.msc15.modulemenu.MenuPosition.MenuTheme;
import com.quavebex.corp.msc15.monitoreo.MonitoreoActivity;
import com.quavebex.corp.msc15.pedidos.frmPedidosMaster;
import com.quavebex.corp.msc15.productos.Activity.frmListaProductos;
import com.quavebex.corp.msc15.rutas.frmRutasActivity;
import com.quavebex.corp.msc15.services.itsrvInicioCierreSesion;
import com.quavebex.encuestasV2.frmEncuestasActivity;
import com.quavebex.vas.corp.update.apk.VersionChecker;
import app.records.ContactRecord;
import app.records.RecordCounter;
import app.records.RouteRecord;

import corp.msc.pro.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MenuBuilder implements ModuleSelectListener {

	/**
	 * Counter built by InitTask from the session user id and state, then passed to every
	 * getModules call; it is null until InitTask has run.
	 */
	private RecordCounter dataSession;
	private ModuleGridAdapter gridAdapter;
	/**
	 * Drawer module list, indexed by the position that onModuleSelected receives; refreshDrawer
	 * replaces it each time the drawer is rebuilt.
	 */
	private List<Module> modules;
	private DynamicGridView gridView;
	private ListView navList;
	private DrawerLayout drawerLayout;
	private LinearLayout profileLayout;
	private LinearLayout leftHeader;
	private LinearLayout rightHeader;
	private LinearLayout bottomMenu;
	private LinearLayout syncLayout;
	private LinearLayout expandedMenu;
	private TextView nameView;
	private TextView userNameView;
	/**
	 * Section of the screen that hosts this menu; createIntentFor returns null for it, so tapping
	 * it never relaunches the current screen.
	 */
	private Section initialModule;
	/**
	 * Null until loadModules runs; createIntentFor and styleMenuItem call contains on it, so
	 * loadModules must have run before either is used.
	 */
	private List<Section> enabledModules = null;
	private appPedidos app;
	private Context context;
	private Activity activity;
	private CircleImageView avatar;
	/**
	 * Created when the menu is constructed; the logout path removes all of its pending callbacks
	 * before leaving the screen.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only by the logout confirmation; LogInOutTask shows and later dismisses its progress
	 * dialog only when this is true.
	 */
	private boolean logoutRequested = false;
	/**
	 * Result of the last alert send; AlertTask skips sending while it is true, and onPostExecute
	 * resets it to false after reporting success.
	 */
	private boolean alertSent = false;
	/**
	 * Filled by setup and then read by InitTask and merged into every launched intent; it stays
	 * empty when there is no temporary user.
	 */
	private Bundle sessionExtras;
	private Dialog updateDialog;
	/**
	 * Registered on the application context, so it keeps receiving until unregisterReceiver2 runs,
	 * even across configuration changes of the activity.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any failure while refreshing or closing is logged under the current method tag
			// instead of escaping onReceive.
			try {
				if(intent.getAction() != null) {

					switch (intent.getAction()) {
						case "cambiarPaquete":
							// Menu modules packages changed
							appPedidos.currentMethod = "MenuBuilder.brdcambiarPaquete.onReceive(Context context, Intent intent)";
							Timber.i("brdcambiarPaquete.initTodosLosMenu");
							refreshDrawer();
							break;
						case "brcPrincipalRefrescaContador":
						case "cambiarConteoChat":
							// Update count for the menu modules
							appPedidos.currentMethod = "MenuBuilder.brdConteoChat.onReceive(Context context, Intent intent)";
							Timber.i("nuevo chat");
							(new InitTask()).execute();
							break;
						case "cerrandoAplication":
							//Action by the app, to close session
							appPedidos.currentMethod = "MenuBuilder.brdreceiver.onReceive(Context context, Intent intent)";
							// Resources are released before the activity finishes, because finish
							// only schedules the teardown.
							app.releaseResources();
							activity.finish();
							break;
					}
				}
			}catch (Exception e){
				AppComponents.errorReporter.writeLog(appPedidos.currentMethod, e.toString());
			}
		}
	};

	/* Checkin */
	boolean checkInActive = false;
	/**
	 * True while the check-in panel replaces the grid; showGridMode and toggleCheckInPanel read it
	 * to decide whether a slide animation belongs to a real transition.
	 */
	public boolean gridExpanded = false;
	TextView checkInTitle;
	TextView checkInDescription;
	TextView checkInAddress;
	TextView checkInDuration;
	TextView checkInDistance;
	Button stopCheckInButton;
	Button ignoreCheckInButton;

	/**
	 * MenuBuilder constructor
	 *
	 * @param context       the app's context
	 * @param module        the initial module in wich the menu is being displayed
	 * @param myDrawerLayout the app's DrawerLayout listview container
	 */
	public MenuBuilder(final Context context,
					   Section module,
					   DrawerLayout myDrawerLayout,
					   LinearLayout profileLayout,
					   NavigationView navigationView,
					   ListView lista,
					   CircleImageView avatar,
					   LinearLayout leftLita,
					   LinearLayout topLista,
					   LinearLayout gridLista,
					   DynamicGridView gridView,
					   LinearLayout syncLayout, LinearLayout expandedMenu,
					   TextView nameView, TextView userNameView) {
		// The context must be an Activity, and its application context must be appPedidos;
		// otherwise the casts below throw ClassCastException.
		initialModule     = module;
		drawerLayout      = myDrawerLayout;
		this.leftHeader   = leftLita;
		this.profileLayout=profileLayout;
		this.rightHeader  = topLista;
		this.bottomMenu   = gridLista;
		this.navList      = lista;
		this.gridView     = gridView;
		app               = (appPedidos) context.getApplicationContext();
		this.context      = context;
		this.activity     = (Activity)context;
		this.avatar       = avatar;
		this.syncLayout   = syncLayout;
		this.expandedMenu = expandedMenu;
		this.nameView     = nameView;
		this.userNameView = userNameView;

		/* Checkin */
		if(expandedMenu != null) {
			// The check-in views are looked up only when an expanded panel exists; otherwise they
			// stay null and toggleCheckInPanel returns early because expandedMenu is null.
			checkInTitle       = activity.findViewById(R.id.tvTituloCheck);
			checkInDescription = activity.findViewById(R.id.tvDescripcionCheck);
			checkInAddress     = activity.findViewById(R.id.tvDireccionCheck);
			checkInDuration    = activity.findViewById(R.id.tvDuracionCheck);
			checkInDistance    = activity.findViewById(R.id.tvDistanciaCheck);
			stopCheckInButton  = activity.findViewById(R.id.btnDetenerCheck);
			ignoreCheckInButton= activity.findViewById(R.id.btnIgnorarCheck);
		}

		// When a store update is pending, an update module is written into both module tables and
		// into the right header configuration with order 0 and the visible-active state, so
		// buildMenuZone later draws it as a header icon. The JSON object only carries values that
		// are read straight back.
		if(StartupChecks.isStoreUpdatePending(context)) {
			final JSONObject object = new JSONObject();
			try {
				object.put("IdModuloMovil", Section.ActualizacionPS.getCode());
				object.put("NombreModulo",Section.ActualizacionPS.name());
				object.put("ImagenModulo", "actualizarps");
				object.put("Activo", true);
				object.put("IdContenedor", MenuPosition.CabeceraRight.getCode());
				object.put("IdPaquete", 3);
				object.put("Orden", 0);
				object.put("Estado", Module.ModuleState.visible_activo.getCode());
				// Both saves store 1 here, because Activo is put as true; the two ternaries are
				// written in opposite orders but give the same value.
				app.getOrderDatabase().saveModule(object.getInt("IdModuloMovil"),
						object.getString("NombreModulo"),
						object.getString("ImagenModulo"),
						!object.getBoolean("Activo") ? 0 : 1);
				app.getUsageRepository().saveModule(object.getInt("IdModuloMovil"),
						object.getString("NombreModulo"),
						object.getString("ImagenModulo"),
						object.getBoolean("Activo") ? 1 : 0);
				app.getOrderDatabase().saveMenuConfig(object.getInt("IdModuloMovil"),
						object.getInt("IdContenedor"),
						object.getInt("IdPaquete"),
						object.getInt("Orden"),
						object.getInt("Estado"));
			} catch (JSONException e) {
				// Only a put or get on these literal keys can throw here; the error is printed and
				// the constructor still goes on to build the update dialog.
				e.printStackTrace();
			}
		}

		// The update dialog is built once and reused by setup, showUpdateDialog and the
		// ActualizacionPS menu item; both button listeners receive this builder.
		ConfirmDialogListener confirmDialogListener = new ConfirmDialogListener(this);
		DismissDialogListener dismissDialogListener = new DismissDialogListener(this);
		String dialogTitle = context.getString(R.string.update_dialog_title);
		String dialogMsg = context.getString(R.string.update_dialog_description);
		String negativeButtonText = context.getString(R.string.negative_button_update_text);
		String positiveButtonText = context.getString(R.string.positive_button_update_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

		// Inflated with no parent because the AlertDialog supplies the container once setView is
		// called.
		@SuppressLint("InflateParams")
		View iconDialog = View.inflate(context, R.layout.dialog_icon_layout, null);

		AppCompatImageView imageView = iconDialog.findViewById(R.id.ivIcon);
		AppCompatTextView titleView = iconDialog.findViewById(R.id.tvTitle);
		AppCompatTextView messageView = iconDialog.findViewById(R.id.tvTextMessage);

		imageView.setImageResource(R.drawable.ic_update_circle);
		titleView.setText(dialogTitle);
		messageView.setText(dialogMsg);

		builder.setView(iconDialog);
		builder.setNegativeButton(negativeButtonText, dismissDialogListener);
		builder.setPositiveButton(positiveButtonText, confirmDialogListener);

		updateDialog = builder.create();
	}

	/**
	 * When offline, it dismisses the update dialog, shows a 1500 ms notice and stops. Otherwise it
	 * shows an indeterminate, non-cancelable progress dialog, runs a full sync and then opens the
	 * app's store listing.
	 */
	final void syncWithProgress() {
		if(!AppComponents.dialogs.isOnline(context.getApplicationContext())){
			updateDialog.dismiss();
			AppComponents.dialogs.showTimedDialog("Sin Internet","No tiene habilitada la conexión a internet",activity,1500);
			return;
		}

		final SyncRunner tsk = new SyncRunner(app);
		final ProgressDialog progreso = new ProgressDialog(context);
		progreso.setTitle(R.string.sincronizando);
		progreso.setMessage(context.getString(R.string.sincronizando_message));
		progreso.setIndeterminate(true);
		progreso.setCanceledOnTouchOutside(false);

		progreso.show();

		// The sync runs on a new thread so that runAll stays off the UI thread; the progress
		// dismissal and the store launch follow on that same thread once runAll returns.
		new Thread(new Runnable() {
			public void run() {

				tsk.runAll();
				progreso.dismiss();

				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=corp.msc.pro"));
				context.startActivity(myIntent);
			}
		}).start();
	}

	/**
	 * With a remembered session the task only moves to the background and the user stays logged
	 * in. Otherwise a confirmation is shown, and accepting it runs LogInOutTask with action 0, the
	 * logout.
	 */
	public void handleBackPress(){
		if (appPedidos.rememberSession.get()) {
			activity.moveTaskToBack(true);
			AppComponents.dialogs.showMsgboxInflater(context.getResources().getString(R.string.app_name) + " enviada a segundo plano.", context, activity.getLayoutInflater());
		} else {
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This must be set before execute, because LogInOutTask.onPreExecute reads it
					// to decide whether to show the closing dialog.
					logoutRequested = true;
					(new LogInOutTask()).execute(0);
				}
			};
			AppComponents.dialogs.showConfirmDialog(context.getResources().getString(R.string.app_name), "¿Desea cerrar sesión?", context, activity.getLayoutInflater(), listener);
		}
	}

	/**
	 * Initializes the modules menu and all it's data
	 */
	public void initMenu(){
		(new InitTask()).execute();
	}

	/**
	 * Loads the logged user's session data, sets up the header views and
	 * registers the menu receiver. Must be called before initMenu, since the
	 * init task reads the session extras built here.
	 */
	public void setup() {

		// With no temporary user the bundle stays empty, so the later getInt calls give 0 and
		// getString gives null, and the name view shows no text.
		ContactRecord user = app.getUserRepository().getTempUser();
		sessionExtras = new Bundle();
		if (user != null) {
			// Route parameters are keyed by the user's type; the route notes are stored under
			// "mnd", and the local variable named activity here hides the field.
			RouteRecord route = app.getParameterStore().getParams(user.getType());
			app.setCurrentUser(user);
			app.setCurrentRoute(route);
			String activity = route.getNotes();
			sessionExtras.putInt   ("idu",  user.getId());
			sessionExtras.putInt   ("ide",  user.getType());
			sessionExtras.putString("user", user.getName());
			sessionExtras.putString("pass", user.getPhone());
			sessionExtras.putString("nomc", user.getEmail());
			sessionExtras.putString("mnd",  activity);
			sessionExtras.putInt   ("ida",  user.getState());
			sessionExtras.putInt   ("idp",  user.getPriority());
		}

		if(nameView != null)
			nameView.setText(sessionExtras.getString("nomc"));

		if(profileLayout != null && userNameView != null){
			profileLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(drawerLayout != null)
						drawerLayout.closeDrawer(GravityCompat.START);
				}
			});
			// Pressing colors the profile row with the top theme's selected and shadow colors, and
			// releasing or cancelling restores the accent and icon colors. It returns false so
			// that the click listener still fires and closes the drawer.
			profileLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					MenuPosition.MenuTheme theme = app.getOrderDatabase().getTheme(MenuPosition.TopDefault);
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							profileLayout.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme.selectedColor));
							userNameView.setTextColor(AppComponents.dialogs.parseColorSafe(theme.shadowColor));
							break;
						case MotionEvent.ACTION_UP:
							profileLayout.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme.accentColor));
							userNameView.setTextColor(AppComponents.dialogs.parseColorSafe(theme.iconColor));
							break;
						case MotionEvent.ACTION_CANCEL:
							profileLayout.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme.accentColor));
							userNameView.setTextColor(AppComponents.dialogs.parseColorSafe(theme.iconColor));
							break;
					}
					return false;
				}
			});
		}

		AppComponents.dialogs.loadCompanyLogo(context, app.getParameterStore().getLogo(), avatar);


		// Unregistering first means that a second call to setup does not register the same
		// receiver twice; the failure when it was never registered is caught inside
		// unregisterReceiver2.
		unregisterReceiver2();
		IntentFilter filters = new IntentFilter();
		filters.addAction("cerrandoAplication");
		filters.addAction("cambiarPaquete");
		filters.addAction("brcPrincipalRefrescaContador");
		filters.addAction("cambiarConteoChat");
		AppComponents.device.registerReceiver(context.getApplicationContext(), receiver, filters);

		VersionChecker vc = new VersionChecker(context);

		// Today's midnight is compared with the stored notification date, and the date is
		// overwritten before the dialog shows, so the update prompt appears at most once per day.
		// Example: setup at 09:00 stores today's midnight, and a call at 17:00 finds an equal date
		// and skips the dialog.
		Calendar currentCal = Calendar.getInstance();
		currentCal.set(Calendar.HOUR_OF_DAY, 0);
		currentCal.set(Calendar.MINUTE, 0);
		currentCal.set(Calendar.SECOND, 0);
		currentCal.set(Calendar.MILLISECOND, 0);
		Date currentDate  = currentCal.getTime();

		if(!vc.getNotificationDate().equals(currentDate)) {
			vc.setNotificationDate(currentDate);
			showUpdateDialog();
		}
	}

	/**
	 * Updates the list modules by getting the full module list from the database
	 */
	public void refreshDrawer(){
		// A null list from the database stops the whole redraw; the drawer, the header strips, the
		// bottom bar and the grid are all left as they were.
		List <Section> res = loadModules();
		if(res == null)
			return;

		if(navList != null && drawerLayout != null) {
			MenuTheme theme_top = app.getOrderDatabase().getTheme(MenuPosition.NavigationDrawer);
			// A missing drawer theme or a padding of 0 acts as the off switch and locks the drawer
			// closed; any other padding unlocks it and rebuilds its list.
			if(theme_top == null || theme_top.padding == 0){
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				// The adapter is detached before the list is re-read, so an old adapter never
				// shows a list that no longer matches the modules field.
				navList.setAdapter(null);
				navList.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme_top.primaryColor));
				modules = app.getOrderDatabase().getModules(dataSession, MenuPosition.NavigationDrawer, app.getPackageId());
				if(modules!=null){
					ModuleListAdapter navigationAdapter = new ModuleListAdapter(activity, modules, enabledModules, theme_top,initialModule);
					navigationAdapter.setListener(this);
					navList.setAdapter(navigationAdapter);
				}
			}
		}
		// The three strips are rebuilt after the drawer. The grid is then redrawn with animation
		// true, which also re-applies the check-in panel state.
		buildMenuZone(MenuPosition.CabeceraLeft);
		buildMenuZone(MenuPosition.CabeceraRight);
		buildMenuZone(MenuPosition.BottomMenu);

		updateGridView(true);
	}

	/**
	 * Each call reloads the enabled list from the database; it returns false when no list exists
	 * or when it lacks the Geolocalizacion section.
	 */
	public boolean hasGeolocation(){
		List <Section> res = loadModules();
		if(res == null)
			return false;
		else
			return (enabledModules != null && enabledModules.contains(Section.Geolocalizacion));
	}

	/**
	 * Returns the grid into view and hides the check-in panel; it slides the panel down only when
	 * the panel was showing, always returns true and expects expandedMenu and gridView to be set.
	 */
	public boolean showGridMode(){
		if (gridExpanded) {
			Animation hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
			expandedMenu.startAnimation(hideAnimation);
		}

		gridView.setVisibility(View.VISIBLE);
		expandedMenu.setVisibility(View.GONE);
		gridExpanded = false;
		return true;
	}

	public void showUpdateDialog() {
		// The dialog is shown only while a store update is still pending, so it is skipped once
		// the update has been installed.
		if(!StartupChecks.isStoreUpdatePending(context)) return;
		updateDialog.show();
	}

	/**
	 * Helper method to check exceptions on the broadcast unregistering
	 */
	public void unregisterReceiver2(){
		try{
			// Unregistering uses the application context, like the registration; when the receiver
			// is not registered the exception is logged and ignored.
			context.getApplicationContext().unregisterReceiver(receiver);
		}catch(Exception e){
			Timber.e(e);
		}
	}

	/* Checkin Methods */

	public void refreshCheckInStatus() {
		(new CheckInStatusTask()).execute();
	}

	/**
	 * It shows the panel when checkInActive is true and the grid otherwise. The slide animation
	 * plays only on an actual change, for example from a hidden panel with gridExpanded false to
	 * shown, so repeated calls in the same state do not animate again.
	 */
	public void toggleCheckInPanel() {

		if(expandedMenu == null || gridView == null) return;

		if (checkInActive) {
			if (expandedMenu.getVisibility() == View.GONE && !gridExpanded) {
				Animation showAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
				expandedMenu.startAnimation(showAnimation);
			}

			gridView.setVisibility(View.GONE);
			expandedMenu.setVisibility(View.VISIBLE);
			gridExpanded = true;

		} else {
			if (expandedMenu.getVisibility() == View.VISIBLE && gridExpanded) {
				Animation hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
				expandedMenu.startAnimation(hideAnimation);
			}

			gridView.setVisibility(View.VISIBLE);
			expandedMenu.setVisibility(View.GONE);
			gridExpanded = false;
		}
	}

	/**
	 * Returns true only when the grid was being edited, so that back press ends editing instead of
	 * leaving the screen. Each adapter position is saved as the module's grid order; for example,
	 * after dragging the third item to the front, the items are saved as orders 0, 1, 2 … in their
	 * new displayed order.
	 */
	public boolean handleGridBack() {
		if (gridView != null && gridView.isEditing()) {
			gridView.stopEditing();
			if (gridAdapter != null) {
				for (int i = 0; i < gridAdapter.getCount(); i++) {
					Module module = (Module) gridAdapter.getItem(i);
					app.getOrderDatabase().updateModuleOrder(module.getModuleId(), i, MenuPosition.GridView);
				}
			}
			MenuTheme theme_grid = app.getOrderDatabase().getTheme(MenuPosition.GridView);
			if(theme_grid.padding ==  0){
				gridView.setVisibility(View.INVISIBLE);
			}else{
				// The grid is redrawn without animation, so the check-in panel is not toggled
				// again here.
				updateGridView(false);
			}

			return true;
		}
		return false;
	}

	/**
	 * The animation flag only decides whether toggleCheckInPanel runs first. A missing grid theme
	 * or a padding of 0 hides the grid with INVISIBLE, which keeps its space in the layout.
	 */
	private void updateGridView(boolean animation) {
		if (gridView != null) {
			final MenuTheme theme_grid = app.getOrderDatabase().getTheme(MenuPosition.GridView);
			if(theme_grid == null || theme_grid.padding ==  0){
				gridView.setVisibility(View.INVISIBLE);
				return;
			}

			if (animation) toggleCheckInPanel();

			gridView.setVisibility(View.VISIBLE);
			gridView.setAdapter(null);

			// A dark theme draws a gradient built from the primary color; otherwise the primary
			// color is parsed into a flat background.
			if (theme_grid.dark)
				gridView.setBackgroundDrawable(AppComponents.theme.createGradientBackground(theme_grid.primaryColor));
			else
				gridView.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme_grid.primaryColor));

			final List<Module> modules_grid = app.getOrderDatabase().getModules(dataSession, MenuPosition.GridView, app.getPackageId());

			if (modules_grid != null) {
				gridAdapter = new ModuleGridAdapter(context, modules_grid, enabledModules, 2, gridView, theme_grid);
			}

			gridView.setAdapter(gridAdapter);

			// A tap maps the module id to its section and goes through createIntentFor and
			// startIntent, so disabled or inactive modules show their dialog instead of launching.
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							try {
								Module m = (Module) parent.getAdapter().getItem(position);
								Section section = Section.fromCode(m.getModuleId());
								Intent intent = createIntentFor(section, activity, m.getName());
								startIntent(intent);
							}catch(Exception e){
								Timber.e(e);
							}
						}
					}

			);


			// Drag editing starts only when the theme's editable flag is 1; the long press is
			// consumed either way, so it never also counts as a tap.
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

							if (theme_grid.editable == 1) {
								gridView.startEditing(position);
							}
							return true;
						}
					}

			);

			gridView.setOnDragListener(new DynamicGridView.DragListener() {
				@Override
				public void onDragStarted(int position) {
				}

				@Override
				public void onPositionsChanged(int oldPosition, int newPosition) {
				}

			});

		}
	}

	/**
	 * Returns true when it closed an open drawer, so that the caller can treat the back press as
	 * handled.
	 */
	public boolean closeDrawerIfOpen() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)){
			drawerLayout.closeDrawer(GravityCompat.START);
			return true;
		}

		return false;
	}

	/**
	 * Creates and launches the intent of the module selected in the drawer list
	 *
	 * @param obj the position of the selected module in the drawer list
	 */
	@Override
	public void onModuleSelected(Object obj) {
		try {
			// The listener passes the drawer position as a boxed Integer; it indexes the modules
			// list built in refreshDrawer, and a stale position ends in the catch.
			final int position = (int) obj;
			final Section section = Section.fromCode(modules.get(position).getModuleId());

			if(drawerLayout != null) {
				// When the drawer is open, it is closed first and the launch is posted 200 ms
				// later. Choosing the drawer item itself, or tapping while the drawer is closed,
				// launches at once. With no drawer layout nothing happens.
				if (drawerLayout.isDrawerOpen(Gravity.LEFT) && section != Section.NavigationDrawer) {
					drawerLayout.closeDrawer(GravityCompat.START);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = createIntentFor(section, activity, modules.get(position).getName());
							startIntent(intent);
						}
					}, 200);

				} else {
					Intent intent = createIntentFor(section, activity, modules.get(position).getName());
					startIntent(intent);
				}
			}
		}catch(Exception e){
			Timber.e(e);
		}
	}

	private void buildMenuZone(MenuPosition zone){

		// A zone whose container view was not supplied is skipped entirely.
		if(leftHeader == null && zone == MenuPosition.CabeceraLeft) return;
		if(rightHeader == null && zone == MenuPosition.CabeceraRight) return;
		if(bottomMenu == null && zone == MenuPosition.BottomMenu) return;

		final Context myContext = context;
		final MenuTheme theme = app.getOrderDatabase().getTheme(zone);
		View myView;
		String nombre_menu = "";
		String icon;
		int myResId = R.drawable.footnavigation;
		switch(zone){
			case CabeceraLeft:
				// The headers hide with INVISIBLE and keep their height, while the bottom bar uses
				// GONE and frees its space. In each case the container is cleared before new items
				// are added.
				if(theme == null || theme.padding ==  0){
					leftHeader.setVisibility(View.INVISIBLE);
					return;
				}else{
					leftHeader.setVisibility(View.VISIBLE);
					leftHeader.removeAllViews();
				}
				break;
			case CabeceraRight:
				if(theme == null || theme.padding ==  0){
					rightHeader.setVisibility(View.INVISIBLE);
					return;
				}else{
					rightHeader.setVisibility(View.VISIBLE);
					rightHeader.removeAllViews();
				}
				break;
			case BottomMenu:
				if(theme == null || theme.padding ==  0){
					bottomMenu.setVisibility(View.GONE);
					return;
				}else{
					bottomMenu.setVisibility(View.VISIBLE);
					bottomMenu.removeAllViews();
				}
				break;
		}

		final List<Module> modules = app.getOrderDatabase().getModules(dataSession, zone, app.getPackageId());

		if(modules!=null){
			for(int j = 0; j < modules.size(); j++){
				LayoutInflater inflater = LayoutInflater.from(myContext);

				//check for the desired layout id
				myView = inflater.inflate(R.layout.menupieobj, null);

				if (myView != null) {
					final MenuItemViews myViews = new MenuItemViews();
					myViews.content           = (CardView)  myView.findViewById(R.id.llContent);
					myViews.icon              = (ImageView) myView.findViewById(R.id.iconModulo);
					myViews.name              = (TextView)  myView.findViewById(R.id.nameModule);
					myViews.background        = (FrameLayout)myView.findViewById(R.id.flBackground);
					myViews.starBackground    = (FrameLayout)myView.findViewById(R.id.flBackgroundStar);
					myViews.count             = (TextView)  myView.findViewById(R.id.cantidad);

					try {
						nombre_menu = modules.get(j).getName();

						// Bottom items fill the height and get weight 1, so the bar splits evenly;
						// for example, four modules each take a quarter of its width.
						if (zone == MenuPosition.BottomMenu) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT
							);

							params.weight = 1;
							myView.setLayoutParams(params);
						}

						// Header items wrap their width, get 20 px of side padding and hide their
						// name, so the headers show icons only.
						if (zone == MenuPosition.CabeceraRight ||
								zone == MenuPosition.CabeceraLeft) {

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.MATCH_PARENT
							);

							params.weight = 1;
							myView.setLayoutParams(params);
							myView.setPadding(20, 0, 20, 0);

							myViews.name.setVisibility(View.GONE);
						}

						// The drawable name is "foot" plus the lowercased icon name; for example,
						// the update module's "actualizarps" becomes "footactualizarps", which the
						// rotation check below compares against.
						icon = "foot" + modules.get(j).getIcon().toLowerCase();
						myResId = myContext.getResources().getIdentifier(icon, "drawable", myContext.getPackageName());
						// The order value is shown as the badge count: 7 shows "7" and 150 shows
						// "99+", while 0 or less hides the badge background.
						if(modules.get(j).getOrder() > 0){
							if(modules.get(j).getOrder() > 99){
								myViews.count.setText("99+");
							}else{
								myViews.count.setText(String.valueOf(modules.get(j).getOrder()));
							}
						}else{
							myViews.background.setVisibility(View.INVISIBLE);
						}

						styleMenuItem(myViews, modules.get(j).getModuleId(), modules.get(j).getState(), theme);
					} catch (Exception e) {
						Timber.e(e);
					}


					myViews.icon.setImageResource(myResId);
					if(myResId == R.drawable.footactualizarps){
						// Only the update module's icon gets the rotation, posted so that it runs
						// after the view is attached.
						myViews.icon.post(new IconRotateRunnable(this, myViews.icon));
					}
					myViews.name.setText(nombre_menu);
					// The module id is stored in the tag, and the click listener parses it back
					// into a section.
					myView.setTag(modules.get(j).getModuleId());

					final int sj = j;

					// Pressing applies the theme's pressed colors; releasing restores either the
					// inactive look or the active one from the module's state. It returns false,
					// so the click listener still runs.
					myView.setOnTouchListener(new OnTouchListener() {
						@SuppressWarnings("deprecation")
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							switch (arg1.getAction()){
								case MotionEvent.ACTION_DOWN:
									myViews.content           .setBackground(AppComponents.theme.createPressableBackground(theme.selectedColor));
									myViews.background        .setBackground(AppComponents.theme.createInsetButtonBackground(theme.borderColor));
									myViews.name              .setTextColor (AppComponents.dialogs.parseColorSafe(theme.hoverColor));
									myViews.icon              .setColorFilter(AppComponents.dialogs.parseColorSafe(theme.shadowColor));
									myViews.count             .setTextColor (AppComponents.dialogs.parseColorSafe(theme.foregroundColor));
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
									if(Module.ModuleState.fromCode(modules.get(sj).getState()) != Module.ModuleState.visible_activo) {
										myViews.content    .setBackground(AppComponents.theme.createPressableBackground(theme.defaultColor));
										myViews.name       .setTextColor (AppComponents.dialogs.parseColorSafe("#000000"));
									} else {
										myViews.content    .setBackground(AppComponents.theme.createPressableBackground(theme.accentColor));
										myViews.background .setBackground(AppComponents.theme.createInsetButtonBackground(theme.backgroundImage));
										myViews.name       .setTextColor (AppComponents.dialogs.parseColorSafe(theme.textColor));
									}
									myViews.icon      .setColorFilter(AppComponents.dialogs.parseColorSafe(theme.iconColor));
									myViews.count     .setTextColor (AppComponents.dialogs.parseColorSafe(theme.countColor));
									break;
							}
							return false;
						}
					});

					myView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								Section section = Section.fromCode(Integer.parseInt(arg0.getTag().toString()));
								String moduleName = "";
								// The display name comes from a scan of this zone's modules, and
								// the last module with the same section wins.
								for (int p = 0; p < modules.size(); p++) {
									if (section == Section.fromCode(modules.get(p).getModuleId())) {
										moduleName = modules.get(p).getName();
									}
								}

								Intent intent = createIntentFor(section, activity, moduleName);
								startIntent(intent);
							}catch(Exception e){
								Timber.e(e);
							}
						}
					});

					// The strip background is reset to the same primary color for each added item;
					// the view is added only to the container of its own zone.
					if (zone == MenuPosition.BottomMenu) {
						bottomMenu.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme.primaryColor));
						bottomMenu.addView(myView);
					}
					if (zone == MenuPosition.CabeceraRight){
						rightHeader.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme.primaryColor));
						rightHeader.addView(myView);
					}
					if (zone == MenuPosition.CabeceraLeft){
						leftHeader.setBackgroundColor(AppComponents.dialogs.parseColorSafe(theme.primaryColor));
						leftHeader.addView(myView);
					}

				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void styleMenuItem(MenuItemViews views, int id_modulo, int state, MenuTheme theme){
		views.icon .setColorFilter(AppComponents.dialogs.parseColorSafe(theme.iconColor));

		if(!enabledModules.contains(Section.fromCode(id_modulo)) || Module.ModuleState.fromCode(state) != Module.ModuleState.visible_activo){

			// states with ordinal 3 and 5 hide the star, every other state shows it
			int stateOrdinal = Module.ModuleState.fromCode(state).ordinal();
			if (stateOrdinal != 3 && stateOrdinal != 5) {
				views.content   .setBackground(AppComponents.theme.createPressableBackground(theme.defaultColor));
				views.name      .setTextColor (AppComponents.dialogs.parseColorSafe("#000000"));
				views.background.setVisibility(View.GONE);
				views.starBackground.setVisibility(View.VISIBLE);
			} else {
				views.content   .setBackground(AppComponents.theme.createPressableBackground(theme.defaultColor));
				views.background.setVisibility(View.GONE);
				views.starBackground.setVisibility(View.INVISIBLE);
				views.name      .setTextColor (AppComponents.dialogs.parseColorSafe("#000000"));
			}
		}else {
			views.name      .setTextColor (AppComponents.dialogs.parseColorSafe(theme.textColor));
			views.content   .setBackground(AppComponents.theme.createPressableBackground(theme.accentColor));
			views.count     .setTextColor (AppComponents.dialogs.parseColorSafe(theme.countColor));
			views.background.setBackground(AppComponents.theme.createInsetButtonBackground(theme.backgroundImage));
		}
	}

	/**
	 * Holds the views of one inflated menu item, so the touch listener and styleMenuItem can
	 * recolor them without looking them up again.
	 */
	static class MenuItemViews{
		CardView   content;
		ImageView  icon;
		TextView   name;
		FrameLayout background;
		FrameLayout starBackground;
		TextView   count;
	}

	/**
	 * Loads the modules list from the database
	 *
	 * @return the list of modules, this method is used to define wether the
	 * app must redraw the menu or not
	 */
	public List<Section> loadModules(){
		// As a side effect, this replaces enabledModules, which createIntentFor and styleMenuItem
		// read afterwards.
		enabledModules = app.getOrderDatabase().getMenuModules(app.getPackageId());
		return enabledModules;
	}

	/**
	 * Generates an intent based on the given module id
	 *
	 * @param section the app's module to generate
	 * @param context the activity that launches the module
	 * @param module_name the module's display name
	 * @return Intent with the desired module, the activity
	 * or null if not found
	 */
	public Intent createIntentFor(Section section, Activity context, String module_name){
		// The checks run in order: the current screen gives null; a module missing from the
		// enabled list shows the availability dialog and gives null; an enabled module must also
		// have an active state. Some sections act directly and return null: Alertas sends an
		// alert, NavigationDrawer opens the drawer, CerrarSecion runs the logout path and
		// ActualizacionPS shows the update dialog.
		Intent intent = null;

		if(initialModule.equals(section)){
			return null;
		}
		boolean enabled = enabledModules.contains(section);

		boolean refresh = false;

		if(!enabled) {
			checkModuleAvailable(section, false);

			return null;
		}

		boolean available = checkModuleAvailable(section, true);

		if(!available){
			return null;
		}

		switch(section) {
			case Actividades:

				intent = new Intent(context, frmListaActividades.class);

				break;
			case Tareas:

				intent = new Intent(context, frmListaTareas.class);
				refresh = true;

				break;
			case Cuentas:

				intent = new Intent(context, frmCuentasActivity.class);

				break;
			case Productos:

				intent = new Intent(context, frmListaProductos.class);

				break;
			case Pedidos:

				intent = new Intent(context, frmPedidosMaster.class);
				intent.putExtra("ID_FRAGMENT",100);

				break;
			case Geolocalizacion:

				intent = new Intent(context, frmRutasActivity.class);

				break;
			case Alertas:
				new AlertTask().execute();
				break;
			case Chats:

				intent = new Intent(context, activityMasterChat.class);

				break;
			case Geofotos:

				intent = new Intent(context, frmGeoFotosActivity.class);

				break;
			case FormulariosDinamicos:

				intent = new Intent(context, frmEncuestasActivity.class);

				break;
			case ConsumoDatos:

				intent = new Intent(context, frmdatausage.class);

				break;
			case CheckIn:

				intent = new Intent(context, frmCheckInOutActivity.class);
				refresh = true;

				break;
			case Configuracion:
				intent = new Intent(context, frmAjustes.class);

				break;
			case AcercaDe:

				intent = new Intent(context, AboutActivity.class);

				break;
			case Sincronizar:
				// Sync is refused offline with a 1500 ms notice. Otherwise the receiver is
				// unregistered before the sync screen is returned.
				if(!AppComponents.dialogs.isOnline(this.context.getApplicationContext())){
					AppComponents.dialogs.showTimedDialog("Sin Internet","No tiene habilitada la conexión a internet",context,1500);
					return null;
				}
				intent = new Intent(context, frmSincroniza.class);
				intent.putExtra("fromLogin", false);
				unregisterReceiver2();
				refresh = true;
				break;
			case NavigationDrawer:

				DrawerLayout drawer = drawerLayout;
				if(drawer != null)
					drawer.openDrawer(Gravity.LEFT);

				break;
			case CerrarSecion:
				handleBackPress();
				break;
			case Home:

				intent = new Intent(context, frmPrincipal.class);
				// CLEAR_TOP brings back an existing main screen instead of stacking a new one; the
				// receiver is unregistered before that screen takes over.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.unregisterReceiver2();

				break;
			case Developer :
				intent = new Intent(context, frmDeveloperActivity.class);
				break;
			case KPIDashBoard:
				intent = new Intent(context, KPIDashboardActivity.class);
				break;
			case Monitoreo:
				intent = new Intent(context, MonitoreoActivity.class);
				break;
			case ActualizacionPS:
				if(!StartupChecks.isStoreUpdatePending(this.context)) return null;
				updateDialog.show();
				break;
			default:
				break;
		}

		// Every real intent carries the display name, the section code and the parent-screen code,
		// for the opened screen to read.
		if(intent != null) {
			intent.putExtra("nombreModulo", module_name);
			intent.putExtra("idModulo", section.getCode());
			intent.putExtra("subModulo", ScreenId.ModuloPadre.getCode());
			if (refresh) {
				section.getCode();
				ScreenId.ModuloPadre.getCode();
			}
		}
		return intent;
	}

	/**
	 * Returns true only when avoidDialog is set and the state is visible or invisible active. On
	 * every other path it shows the dialog and returns false; the inactive states get the
	 * "inactive" strings and the others get "not available".
	 */
	private boolean checkModuleAvailable(Section section, boolean avoidDialog){
		Module.ModuleState moduleState = Module.ModuleState.fromCode(
				app.getOrderDatabase().getModuleState(section, app.getPackageId()));
		if((moduleState == Module.ModuleState.invisible_activo ||
				moduleState == Module.ModuleState.visible_activo) && avoidDialog){
			return true;
		}

		String tit   = context.getString(R.string.noDisponibleTitle);
		String mdc   = context.getString(R.string.noDisponible);
		if(moduleState == Module.ModuleState.visibleinactivo ||
				moduleState == Module.ModuleState.inactivo_no_start){
			tit = context.getString(R.string.inactivoTitle);
			mdc = context.getString(R.string.inactivo);
		}

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_principal);

		dialog.show();


		Button declineButton = (Button) dialog.findViewById(R.id.dialog_cancel);
		// if decline button is clicked, close the custom dialog
		Button acceptButton = (Button) dialog.findViewById(R.id.dialog_ok);
		TextView texto1 = (TextView) dialog.findViewById(R.id.txtTitulo);
		TextView texto2 = (TextView) dialog.findViewById(R.id.dialog_info);
		texto1.setText(tit);
		texto2.setText(mdc);

		declineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				dialog.dismiss();
			}
		});

		acceptButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				dialog.dismiss();
				// Accepting closes the dialog and opens the contact web page through ACTION_VIEW.
				Uri webpage = Uri.parse("http://www.vendor.example/#contacto");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
				context.startActivity(myIntent);
			}
		});

		// The key listener returns true for every key, so the dialog consumes all of them; only
		// back dismisses it.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog_a, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});

		return false;
	}

	/**
	 * A null intent is ignored, so callers can pass the result of createIntentFor straight in. The
	 * session extras are merged into the intent before launch.
	 */
	public void startIntent(Intent intent) {
		if(intent != null) {
			intent.putExtras(sessionExtras);
			context.startActivity(intent);
		}
	}

	/**
	 * Action 0 logs out and any other value logs in; see LogInOutTask.
	 */
	public void startLogInOut(int action) {
		(new LogInOutTask()).execute(action);
	}

	/*
		Async Tasks
	 */

	/**
	 * Background task for the menu initialization
	 */
	private class InitTask extends AsyncTask<Void,Void,Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// It returns 0 when the counter cannot be built, but onPostExecute broadcasts the
			// refresh whatever the result.
			int r = 1;
			appPedidos.currentMethod = "MenuBuilder.inicia.doInBackground(Void... params)";
			try {
				/* Prepare dash data */
				dataSession = new RecordCounter(context,
						sessionExtras.getInt("idu"), sessionExtras.getInt("ida"));


			}catch(Exception e){
				AppComponents.errorReporter.writeLog(appPedidos.currentMethod, e.toString());
				r = 0;
			}
			return r;
		}

		@Override
		protected void onPostExecute(Integer i) {
			appPedidos.currentMethod = "MenuBuilder.inicia.onPostExecute(Integer i)";
			Intent intent = new Intent();
			// This broadcast reaches this class's own receiver, which calls refreshDrawer on the
			// main thread.
			intent.setAction("cambiarPaquete");
			app.getApplicationContext().sendBroadcast(intent);

			if(syncLayout != null)
				syncLayout.setEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			// The sync control stays disabled from here until onPostExecute re-enables it, so it
			// cannot be used while init is running.
			if(syncLayout != null)
				syncLayout.setEnabled(false);

			/* Try to hide soft keyboard that may
			 * appear in case edit text still has focus */

			Activity acti = activity;

			InputMethodManager inputManager = (InputMethodManager)
					acti.getSystemService(Context.INPUT_METHOD_SERVICE);


			if (inputManager != null) {

				View currentFocus = acti.getCurrentFocus();

				// When nothing has focus, a fresh View stands in, and its token is null.
				if (currentFocus == null)
					currentFocus = new View(acti);

				inputManager.hideSoftInputFromWindow(
						currentFocus.getWindowToken(), 0);
			}

			// This second pass dereferences getCurrentFocus directly, so a null focus ends in the
			// catch and is only logged.
			try {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}catch(Exception e){
				Timber.e(e);
			}

		}
	}

	private class LogInOutTask extends AsyncTask<Integer,Void,Object>{
		private ProgressDialog progressDialog;
		@Override
		protected Object doInBackground(Integer... params) {
			// Action 0 is logout; onPostExecute then clears the login flag, drops pending handler
			// callbacks, finishes this screen and opens the login screen. Action 1 sets the flag.
			Intent i = new Intent(context, itsrvInicioCierreSesion.class);
			i.putExtra("LogInOut", params[0]);
			// The service receives the same action code that the task returns, and onPostExecute
			// uses that code to pick its path.
			context.startService(i);
			return params[0];
		}

		@Override
		protected void onPostExecute(Object result) {
			appPedidos.currentMethod = "MenuBuilder.registraLogInOut.onPostExecute(Integer i)";


			Integer i = (Integer)result;
			if(i ==  0){
				try {
					// On logout, the flag and the notification are cleared first, then the screen
					// finishes before the login screen opens.
					app.setLoggedIn(false);
					AppComponents.dialogs.clearNotification(context, 1536);

					if (handler != null)
						handler.removeCallbacksAndMessages(null);

					Intent intent = new Intent(context, frmLogin.class);

					activity.finish();
					context.startActivity(intent);

				}catch(Exception e){
					// If any logout step throws, the process is killed.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			} else {
				// The login is logged once: frmPrincipal asks for it only while this is false.
				app.setLoggedIn(true);
			}
			// The closing dialog exists only when onPreExecute created it; a failed dismiss is
			// logged.
			if(logoutRequested){
				try{
					progressDialog.dismiss();
				}catch(Exception e){Timber.e(e);}
			}
		}

		@Override
		protected void onPreExecute() {
			if(logoutRequested) {
				try {
					progressDialog = ProgressDialog.show(context, "", "Cerrando Sesion", true, false);
				} catch (Exception e) {
					Timber.e(e);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private class AlertTask extends AsyncTask<Void,Void,Object>{

		@Override
		protected Object doInBackground(Void... arg0) {

			appPedidos.currentMethod = "MenuBuilder.enviaAlerta.doInBackground(Void... params)";

			boolean res;
			// Nothing is sent while a previous success has not yet been reported; an exception
			// counts as a failed send.
			if(!alertSent){
				try{ res = app.getLocationDao().sendLocationUpdate(context); }catch(Exception e) {
					AppComponents.errorReporter.writeLog(appPedidos.currentMethod, e.toString());
					res = false;
				}
				alertSent = res;
			}

			return 1;
		}

		@Override
		protected void onPostExecute(Object arg0) {

			String titulo;
			String contenido;

			appPedidos.currentMethod = "MenuBuilder.enviaAlerta.onPostExecute(Integer i)";


			// Nothing is shown once the activity is finishing, which keeps the dialogs off a dying
			// window.
			if(!activity.isFinishing()){
				String moduleName = AppComponents.dialogs.getModuleName(context, Section.Alertas);
				boolean sent = alertSent;

				// On success the title carries the uppercased module name and the flag is reset,
				// so the next tap sends again; on failure the name is lowercased for the message.
				if(alertSent){
					titulo = context.getString(R.string.alertaEnviadaTitle) + " " + moduleName.toUpperCase();
					contenido = context.getString(R.string.alertaEnviada);
					alertSent = false;
				}else{
					titulo = context.getString(R.string.alertaError);
					contenido = context.getString(R.string.alertaEnviadaError);
					moduleName = moduleName.toLowerCase();
				}

				// The placeholder text in the message is replaced by the module's display name.
				contenido = contenido.replace(context.getString(R.string.etMdAlertas), moduleName);

				// A failure shows a 4000 ms timed dialog, while a success shows an info box.
				if(!sent) {
					AppComponents.dialogs.showTimedDialog(titulo, contenido, activity, 4000);
				} else {
					AppComponents.dialogs.showInfoBox(titulo, contenido, activity, activity.getLayoutInflater());
				}
			}
		}
		@Override
		protected void onPreExecute() {

			app.getApplicationContext();
			Section.Alertas.getCode();
			ScreenId.ModuloPadre.getCode();
		}
	}

	/**
	 * Checks for a pending check-in and fills the panel. It hides the panel first, reads the three
	 * preference switches in the background, and then shows the panel only when the manager holds
	 * a current check.
	 */
	class CheckInStatusTask extends AsyncTask<Void, Integer, Integer>{

		CheckInOutManager manager = null;
		private CheckInOutPreferences preferences;
		/**
		 * The owning menu, for the stop and ignore buttons of the check-in panel.
		 */
		final MenuBuilder menuBuilder = MenuBuilder.this;

		@Override
		protected Integer doInBackground(Void... voids) {

			Integer res = 0;

			// The manager is created and queried only when at least one of the consult, tour or
			// activity switches is on; otherwise the result stays 0.
			if(preferences.getConsult() || preferences.getTour() || preferences.getActivity()) {

				manager = new CheckInOutManager(context);

				if (manager.getPendingCheck() != null) {
					res = 1;
				}
			}

			return res;
		}

		@Override
		protected void onPreExecute() {
			// The panel is hidden before the check, so a stale check-in is never shown while the
			// task runs.
			checkInActive = false;
			toggleCheckInPanel();

			preferences = new CheckInOutPreferences(context);
		}

		@SuppressLint("SetTextI18n")
		@Override
		protected void onPostExecute(Integer res) {

			if(res == 1) {

				if(manager != null) {
					if (manager.currentCheck != null) {
						checkInActive = true;
						// Type 0 is shown as an active tour with its day order, and any other type
						// as an active activity with its description.
						if (manager.currentCheck.getTipoCheck() == 0) {
							checkInTitle.setText(R.string.checkinout_recorrido_activo);
							checkInDescription.setText(String.format("%s %d", context.getString(R.string.checkinout_recorrido), manager.currentCheck.getOrdenDia()));
						} else {
							checkInTitle.setText(R.string.checkinout_actividad_activa);
							checkInDescription.setText(manager.currentCheck.getDesc());
						}
						checkInAddress.setText(manager.currentCheck.getCuenta());
						checkInDuration.setText(manager.currentCheck.getDuracion() + context.getString(R.string.checkinout_horas));
						checkInDistance.setText(manager.currentCheck.getDistancia());

						// Both panel buttons get listeners that hold this task.
						stopCheckInButton.setOnClickListener(new RetryClickListener(this));
						ignoreCheckInButton.setOnClickListener(new ResetClickListener(this));
					} else
						checkInActive = false;
				} else
					checkInActive = false;
			} else
				checkInActive = false;

			// The final toggle shows the panel only when checkInActive was set above, and
			// otherwise returns the grid.
			toggleCheckInPanel();
		}
	}

}
