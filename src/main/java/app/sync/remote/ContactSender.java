/*
 * Pushes one locally stored contact to the remote contacts service and writes the server's answer
 * back into the local contact table. sendContacts refreshes the session from the calling activity
 * and builds a form of credential and contact fields. The sendSync flag then picks an insert or an
 * update web method, and the returned CatContactosVersion rows drive the local DAO update.
 */
package app.sync.remote;

import android.content.Context;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import logging.core.Logger;

public class ContactSender extends SyncBase {
	String contactsPath;
	
	public ContactSender(appPedidos parent) {
		super(parent);
		contactsPath = companyId+"MSCContactos/";
	}
	
	public int sendContacts(int tipo, String nombre, String apellido, String empresa, String tel1, String tel2,
			String email, String calle, String numext, String cp, int idcontacto, int sendSync, Context con) {
		// Stays 0 when the call throws or when the response array is empty; a null response also
		// ends here, because getJSONArray on null throws and the exception is logged.
		int ret = 0;
		try {
			List<BasicNameValuePair> nvps = new ArrayList <BasicNameValuePair>();
			refreshSession((appPedidos)con);
			
			nvps.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
			nvps.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
			nvps.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
			nvps.add(new BasicNameValuePair("t_str03", String.valueOf(tipo)));
			nvps.add(new BasicNameValuePair("t_str04", nombre));
			nvps.add(new BasicNameValuePair("t_str05", apellido));
			nvps.add(new BasicNameValuePair("t_str06", empresa));
			nvps.add(new BasicNameValuePair("t_str07", tel2));
			nvps.add(new BasicNameValuePair("t_str08", tel1));
			nvps.add(new BasicNameValuePair("t_str09", email));
			JSONObject jsonObject;
			
			// sendSync 0 means a new contact, and the insert method gets street, exterior number
			// and postal code; any other value updates an existing contact, identified by
			// idcontacto in t_str12.
			if ( sendSync == 0 ) {
				nvps.add(new BasicNameValuePair("t_str10", calle));
				nvps.add(new BasicNameValuePair("t_str11", numext));
				nvps.add(new BasicNameValuePair("t_str12", cp));
				jsonObject = callWebService(contactsPath, "ped_fICONT", nvps,"sendContactos", Section.Desconocido);
			} else {
				nvps.add(new BasicNameValuePair("t_str10", numext));
				nvps.add(new BasicNameValuePair("t_str11", cp));
				nvps.add(new BasicNameValuePair("t_str12", String.valueOf(idcontacto)));
				jsonObject = callWebService(contactsPath,"ped_fACONT", nvps,"sendContactos", Section.Desconocido);
			}
				
			JSONArray jsonArray = jsonObject.getJSONArray("CatContactosVersion");
		
			// Iterar través de la lista de versions
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject versionObject = jsonArray.getJSONObject(i);
			
				if (sendSync == 0) {
					// Links the local contact to the server id and sets its flag to "S"; that
					// server id becomes ret, so a row {"_id": 57} returns 57.
					activity.getContactDao().updateContactId(idcontacto, "S", versionObject.getInt("_id"));
					ret = versionObject.getInt("_id");
				} else {
					activity.getContactDao().updateTag(idcontacto, 0);
					ret = idcontacto;
				}
			}
			
		} catch (Exception e) {
			Logger.logException(e);
		}
		return ret;
	}
}
