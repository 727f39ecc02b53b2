/*
 * Keeps geofences in step with the remote geofence service in both directions. syncGeofences sends
 * the stored sync stamps for geofences and their assignments, saves every returned geofence and
 * polygon point into the coordinate store, records the new version stamp and broadcasts a status
 * intent. sendTransitions uploads each unsent entry/exit row from HIST_GEOCERCA, one request per
 * row, and marks a row sent on success. Both methods replace the inherited activity with the given
 * Context, so it must be an appPedidos, and they set the inherited methodName and methodTag before
 * calling the service.
 */
package app.sync.remote;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import app.db.SyncEntity;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import logging.core.Logger;

public class GeofenceSync extends SyncBase {
	
	private String geofencePath;
	
	public GeofenceSync(appPedidos parent) {
		super(parent);
		geofencePath = companyId+"MSCGeocercas/";
	}
	
	public void syncGeofences(Context con) {
		try {
			activity = (appPedidos) con;
			refreshSession(activity);

			// The stamps returned by insertObject for both entities go out as t_str03 and t_str04,
			// appended after loadBaseParams has filled baseParams.
			long timestamp = AppComponents.dialogs.insertObject(con, SyncEntity.Geocercas);
			long timestampd = AppComponents.dialogs.insertObject(con, SyncEntity.GeocercasAsignacion);
			
			loadBaseParams();
			
			baseParams.add(new BasicNameValuePair("t_str03", String.valueOf(timestamp)));
			baseParams.add(new BasicNameValuePair("t_str04", String.valueOf(timestampd)));
			
			methodName = "getGeocercasUsuario_1_07_000";
			methodTag = "getGeocercas";
			
			
			JSONObject jsonObject = callWebService(geofencePath,
					methodName, baseParams ,methodTag, Section.Geofence);
			
			
			
			if ( jsonObject != null ) {
				// All three arrays must be present, since they are read before any save: a missing
				// key throws a JSONException, which is logged, and nothing from the response is
				// stored.
				JSONArray jsonGeofences = jsonObject.getJSONArray("MstGeocerca");
				JSONArray jsonGeofencesDetail = jsonObject.getJSONArray("DetGeoCercaPoligonal");
				
				JSONArray jsonVersion = jsonObject.getJSONArray("Version");
				
				JSONObject geofenceObject = null;
			
				// Iterar través de la lista de versions
				for (int i = 0; i < jsonGeofences.length(); i++) {
					geofenceObject = jsonGeofences.getJSONObject(i);
					
					// EsCircular is stored as 1 or 0, and Latitud and Longitud are kept as the
					// strings the service sent.
					activity.getCoordinateStore().saveGeofence(geofenceObject.getInt("Id"), 
							geofenceObject.getString("Descripcion"),
							geofenceObject.getString("Latitud"), 
							geofenceObject.getString("Longitud"),
							geofenceObject.getInt("Radio"),
							geofenceObject.getBoolean("EsCircular") ? 1 : 0,
							geofenceObject.getInt("Activo"));
				}
				
				for (int i = 0;i < jsonGeofencesDetail.length(); i++) {
					JSONObject geofenceDetailObject = jsonGeofencesDetail.getJSONObject(i);
					
					activity.getCoordinateStore().savePolygonPoint(geofenceDetailObject.getInt("Id"), 
							geofenceDetailObject.getInt("IdGeoCerca"),
							geofenceDetailObject.getString("Latitud"), 
							geofenceDetailObject.getString("Longitud"));
				}
				
				// Only the Geocercas stamp advances, taken from the first Version row; an empty
				// Version array leaves the stored stamp unchanged.
				if ( jsonVersion.length() > 0 ) {
					long fecha_numerica = jsonVersion.getJSONObject(0).getLong("FechaNumerica");
					AppComponents.dialogs.updateDbValue(con, SyncEntity.Geocercas, fecha_numerica);
				}
				
				// geofenceObject holds the last geofence read, so the broadcast goes out only when
				// the response listed at least one geofence with fields; an empty MstGeocerca
				// array sends nothing.
				if ( geofenceObject != null && geofenceObject.length() > 0 ) {
					Intent in_intent = new Intent("msc.lgy.gfc.is.ACTION_MAIN");
					in_intent.putExtra("status_type", 2);
					in_intent.putExtra("status_code", 0);
					con.sendBroadcast(in_intent);
				}
			}
			
		} catch(Exception e) {
			Logger.logException(e);
		}
	}
	
	public void sendTransitions(Context con) {
		Cursor c = null;
		try {
			activity = (appPedidos) con;
			refreshSession(activity);
			methodName = "setEntSalGeocerca_1_07_000";
			methodTag = "sendTransitionGeofence";
			String _id;
			// Selects the rows with enviado=0, and each row becomes its own request with its
			// columns mapped in order to t_str03 through t_str15.
			c = activity.getCoordinateStore().query("SELECT * FROM HIST_GEOCERCA WHERE enviado=0");
			
			
			if ( c != null && c.moveToFirst() ) {
				do {
					_id = c.getString(c.getColumnIndex("_id"));
					// Base parameters are reloaded for each row before that row's fields are
					// appended.
					loadBaseParams();
					baseParams.add(new BasicNameValuePair("t_str03", c.getString(c.getColumnIndex("idgeocerca"))));
					baseParams.add(new BasicNameValuePair("t_str04", _id));
					baseParams.add(new BasicNameValuePair("t_str05", c.getString(c.getColumnIndex("idorigenentrada"))));
					baseParams.add(new BasicNameValuePair("t_str06", c.getString(c.getColumnIndex("idorigensalida"))));
					baseParams.add(new BasicNameValuePair("t_str07", c.getString(c.getColumnIndex("horaentrada"))));
					baseParams.add(new BasicNameValuePair("t_str08", c.getString(c.getColumnIndex("horasalida"))));
					baseParams.add(new BasicNameValuePair("t_str09", c.getString(c.getColumnIndex("ltentrada"))));
					baseParams.add(new BasicNameValuePair("t_str10", c.getString(c.getColumnIndex("lnentrada"))));
					baseParams.add(new BasicNameValuePair("t_str11", c.getString(c.getColumnIndex("ltsalida"))));
					baseParams.add(new BasicNameValuePair("t_str12", c.getString(c.getColumnIndex("lnsalida"))));
					baseParams.add(new BasicNameValuePair("t_str13", c.getString(c.getColumnIndex("duracion"))));
					baseParams.add(new BasicNameValuePair("t_str14", c.getString(c.getColumnIndex("accentrada"))));
					baseParams.add(new BasicNameValuePair("t_str15", c.getString(c.getColumnIndex("accsalida"))));
					
					JSONObject jsonObject = callWebService(geofencePath,
							methodName, baseParams ,methodTag, Section.Geofence);
					
					if ( jsonObject != null ) {
						JSONArray jsonArray = jsonObject.getJSONArray("Resultado");
						JSONObject responseObject = jsonArray.getJSONObject(0);
						// A row is marked sent only when the first Resultado row has key_ EXITO;
						// any other answer or a null response leaves it unmarked.
						if ( responseObject.getString("key_").equals("EXITO") ) {
							activity.getCoordinateStore().markGeofenceSent(_id);
						}
					}
				} while(c.moveToNext());
			}
			
		} catch (Exception e) {
			// An exception in any row stops the loop, so later rows are not sent on this call; the
			// cursor is still closed in finally.
			Logger.logException(e);
		} finally {
			if ( c != null ) {
				c.close();
			}
		}
	}
}
