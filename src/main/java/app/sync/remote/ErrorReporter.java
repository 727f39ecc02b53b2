/*
 * Sends device error reports to the remote error service through the fIERR method, with one field
 * layout for two cases. sendErrors uploads one entry held in an ErrorStore and deletes it locally
 * once the server confirms it. reportError sends a report directly and ignores the outcome. Both
 * replace a null userCode or authKey with an empty string before encoding, which also changes
 * those inherited fields for later calls.
 */
package app.sync.remote;

import com.quavebex.corp.orders.appPedidos;

import app.db.ErrorStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import logging.core.Logger;
import com.quavebex.corp.msc15.modulemenu.Section;

public class ErrorReporter extends SyncBase {
	String errorsPath;
	
	public ErrorReporter(appPedidos parent) {
		super(parent);
		errorsPath = companyId+"MSCErrores/";
	}

	/**
	 * Returns the key_ of the last DATA row, or 0 on a null response, an exception or an empty
	 * array; lastid names the ErrorStore entry to delete.
	 */
	public int sendErrors(int lastid, String din, String hin, String ein, String ain, String mc, String mf, int mf_sdk, String nvmf, ErrorStore arr) 
	{
		int ret = 0;
		try {
			List<BasicNameValuePair> nvps = new ArrayList <BasicNameValuePair>();
			if ( userCode == null ) userCode = "";
			if ( authKey == null ) authKey = "";
			
			nvps.add(new BasicNameValuePair("t_str00", settings.encrypt(userCode)));
			nvps.add(new BasicNameValuePair("t_str01", settings.encrypt(authKey)));
			nvps.add(new BasicNameValuePair("t_str02", din));
			nvps.add(new BasicNameValuePair("t_str03", hin));
			nvps.add(new BasicNameValuePair("t_str04", ein));
			nvps.add(new BasicNameValuePair("t_str05", ain));
			nvps.add(new BasicNameValuePair("t_str06", mc));
			nvps.add(new BasicNameValuePair("t_str07", mf));
			nvps.add(new BasicNameValuePair("t_str08", String.valueOf(mf_sdk)));
			nvps.add(new BasicNameValuePair("t_str09", nvmf));
			nvps.add(new BasicNameValuePair("t_str10", settings.encrypt(userName)));
			
			JSONObject jsonObject = callWebService(errorsPath,"fIERR", nvps,"sendError", Section.InformeDeFallos);
			if ( jsonObject == null ) return ret;
			JSONArray jsonArray = jsonObject.getJSONArray("DATA");
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject versionObject = jsonArray.getJSONObject(i);
				ret = versionObject.getInt("key_");
				// Only a key_ of 1 removes the stored error, and any other key leaves it in the
				// store; for example DATA [{key_:1}] returns 1 and deletes lastid.
				if ( versionObject.getInt("key_") == 1 ) {
					arr.deleteError(lastid);
				}
			}
			
		} catch (Exception e) {
			Logger.logException(e);
		}
		return ret;
	}
	
	public int reportError(String din, String hin, String ein, String ain, String mc, String mf, int mf_sdk, String nvmf) {
		// Always returns 1, whether the call succeeds, yields null or throws.
		int ret = 1;
		try {
			List<BasicNameValuePair> nvps = new ArrayList <BasicNameValuePair>();
			if ( userCode == null ) userCode = "";
			if ( authKey == null ) authKey = "";
			
			nvps.add(new BasicNameValuePair("t_str00", settings.encrypt(userCode)));
			nvps.add(new BasicNameValuePair("t_str01", settings.encrypt(authKey)));
			nvps.add(new BasicNameValuePair("t_str02", din));
			nvps.add(new BasicNameValuePair("t_str03", hin));
			nvps.add(new BasicNameValuePair("t_str04", ein));
			nvps.add(new BasicNameValuePair("t_str05", ain));
			nvps.add(new BasicNameValuePair("t_str06", mc));
			nvps.add(new BasicNameValuePair("t_str07", mf));
			nvps.add(new BasicNameValuePair("t_str08", String.valueOf(mf_sdk)));
			nvps.add(new BasicNameValuePair("t_str09", nvmf));
			// Unlike sendErrors, this slot carries the fixed marker "NOIMEI" instead of the user
			// name, passed through settings.encrypt like the credentials.
			nvps.add(new BasicNameValuePair("t_str10", settings.encrypt("NOIMEI")));
			
			JSONObject jsonObject = callWebService(errorsPath,"fIERR", nvps,"sendError", Section.InformeDeFallos);
			// The DATA array is fetched but discarded; a response without it throws, and the
			// exception is logged.
			if ( jsonObject != null )
				jsonObject.getJSONArray("DATA");
			
		} catch (Exception e) {
			Logger.logException(e);
		}
		return ret;
	}
}
