package app.sync.remote;

import com.quavebex.corp.orders.AppUsagePrefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.InterruptionLevel;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.servDozeApp;
import com.quavebex.entidades.CompletedGcmTask;
import com.quavebex.entidades.pojo.estadoConsumoWS;
import com.quavebex.vas.corp.update.apk.VersionChecker;

import corp.msc.pro.R;

import app.db.FinishedGcmCommandDao;
import app.db.OrderDatabase;
import app.db.ScheduleDao;
import app.db.SyncEntity;
import app.db.UserRepository;
import app.records.ContactRecord;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tarea de sincronizacion con el servidor web
 */
public class ServerSyncTask extends SyncBase {

	private String baseUrl;

	public ServerSyncTask(appPedidos InActivo) {
		super(InActivo);

		baseUrl = companyId + "MSCGeneral/";
	}

	@SuppressLint("LongLogTag")
	public void sendGcmCommands(Context context) {

		FinishedGcmCommandDao finishedGcmCommandDao = new FinishedGcmCommandDao(context.getApplicationContext());
		ArrayList<CompletedGcmTask> tasks = null;

		try {
			tasks = finishedGcmCommandDao.getPendingFinished();

			if (tasks.size() > 0) {
				String concatenado = "";
				int index = 0;

				for (CompletedGcmTask task : tasks) {
					finishedGcmCommandDao.markAcknowledged(task);

					if (index > 0)
						concatenado += "|";

					concatenado += task.getTypeCommandId() + "," + task.getCommandId();
					index++;
				}

				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("str00", settings.encrypt(userName)));
				nameValuePairs.add(new BasicNameValuePair("str01", concatenado));

				this.methodName = "prcACTCOMGCMMOV";
				this.methodTag = "fnActualizarComandosGcmToServer";
				JSONObject json = callWebService(this.baseUrl, this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa);

				if (json != null) {
					String res = json.get("MstDispositivos").toString();
					JSONArray jsoArray = new JSONArray(res);
					JSONObject json_data;
					int intResultado = 0;
					json_data = jsoArray.getJSONObject(0);
					intResultado = Integer.parseInt(json_data.getString("resultado"));

					if (intResultado == 1) {
						for (CompletedGcmTask task : tasks) {
							finishedGcmCommandDao.markFinished(task);
							finishedGcmCommandDao.deleteFinished(task);
						}
					}
				}
			} else {
				Logger.info("No hay comandos GCM para actualizar");
			}
		} catch (Exception exc) {
			Logger.error(exc);
			for (CompletedGcmTask task : tasks) {
				finishedGcmCommandDao.markPending(task);
			}
		}

	}

	/**
	 * Obtiene la version de la app publicada en el servidor y guarda la configuracion recibida
	 */
	public String checkAppVersion(Context context) {

		String versionAppServidor = "0";

		try {

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
			nameValuePairs.add(new BasicNameValuePair("t_str01", "18"));

			this.methodName = "fnCVRSNAPP_V2";
			this.methodTag = "fnObtVersion";
			JSONObject json = callWebService(this.baseUrl, this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa);

			if (json != null) {

				JSONArray jsonArray = json.getJSONArray("MstVersion");
				JSONObject jsonObject;
				for (int i = 0; i < jsonArray.length(); i++) {

					jsonObject = jsonArray.getJSONObject(i);
					versionAppServidor = jsonObject.getString("Version").replace(",", ".");

					String tempVersion = jsonObject.getString("VersionServicio").replace(",", ".");
					String tempUserFirebase = jsonObject.getString("UsuarioFirebase");
					String tempContraFirebase = jsonObject.getString("ContrasenyaFirebase");
					String tempTypeUpdate = jsonObject.getString("IdTipoActualizacion");
					String tempPackagesInstall = jsonObject.getString("AppIdInstall");
					String tempPackagesUninstall = jsonObject.getString("AppsIdUninstall");

					AppComponents.dialogs.setPreference(context, context.getResources().getString(R.string.KEY_CORREO_FIREBASE), tempUserFirebase);
					AppComponents.dialogs.setPreference(context, context.getResources().getString(R.string.KEY_CONTRASENYA_FIREBASE), tempContraFirebase);
					AppComponents.dialogs.setPreference(context, context.getResources().getString(R.string.KEY_TYPE_UPDATE), tempTypeUpdate);
					AppComponents.dialogs.setPreference(context, context.getResources().getString(R.string.KEY_PACKAGE_PLAY_STORE), tempPackagesInstall);
					AppComponents.dialogs.setPreference(context, context.getResources().getString(R.string.KEY_PACKAGE_UNINSTALL), tempPackagesUninstall);

					VersionChecker versionChecker = new VersionChecker(context);
					versionChecker.setUpdateUrl(jsonObject.getString("UrlArchivo"));
				}

			}
		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		}

		return versionAppServidor;
	}

	public void loadModuleActions(Context context) {

		long lastSync; // Ultima sincronizacion
		try {
			lastSync = AppComponents.dialogs.insertObject(context, SyncEntity.AccionesModulo);

			activity = (appPedidos) context;
			refreshSession(activity);
			this.loadBaseParams();
			this.baseParams.add(new BasicNameValuePair("t_str03", lastSync + ""));

			this.methodName = "getConfRestriccionEventos_1_07_000";
			this.methodTag = "getAccionesPorModulo";

			JSONObject json = callWebService(this.baseUrl, this.methodName, this.baseParams, this.methodTag, Section.Geofence);

			if (json != null) {
				JSONArray jsonArrayAccionesModulo = json.getJSONArray("MstConfRestriccionEventos");
				JSONArray jsonArrayVersion = json.getJSONArray("Version");

				JSONObject jsonObject;

				for (int i = 0; i < jsonArrayAccionesModulo.length(); i++) {
					jsonObject = jsonArrayAccionesModulo.getJSONObject(i);
					activity.getOrderDatabase().saveModuleAction(jsonObject.getInt("IdPaquete"), jsonObject.getInt("IdModuloMovil"), jsonObject.getInt("IdAccion"),
							jsonObject.getInt("IdConfRestriccionEvento"), jsonObject.getInt("Activo"));
				}

				if (jsonArrayVersion.length() > 0) {
					jsonObject = jsonArrayVersion.getJSONObject(0);
					AppComponents.dialogs.updateDbValue(context, SyncEntity.AccionesModulo, jsonObject.getLong("FechaNumerica"));
				}
			}

		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	/**
	 * Metodo para verificar si el dispositivo esta activo
	 */
	public boolean checkDeviceActive(Context context) {

		boolean tempDeviceActive = true;
		try {

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));

			this.methodName = "ped_fCESTDISP";
			this.methodTag = "getEstadoDispositivo";
			JSONObject json = callWebService(this.baseUrl, this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa);

			if (json != null) {

				JSONArray jsonArray = json.getJSONArray("Estado");
				JSONObject jsonObject;
				boolean activeInResponse = false;
				for (int i = 0; i < jsonArray.length(); i++) {

					jsonObject = jsonArray.getJSONObject(i);

					if (jsonObject.getString("key_").trim().equals("ACTIVO")) {
						AppComponents.dialogs.setActiveLine(context, true);

						appPedidos m_appPedidos = (appPedidos) context.getApplicationContext();
						m_appPedidos.setPackageId(jsonObject.getInt("IdPaquete"));
						activeInResponse = true;
					} else {
						Logger.info("rjson->getEstadoDispositivo: Inactivo");
						AppComponents.dialogs.setActiveLine(context, false);
						activeInResponse = false;
					}

				}
				tempDeviceActive = activeInResponse;
			} else {
				tempDeviceActive = false;
			}
		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		}

		return tempDeviceActive;
	}

	/**
	 * Consulta el estado del dispositivo e indica si el servicio respondio
	 */
	public estadoConsumoWS fetchDeviceStatus(Context context) {

		estadoConsumoWS estadoConsumoWS = new estadoConsumoWS();

		try {

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));

			this.methodName = "ped_fCESTDISP";
			this.methodTag = "getEstadoDispositivo";
			JSONObject json = callWebService(this.baseUrl, this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa);
			if (json != null) {

				JSONArray jsonArray = json.getJSONArray("Estado");
				JSONObject jsonObject;
				for (int i = 0; i < jsonArray.length(); i++) {

					jsonObject = jsonArray.getJSONObject(i);

					if (jsonObject.getString("key_").trim().equals("ACTIVO")) {
						AppComponents.dialogs.setActiveLine(context, true);

						appPedidos m_appPedidos = (appPedidos) context.getApplicationContext();
						m_appPedidos.setPackageId(jsonObject.getInt("IdPaquete"));
						estadoConsumoWS.setValorRetornoMetodo(true);
					} else {
						AppComponents.dialogs.setActiveLine(context, false);
						estadoConsumoWS.setValorRetornoMetodo(false);
					}

				}
			}

			if (json == null) {
				estadoConsumoWS.setConsumido(false);
			} else {
				estadoConsumoWS.setConsumido(true);
			}
		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		}

		return estadoConsumoWS;
	}

	/**
	 * Obtiene la fecha del servidor.
	 * 
	 * @return fecha y hora del servidor
	 */
	public String getServerDate(Context context) {
		String fechaServidor = null;

		try {
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			if (((appPedidos) context.getApplicationContext()).isSessionActive()) {
				this.methodName = "GL_prcOH";
				this.methodTag = "getFechaServidorStr";
				String json = webService.sendWithTimeout(this.baseUrl + this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa, 30L);
				if (!json.equals("")) {
					JSONObject jsonObj = new JSONObject(json);
					fechaServidor = jsonObj.get(this.methodName + "Result").toString();
				}
			}
		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		}

		return fechaServidor;
	}

	public void loadMenu(Context context) {
		long lastSync; // Ultima sincronizacion

		lastSync = AppComponents.dialogs.insertObject(context, SyncEntity.MenuMovil);

		try {
			refreshSession((appPedidos) context);
			this.loadBaseParams();
			this.baseParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastSync)));
			this.methodName = "getModuloMovil_1_06_000";
			this.methodTag = "getParamEmpresaMenu";

			JSONObject jsonMenu = callWebService(this.baseUrl, this.methodName, this.baseParams, this.methodTag, Section.DatosEmpresa);

			if (jsonMenu != null) {

				JSONArray jsonArrayPaqueteMovil = jsonMenu.getJSONArray("MstPaqueteMovil");
				JSONArray jsonArrayContenedor = jsonMenu.getJSONArray("MstContendor");
				JSONArray jsonArrayModuloConfigMovil = jsonMenu.getJSONArray("MstModuloConfigMovil");
				JSONArray jsonArrayCatModuloMovil = jsonMenu.getJSONArray("CatModuloMovil");
				JSONArray jsonArrayCatSubMenuModulo = jsonMenu.getJSONArray("CatSubMenuModulo");
				JSONArray jsonArrayVersion = jsonMenu.getJSONArray("MstVersion");

				JSONObject jsonObject;

				if (jsonArrayPaqueteMovil != null && jsonArrayPaqueteMovil.length() > 0) {
					/*
					 * Caso donde la empresa deja de tener algun modulo activo, dejamos el menu vacio para que no vaya a abrir otros formularios
					 */
					if (!jsonArrayPaqueteMovil.getJSONObject(0).getBoolean("Activo")) {
						activity.setPackageActive(false);
						AppComponents.dialogs.setBooleanPref(context, "isActivePaquete", false);
						activity.getOrderDatabase().clearMenu();
						return;
					} else {
						activity.setPackageActive(true);
						AppComponents.dialogs.setBooleanPref(context, "isActivePaquete", true);
					}

				}

				for (int i = 0; i < jsonArrayContenedor.length(); i++) {
					jsonObject = jsonArrayContenedor.getJSONObject(i);
					activity.getOrderDatabase().saveMenuContainer(jsonObject.getInt("IdContenedor"), jsonObject.getInt("LimiteElementos"), jsonObject.getBoolean("Activo") ? 1 : 0,
							jsonObject.getString("Descripcion"), jsonObject.getString("ColorContenedor"), jsonObject.getString("ColorItem"), jsonObject.getString("ColorPressedItem"),
							jsonObject.getString("ColorItemDesabilitado"), jsonObject.getString("ColorTextoItem"), jsonObject.getString("ColorTextoPressed"),
							jsonObject.getString("ColorIconoItem"), jsonObject.getString("ColorIconoPressed"), jsonObject.getString("ColorIconoSombraItem"),
							jsonObject.getString("ColorIconoSombraPressed"), jsonObject.getString("ColorFondoContador"), jsonObject.getString("ColorFondoContadorPressed"),
							jsonObject.getString("ColorTextoContador"), jsonObject.getString("ColorTextoContadorPressed"), jsonObject.getBoolean("CambiarOrden") ? 1 : 0);
				}

				for (int i = 0; i < jsonArrayCatModuloMovil.length(); i++) {
					jsonObject = jsonArrayCatModuloMovil.getJSONObject(i);
					activity.getOrderDatabase().saveModule(jsonObject.getInt("IdModuloMovil"), jsonObject.getString("NombreModulo"), jsonObject.getString("ImagenModulo"),
							jsonObject.getBoolean("Activo") ? 1 : 0);

					activity.getUsageRepository().saveModule(jsonObject.getInt("IdModuloMovil"), jsonObject.getString("NombreModulo"), jsonObject.getString("ImagenModulo"),
							jsonObject.getBoolean("Activo") ? 1 : 0);
				}

				boolean tempVisible = activity.getOrderDatabase().getMenuModules(activity.getPackageId()).contains(Section.Geolocalizacion);

				for (int i = 0; i < jsonArrayModuloConfigMovil.length(); i++) {
					jsonObject = jsonArrayModuloConfigMovil.getJSONObject(i);
					activity.getOrderDatabase().saveMenuConfig(jsonObject.getInt("IdModuloMovil"), jsonObject.getInt("IdContenedor"), jsonObject.getInt("IdPaquete"), jsonObject.getInt("Orden"),
							jsonObject.getInt("Estado"));
				}

				if (tempVisible != activity.getOrderDatabase().getMenuModules(activity.getPackageId()).contains(Section.Geolocalizacion)) {
					activity.getScheduleDao().query("DELETE FROM HORARIOS");
					AppComponents.dialogs.saveObject(context, SyncEntity.Horario);
				}

				for (int i = 0; i < jsonArrayCatSubMenuModulo.length(); i++) {
					jsonObject = jsonArrayCatSubMenuModulo.getJSONObject(i);
					activity.getOrderDatabase().saveSubModule(jsonObject.getInt("IdModuloPadre"), jsonObject.getInt("IdModuloHijo"), jsonObject.getInt("IdPaquete"), jsonObject.getInt("Estado"));
				}

				if (jsonArrayVersion != null && jsonArrayVersion.length() > 0) {
					jsonObject = jsonArrayVersion.getJSONObject(0);
					AppComponents.dialogs.updateDbValue(context, SyncEntity.MenuMovil, jsonObject.getLong("Version"));
				}
			}
		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		} finally {

			System.gc();
		}

	}

	/*
	 * WEB SERVICE SINCRONIZAR USUARIOS
	 */
	public void syncUsers(long lastSync, int pedidosEnviados, Context context) {

		try {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
			nameValuePairs.add(new BasicNameValuePair("t_str01", String.valueOf(lastSync)));
			nameValuePairs.add(new BasicNameValuePair("t_str02", String.valueOf(pedidosEnviados)));

			this.methodName = "ped_fCUSR_1_5";
			this.methodTag = "getUsuarios";
			JSONObject jsonUsuarios = callWebService(this.baseUrl, this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa);

			if (jsonUsuarios == null) {
				return;
			}

			JSONArray jsonArrayUsuarios = jsonUsuarios.getJSONArray("MstUsuarios");

			UserRepository m_usr = activity.getUserRepository();
			ScheduleDao m_db = activity.getScheduleDao();

			JSONObject jsonObject;

			for (int i = 0; i < jsonArrayUsuarios.length(); i++) {
				jsonObject = jsonArrayUsuarios.getJSONObject(i);
				String tag = jsonObject.getString("TAG");

				if (tag.trim().equals("DEL")) {
					m_usr.deleteUser(jsonObject.getInt("_id"));
				} else {

					boolean tempUserExistsLocally = m_usr.hasUser(jsonObject.getInt("_id"));

					if (!tempUserExistsLocally) {
						m_usr.insertUser(jsonObject.getInt("_id"), jsonObject.getString("log"), jsonObject.getString("con"), jsonObject.getString("nomc"), jsonObject.getInt("ide"),
								jsonObject.getInt("ida"), jsonObject.getString("alm"), jsonObject.getInt("idp"), jsonObject.getInt("ba"), jsonObject.getInt("bn"),
								jsonObject.getBoolean("Admin") ? 1 : 0);
					} else {
						m_usr.updateUser(jsonObject.getInt("_id"), jsonObject.getString("log"), jsonObject.getString("con"), jsonObject.getString("nomc"), jsonObject.getInt("ide"),
								jsonObject.getInt("ida"), jsonObject.getString("alm"), jsonObject.getInt("idp"), jsonObject.getInt("ba"), jsonObject.getInt("bn"),
								jsonObject.getBoolean("Admin") ? 1 : 0);
					}
				}

				ContactRecord tempUser = m_usr.getTempUser();

				if (tempUser != null && tempUser.getId() == jsonObject.getInt("_id")) {

					if (tempUser.getPriority() != jsonObject.getInt("idp")) {

						// LIMPIAR HORARIOS
						m_db.query("DELETE FROM HORARIOS");
						// LIMPIAR MENU MOVIL
						activity.getOrderDatabase().clearMenuContainers();
						activity.getOrderDatabase().clearModules();
						activity.getUsageRepository().clearModules();
						activity.getOrderDatabase().clearMenuConfig();
						activity.getOrderDatabase().clearSubModules();
						// LIMPIAR VERSIONES
						AppComponents.dialogs.saveObject(context, SyncEntity.Horario);
						// LIMPIAR VERSIONES
						AppComponents.dialogs.saveObject(context, SyncEntity.MenuMovil);
					}

					ContactRecord user;

					user = m_usr.loginUser(jsonObject.getString("log"), jsonObject.getString("con"), 0);
					activity.setCurrentUser(user);
					AppComponents.dialogs.setPreference(context, context.getString(R.string.KEY_NOMBRE_EMPRESA), jsonObject.getString("NombreEmpresa"));
					AppComponents.dialogs.setPreference(context, context.getString(R.string.KEY_TIPO_USUARIO), jsonObject.getString("TipoUsuario"));

				}
				m_usr.insertAssignedUser(jsonObject.getInt("_id"), jsonObject.getString("cargo").equals("UsuSupervisado") ? 1 : 0);
			}

			JSONArray jsonArrayTipoUsuario = jsonUsuarios.getJSONArray("CatGrupos");

			for (int i = 0; i < jsonArrayTipoUsuario.length(); i++) {
				jsonObject = jsonArrayTipoUsuario.getJSONObject(i);
				m_usr.insertGroup(jsonObject.getInt("IdTipo"), jsonObject.getString("Descripcion"), jsonObject.getBoolean("Activo") ? 1 : 0);
			}

			JSONArray jsonArrayVersion = jsonUsuarios.getJSONArray("MstUsuariosVersion");

			if (jsonArrayVersion.length() > 0) {
				jsonObject = jsonArrayVersion.getJSONObject(0);

				m_usr.updateVersion(String.valueOf(0), jsonObject.getLong("fec"));
			}
		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		}
	}

	/**
	 * Metodo para sincronizar los usuarios con respecto al ultimo identificador de sincronizacion
	 * 
	 * @param lastSync Ultima sincronizacion
	 * @param pedidosEnviados Pedidos enviados
	 * @param context Context
	 * @return estadoConsumoWS
	 */
	public estadoConsumoWS syncUsersWithState(long lastSync, int pedidosEnviados, Context context) {

		estadoConsumoWS estadoConsumoWS = new estadoConsumoWS();

		try {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
			nameValuePairs.add(new BasicNameValuePair("t_str01", String.valueOf(lastSync)));
			nameValuePairs.add(new BasicNameValuePair("t_str02", String.valueOf(pedidosEnviados)));

			this.methodName = "ped_fCUSR_1_5";
			this.methodTag = "getUsuarios";
			JSONObject jsonUsuarios = callWebService(this.baseUrl, this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa);

			if (jsonUsuarios == null) {
				estadoConsumoWS.setConsumido(false);
				return estadoConsumoWS;
			}

			JSONArray jsonArrayUsuarios = jsonUsuarios.getJSONArray("MstUsuarios");

			UserRepository m_usr = activity.getUserRepository();
			ScheduleDao m_db = activity.getScheduleDao();

			JSONObject jsonObject;

			for (int i = 0; i < jsonArrayUsuarios.length(); i++) {
				jsonObject = jsonArrayUsuarios.getJSONObject(i);
				String tag = jsonObject.getString("TAG");

				if (tag.trim().equals("DEL")) {
					m_usr.deleteUser(jsonObject.getInt("_id"));
				} else {

					boolean tempUserExistsLocally = m_usr.hasUser(jsonObject.getInt("_id"));

					if (!tempUserExistsLocally) {
						m_usr.insertUser(jsonObject.getInt("_id"), jsonObject.getString("log"), jsonObject.getString("con"), jsonObject.getString("nomc"), jsonObject.getInt("ide"),
								jsonObject.getInt("ida"), jsonObject.getString("alm"), jsonObject.getInt("idp"), jsonObject.getInt("ba"), jsonObject.getInt("bn"),
								jsonObject.getBoolean("Admin") ? 1 : 0);
					} else {
						m_usr.updateUser(jsonObject.getInt("_id"), jsonObject.getString("log"), jsonObject.getString("con"), jsonObject.getString("nomc"), jsonObject.getInt("ide"),
								jsonObject.getInt("ida"), jsonObject.getString("alm"), jsonObject.getInt("idp"), jsonObject.getInt("ba"), jsonObject.getInt("bn"),
								jsonObject.getBoolean("Admin") ? 1 : 0);
					}
				}

				ContactRecord tempUser = m_usr.getTempUser();

				if (tempUser != null && tempUser.getId() == jsonObject.getInt("_id")) {

					if (tempUser.getPriority() != jsonObject.getInt("idp")) {

						// LIMPIAR HORARIOS
						m_db.query("DELETE FROM HORARIOS");
						// LIMPIAR MENU MOVIL
						activity.getOrderDatabase().clearMenuContainers();
						activity.getOrderDatabase().clearModules();
						activity.getUsageRepository().clearModules();
						activity.getOrderDatabase().clearMenuConfig();
						activity.getOrderDatabase().clearSubModules();
						// LIMPIAR VERSIONES
						AppComponents.dialogs.saveObject(context, SyncEntity.Horario);
						// LIMPIAR VERSIONES
						AppComponents.dialogs.saveObject(context, SyncEntity.MenuMovil);
					}

				}

				Cursor cursorUsr = activity.getUserRepository().query("Select log, con, _id, idp from USR where log <> ''");
				if (cursorUsr != null) {
					if (cursorUsr.moveToFirst()) {
						if (cursorUsr.getInt(cursorUsr.getColumnIndex("_id")) == jsonObject.getInt("_id")) {
							if (cursorUsr.getInt(cursorUsr.getColumnIndex("idp")) != jsonObject.getInt("idp")) {

								// LIMPIAR HORARIOS
								m_db.query("DELETE FROM HORARIOS");
								// LIMPIAR MENU MOVIL
								activity.getOrderDatabase().clearMenuContainers();
								activity.getOrderDatabase().clearModules();
								activity.getUsageRepository().clearModules();
								activity.getOrderDatabase().clearMenuConfig();
								activity.getOrderDatabase().clearSubModules();
								// LIMPIAR VERSIONES
								AppComponents.dialogs.saveObject(context, SyncEntity.Horario);
								// LIMPIAR VERSIONES
								AppComponents.dialogs.saveObject(context, SyncEntity.MenuMovil);
							}

							ContactRecord user;
							user = m_usr.loginUser(jsonObject.getString("log"), jsonObject.getString("con"), 0);
							activity.setCurrentUser(user);
							String empresa = jsonObject.optString("NombreEmpresa");
							AppComponents.dialogs.setPreference(context, context.getString(R.string.KEY_NOMBRE_EMPRESA), empresa);
							AppComponents.dialogs.setPreference(context, context.getString(R.string.KEY_TIPO_USUARIO), jsonObject.getString("TipoUsuario"));
						}
					}
				}

				m_usr.insertAssignedUser(jsonObject.getInt("_id"), jsonObject.getString("cargo").equals("UsuSupervisado") ? 1 : 0);
			}

			JSONArray jsonArrayTipoUsuario = jsonUsuarios.getJSONArray("CatGrupos");

			for (int i = 0; i < jsonArrayTipoUsuario.length(); i++) {
				jsonObject = jsonArrayTipoUsuario.getJSONObject(i);
				m_usr.insertGroup(jsonObject.getInt("IdTipo"), jsonObject.getString("Descripcion"), jsonObject.getBoolean("Activo") ? 1 : 0);
			}

			JSONArray jsonArrayVersion = jsonUsuarios.getJSONArray("MstUsuariosVersion");

			if (jsonArrayVersion.length() > 0) {
				jsonObject = jsonArrayVersion.getJSONObject(0);

				m_usr.updateVersion(String.valueOf(0), jsonObject.getLong("fec"));
			}

			estadoConsumoWS.setConsumido(true);
		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		}

		return estadoConsumoWS;
	}

	/**
	 * Consulta al servidor la cantidad de registros de una tabla
	 */

	public int countRecords(Long lastVersion, String tabla, Context context) {

		int tempCantRegistros = 0;

		try {
			refreshSession((appPedidos) context);
			this.loadBaseParams();
			this.baseParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastVersion)));
			this.baseParams.add(new BasicNameValuePair("t_str04", tabla));

			this.methodName = "fnGETCOUNTREG";
			this.methodTag = "getCountRegistros";
			JSONObject jsonDatosEmpresa = this.callWebService(this.baseUrl, this.methodName, this.baseParams, this.methodTag, Section.DatosEmpresa);

			if (jsonDatosEmpresa != null) {

				JSONArray jsonArrayCount = jsonDatosEmpresa.getJSONArray("MstCount");
				JSONObject jsonObject;

				for (int i = 0; i < jsonArrayCount.length(); i++) {
					jsonObject = jsonArrayCount.getJSONObject(i);

					tempCantRegistros = jsonObject.getInt("Cantidad");
				}
			}

		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		} finally {
			this.baseParams = null;
			System.gc();
		}

		return tempCantRegistros;
	}

	public List<Long> countRecordsV2(long lastIdObjUpdateAsig, long lastVersion, long lastIdObjUpdate, String tabla, Context context) {
		List<Long> countElemento = new ArrayList<Long>();

		countElemento.add(0, 0L);
		countElemento.add(1, 0L);
		countElemento.add(2, 0L);
		countElemento.add(3, 0L);

		try {
			refreshSession((appPedidos) context);
			this.loadBaseParams();
			this.baseParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastIdObjUpdateAsig)));
			this.baseParams.add(new BasicNameValuePair("t_str04", String.valueOf(lastVersion)));
			this.baseParams.add(new BasicNameValuePair("t_str05", String.valueOf(lastIdObjUpdate)));
			this.baseParams.add(new BasicNameValuePair("t_str06", tabla));

			this.methodName = "fnGETCOUNTREG_V2";
			this.methodTag = "getCountRegistros_V2";
			JSONObject jsonDatosEmpresa = this.callWebService(this.baseUrl, this.methodName, this.baseParams, this.methodTag, Section.DatosEmpresa);

			if (jsonDatosEmpresa != null) {

				JSONArray jsonArrayCount = jsonDatosEmpresa.getJSONArray("MstCount");
				JSONArray jsonArrayIdsObjUpd = jsonDatosEmpresa.getJSONArray("MstIdObjUpdate");
				JSONObject jsonObject;

				for (int i = 0; i < jsonArrayCount.length(); i++) {
					jsonObject = jsonArrayCount.getJSONObject(i);

					if (tabla.equals("CUENTAS_ASIG")) {
						if (jsonObject.getInt("Activo") == 0) {
							countElemento.set(1, jsonObject.getLong("Cantidad"));

							countElemento.set(2, jsonObject.getLong("fecNumAsig"));

							countElemento.set(3, jsonObject.getLong("fecNumCuenta"));

						} else
							countElemento.set(0, jsonObject.getLong("Cantidad"));
					}
					if (tabla.equals("PRODUCTOS")) {
						if (jsonObject.getInt("Activo") == 0) {
							countElemento.set(1, jsonObject.getLong("Cantidad"));

							countElemento.set(2, jsonObject.getLong("fecNumDetAlma"));

							countElemento.set(3, jsonObject.getLong("fecNumAlmacenEmp"));

						} else
							countElemento.set(0, jsonObject.getLong("Cantidad"));
					}

					if (tabla.equals("LISTA_PRECIO")) {
						if (jsonObject.getInt("Activo") == 0) {
							countElemento.set(1, jsonObject.getLong("Cantidad"));

							countElemento.set(2, jsonObject.getLong("fecDetListPrecio"));

						} else
							countElemento.set(0, jsonObject.getLong("Cantidad"));
					}
				}

				for (int i = 0; i < jsonArrayIdsObjUpd.length(); i++) {
					jsonObject = jsonArrayIdsObjUpd.getJSONObject(i);
					countElemento.add(jsonObject.getLong("IdElement"));
				}
			}

		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		} finally {
			this.baseParams = null;
			System.gc();
		}

		return countElemento;
	}

	public estadoConsumoWS syncParameters(String usuario, String contrasenya, Context context) {

		estadoConsumoWS estadoConsumoWS = new estadoConsumoWS();

		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

		long lastSync = AppComponents.dialogs.insertObject(context, SyncEntity.ParametrosEmpresa);
		try {
			nameValuePairs.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
			nameValuePairs.add(new BasicNameValuePair("t_str01", settings.encrypt(usuario)));
			nameValuePairs.add(new BasicNameValuePair("t_str02", settings.encrypt(contrasenya)));
			nameValuePairs.add(new BasicNameValuePair("t_str03", String.valueOf(lastSync)));

			this.methodName = "ped_fCCATINI_1_5";
			this.methodTag = "getParamEmpresa";
			JSONObject jsonParametros = callWebService(this.baseUrl, this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa);

			JSONObject jsonObject;
			JSONObject jsonGruposFireBase = null;
			if (jsonParametros != null) {

				JSONArray jsonArrayParametros = jsonParametros.getJSONArray("MstParametros");
				JSONArray jsonArrayVersion = jsonParametros.getJSONArray("MstParametrosVersion");

				jsonGruposFireBase = jsonParametros.optJSONObject("MstParametrosGrupos");

				for (int i = 0; i < jsonArrayParametros.length(); i++) {
					jsonObject = jsonArrayParametros.getJSONObject(i);
					activity.getParameterStore().saveParams(jsonObject.getInt("ide"), jsonObject.getInt("idmndlcl"), jsonObject.getString("mndlcl"), jsonObject.getString("lblreg"),
							jsonObject.getString("lblsreg"), jsonObject.getString("lblIva"), jsonObject.getInt("iva"), jsonObject.getInt("idmndpre"), jsonObject.getString("mndpre"),
							jsonObject.getString("Logo"), jsonObject.getString("lat"), jsonObject.getString("lon"), jsonObject.getString("adminpass"), jsonObject.getInt("HorariosActivos"),
							jsonObject.getInt("Cartera"), jsonObject.getInt("ListaPrecio"), jsonObject.getInt("GpsMovimiento"), jsonObject.getInt("GpsDetenido"),
							jsonObject.getInt("SincCoord"), jsonObject.getInt("SincTotal"), jsonObject.getInt("RunSrvLocation"));

					estadoConsumoWS.setValorRetornoMetodo(jsonObject.getInt("InicioAutomaticoMovil"));

					AppComponents.dialogs.setColorPreference(context, jsonObject.getString("ColorPrimario"));
					AppComponents.dialogs.setImageQuality(context, jsonObject.getInt("IdCalidadImagen"));
					AppComponents.dialogs.setVideoQuality(context, jsonObject.getInt("IdCalidadVideo"));
					AppComponents.dialogs.setBooleanPref(context, context.getString(R.string.KEY_VALIDAR_NUEVA_VERSION_DE_INICIO), jsonObject.getBoolean("ValidarNuevaVersionDeInicio"));
					AppComponents.dialogs.setBooleanPref(context, context.getString(R.string.KEY_ACTIVE_DEVICE_ADMIN), jsonObject.getBoolean("PermisoAdministradorDispositivo"));
					AppComponents.dialogs.updateDbValue(context, "MSC_TIME_ALARM_DOZE", jsonObject.getLong("AppDoze"));
					AppComponents.dialogs.updateDbValue(context, context.getString(R.string.KEY_TYPE_DOZEMODE), jsonObject.optInt("IdTiempoModoDoze",InterruptionLevel.NotInterruption.getCode()));
					// the doze keep-alive alarm is armed again for the level just stored
					AppComponents.device.startService(context, new Intent(context, servDozeApp.class), false);
					AppComponents.dialogs.setBooleanPref(context, context.getString(R.string.KEY_CHECK_RUC_DUPLICATED), jsonObject.optBoolean("ValidarNitDuplicados"));
					AppComponents.dialogs.setPreference(context, context.getString(R.string.KEY_REGISTRAR_KILOMETRAJE_USUARIO), String.valueOf(jsonObject.getBoolean("RegistrarKilometrajeDispositivo")));

					
					// Avisa al servicio de localizacion del cambio del intervalo de sincronizacion
					context.sendBroadcast(new Intent("srvLocation.CHANGE_TIME_SYNC_GEO"));
				}

				if (jsonArrayParametros.length() == 0) {
					estadoConsumoWS.setValorRetornoMetodo(AppUsagePrefs.getInstance(context).isAutoStart() ? 1 : 0);
				} else {
					if (jsonArrayVersion.length() > 0) {
						jsonObject = jsonArrayVersion.getJSONObject(0);
						AppComponents.dialogs.updateDbValue(context, SyncEntity.ParametrosEmpresa, jsonObject.getLong("fec"));
					}
				}

				estadoConsumoWS.setConsumido(true);
			} else {
				estadoConsumoWS.setConsumido(false);
			}

			String getFirebaseSync = jsonGruposFireBase == null ? "1" : jsonGruposFireBase.optString("FireSync");

			AppComponents.dialogs.setPreference(context, context.getString(R.string.KEY_FIREBASE_KEEP_SYNC), getFirebaseSync);

		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		} finally {
			System.gc();
		}

		return estadoConsumoWS;
	}

	/*
	 * WEB SERVICE REGISTRAR ENTRADA O SALIDA DEL USUARIO
	 */
	public boolean logInOut(int userId, String loginOut, int checked) {

		boolean estado = false;

		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

		try {
			nameValuePairs.clear();
			nameValuePairs.add(new BasicNameValuePair("t_str00", String.valueOf(userId)));
			nameValuePairs.add(new BasicNameValuePair("t_str01", loginOut));
			nameValuePairs.add(new BasicNameValuePair("t_str02", settings.encrypt(userName)));
			if (checked == 1) {
				nameValuePairs.add(new BasicNameValuePair("t_str03", "true"));
			} else {
				nameValuePairs.add(new BasicNameValuePair("t_str03", "false"));
			}

			this.methodName = "fnIHSTIO";
			this.methodTag = "fnInsLogInOut";
			JSONObject jsonHstUsuario = callWebService(this.baseUrl, this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa);
			estado = true;
			if (jsonHstUsuario != null) {

				JSONArray jsonHstJSONArray = jsonHstUsuario.getJSONArray("HstUsuario");
			}

		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
			estado = false;
		}

		finally {

			System.gc();
		}

		return estado;
	}

	/**
	 * WEB SERVICE SINCRONIZAR ETIQUETAS
	 */
	public void syncLabels(String usuario, String contrasenya, Context context) {

		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

		OrderDatabase m_db = activity.getOrderDatabase();

		long lastSync = AppComponents.dialogs.insertObject(context, SyncEntity.MstEtiquetas);

		try {
			nameValuePairs.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
			nameValuePairs.add(new BasicNameValuePair("t_str01", settings.encrypt(usuario)));
			nameValuePairs.add(new BasicNameValuePair("t_str02", settings.encrypt(contrasenya)));
			nameValuePairs.add(new BasicNameValuePair("t_str03", String.valueOf(lastSync)));

			this.methodName = "getEtiquetas";
			this.methodTag = "getEtiquetas";
			JSONObject json = callWebService(this.baseUrl, this.methodName, nameValuePairs, this.methodTag, Section.DatosEmpresa);

			if (json != null && json.getInt("estado") > 0) {
				JSONArray jsonArrayEtiquetas = json.getJSONArray("Respuesta");
				JSONObject jsonObject = jsonArrayEtiquetas.getJSONObject(0);
				JSONArray jsonArrayVersion = json.getJSONArray("Version");
				if (m_db.exists(String.valueOf(1), "_id", "tblEtiqueta")) {
					m_db.updateTags(jsonObject.toString());
				} else {
					m_db.insertTags(jsonObject.toString());
				}

				if (jsonArrayVersion.length() > 0) {
					jsonObject = jsonArrayVersion.getJSONObject(0);
					AppComponents.dialogs.updateDbValue(context, SyncEntity.MstEtiquetas, jsonObject.getLong("FechaNum"));
				}
			}

		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		} finally {
			System.gc();
		}
	}

	/*
	 * WEB SERVICE REGISTRA EN HISTORICO LAS INFORMACION DEL DISPOSITIVO ( TAMBIEN REGISTRA LAS VERSIONES DE LA APP EN DISPOSITIVO )
	 */
	public void logInstallation(int idDevice, String model, String product,
			String manufacturer, String fingerPrints, String brand,
			String softVersion, String board, int codeVersion,
			OrderDatabase m_db, Context context) {
		try {
			refreshSession((appPedidos) context);
			this.loadBaseParams();
			this.baseParams.add(new BasicNameValuePair("t_str03", model));
			this.baseParams.add(new BasicNameValuePair("t_str04", product));
			this.baseParams.add(new BasicNameValuePair("t_str05", manufacturer));
			this.baseParams.add(new BasicNameValuePair("t_str06", fingerPrints));
			this.baseParams.add(new BasicNameValuePair("t_str07", brand));
			this.baseParams.add(new BasicNameValuePair("t_str08", softVersion));
			this.baseParams.add(new BasicNameValuePair("t_str09", board));
			this.baseParams.add(new BasicNameValuePair("t_str10", String.valueOf(codeVersion)));

			this.methodName = "InsHistInst_1_06_000";
			this.methodTag = "setLogInstal";
			JSONObject jsonDatosEmpresa = this.callWebService(this.baseUrl, this.methodName, this.baseParams, this.methodTag, Section.DatosEmpresa);

			if (jsonDatosEmpresa != null) {

				JSONArray jsonArrayResultado = jsonDatosEmpresa.getJSONArray("Resultado");
				if (jsonArrayResultado != null) {

					JSONObject jsonObject = jsonArrayResultado.getJSONObject(0);

					String estado = jsonObject.getString("key_");

					if (estado.equals("EXITO")) {
						m_db.markInstallSent(idDevice);
					}
				}
			}
		} catch (Exception ex) {
			AppComponents.errorReporter.reset();
		}
	}
}
