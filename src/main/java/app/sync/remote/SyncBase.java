/*
 * Holds the session state and the request path shared by the sync classes. The constructor
 * resolves the server endpoints, uses the device identity as userName, and uses the current user's
 * name and phone as userCode and authKey; refreshSession re-reads these before requests.
 * callWebService and callWebServiceWithFlag both reach invokeWebService. It checks connectivity,
 * sends the parameters with a timeout of 120, and parses the reply, optionally unwrapping a nested
 * JSON string. loadBaseParams builds the common encrypted credential trio into baseParams.
 */
package app.sync.remote;

import com.quavebex.corp.orders.AppComponents;

import timber.log.Timber;

import android.text.TextUtils;

import app.codec.AesCipher;
import app.network.Endpoints;
import app.network.EndpointsFactory;
import app.network.RequestSender;
import app.records.ContactRecord;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SyncBase {


    protected Endpoints sessionInfo;
    public String userName;
    public String userCode;
    public String methodName;
    public String authKey;
    public String companyId;
    public String methodTag;
    public appPedidos activity;
    public AesCipher settings;
    public List<BasicNameValuePair> baseParams;
    RequestSender webService;


    public SyncBase(appPedidos main) {
        this.settings = new AesCipher();
        sessionInfo = EndpointsFactory.forServer(main.getServerEnvironment());
        this.userName = AppComponents.device.getImei(main);
        // companyId receives the API base URL from the endpoints; subclasses put their paths after
        // it.
        this.companyId = sessionInfo.buildApiUrl();
        this.webService = new RequestSender(main);
        this.activity = main;
        ContactRecord user = main.getCurrentUser();
        // With no current user, userCode and authKey stay null until refreshSession finds one.
        if (user != null) {
            userCode = user.getName();
            authKey = user.getPhone();
            user.getId();
        }

    }








    public void refreshSession(appPedidos context) {
        try {
            ContactRecord user = context.getCurrentUser();
            if (user != null) {
                userCode = user.getName();
                authKey = user.getPhone();
                user.getId();
            }
            // An empty device identity keeps the previous userName and reports the problem instead
            // of overwriting it.
            String dataBase = AppComponents.device.getImei(this.activity);
            if (!TextUtils.isEmpty(dataBase))
                this.userName = dataBase;
            else {
                AppComponents.sync.reportImeiProblem(activity.getApplicationContext());
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }


    public JSONObject callWebService(String baseUrl, String method, List<BasicNameValuePair> params,
                                     String methodTag, Section section) {
        // Always asks for the payload to be unwrapped from the method's Result field.
        return this.callWebServiceWithFlag(baseUrl, method, params, methodTag, section, true);
    }


    public JSONObject callWebServiceWithFlag(String baseUrl, String method, List<BasicNameValuePair> params,
                                              String methodTag, Section section, boolean wrappedInObject) {
        long timeoutS = 120L;
        return this.invokeWebService(baseUrl, method, params, section, wrappedInObject, timeoutS);
    }





    public JSONObject invokeWebService(String baseUrl, String method, List params, Section section,
                                       boolean wrappedInObject, long timeoutS) {
        JSONObject result = null;
        try {
            // Returns null without sending when offline; callers treat null as no data.
            if (!AppComponents.dialogs.isOnline(activity)) {
                return null;
            }
            Timber.d("Inicia Solicitud WS : " + baseUrl + method, new Object[0]);
            String raw = this.webService.sendWithTimeout(baseUrl + method, params, method, section, timeoutS);
            Timber.w(raw);
            // A null or empty reply also yields null.
            if (raw != null && raw.length() > 0) {
                // A parse error or a missing Result key is caught and logged, and null is
                // returned.
                JSONObject obj = new JSONObject(raw);
                if (wrappedInObject) {
                    // the payload comes as a JSON string under "<method>Result"
                    String nested = obj.get(method + "Result").toString();
                    obj = new JSONObject(nested);
                }
                result = obj;
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return result;
    }


    /**
     * Needs userName, userCode and authKey already set. The list is created first, so an
     * encryption failure leaves baseParams partly filled.
     */
    public void loadBaseParams() {
        try {
            this.baseParams = new ArrayList<>();
            this.baseParams.add(new BasicNameValuePair("t_str00", this.settings.encrypt(this.userName)));
            this.baseParams.add(new BasicNameValuePair("t_str01", this.settings.encrypt(this.userCode)));
            this.baseParams.add(new BasicNameValuePair("t_str02", this.settings.encrypt(this.authKey)));
        } catch (Exception e) {
            Timber.e(e);
        }
    }


}
