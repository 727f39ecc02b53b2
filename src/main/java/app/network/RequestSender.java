/*
 * Posts name/value pairs as a JSON body through the shared Volley queue and blocks the caller
 * until a string reply arrives or the wait runs out. Network traffic is snapshotted before the
 * request and measured again afterwards. The usage record (URL, label, parameters, section,
 * traffic figures, an error flag and the stored connection state) goes to MscUtils.recordUsage
 * whether the call succeeds or fails. The reply is then rewritten to drop ".0" from 17-digit
 * numbers; send is sendWithTimeout with the 120-second default.
 */
package app.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.location.GeoPreferences;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.MscUtils;
import com.quavebex.util.NetworkUsageTracker;
import app.db.JsonStringRequest;
import app.db.RequestFuture;
import app.db.VolleyQueueManager;
import logging.core.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("NewApi")
@TargetApi(9)
public class RequestSender {

    private RequestQueue requestQueue;
    private static final long DEFAULT_TIMEOUT_SECONDS = 120;

    appPedidos app = null;

    public String getTag() {
        return "";
    }

    public RequestSender(appPedidos app) {
        this.app = app;
    }

    public String send(String urlString, List<BasicNameValuePair> nameValuePairs, String label, Section clase) {
        return sendWithTimeout(urlString, nameValuePairs, label, clase, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Blocks the calling thread for up to timeoutSeconds; a failed, interrupted or timed-out call
     * returns "" and is logged with error 1.
     */
    public String sendWithTimeout(String urlString, List<BasicNameValuePair> nameValuePairs, String label, Section clase, long timeoutSeconds) {
        GeoPreferences preferences = new GeoPreferences(app.getApplicationContext());
        // Read once before sending, so the usage record carries the connection state seen at send
        // time.
        int statusCode = preferences.getConnectionState();
        Map<String, String> params = new HashMap<>();
        NetworkUsageTracker usage = new NetworkUsageTracker();
        // The snapshot must come before the request so the updateTraffic call in the finally block
        // measures traffic across this call.
        usage.snapshotTraffic();
        Integer i;
        // Pairs go into a HashMap, so a repeated name keeps only its last value and the original
        // order is not kept in the JSON body.
        for (i = 0; i < nameValuePairs.size(); i++)
            params.put(nameValuePairs.get(i).getName(), nameValuePairs.get(i).getValue());
        JSONObject toSend = new JSONObject(params);
        RequestFuture<String> future = RequestFuture.create();
        requestQueue = VolleyQueueManager.getInstance(appPedidos.instance).getRequestQueue();
        Request<String> stringRequest = new JsonStringRequest(Request.Method.POST, urlString, toSend, future, future);
        // For example, 120 seconds becomes 120000 ms, which is used both as the request timeout
        // and, through DefaultRetryPolicy, as the socket timeout.
        int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
        stringRequest.setShouldCache(false);
        // Zero retries with backoff 1 means Volley makes a single attempt and does not resend the
        // POST after a timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1f));
        requestQueue.add(stringRequest);
        future.setRequest(stringRequest);
        String toReturn = "";
        // Stays 1 unless the response arrives
        int error = 1;
        try {
            // Only a successful get reaches the next line, so error stays 1 and toReturn stays ""
            // on every caught exception.
            toReturn = future.get(timeoutSeconds, TimeUnit.SECONDS);
            error = 0;
        } catch (InterruptedException | ExecutionException e) {
            Logger.error(e);
        } catch (TimeoutException e) {
            Logger.error(e);
        } finally {
            // Runs on success and failure alike, so every call yields one usage record with the
            // traffic deltas and the error flag.
            usage.updateTraffic();
            MscUtils.recordUsage(app.getApplicationContext(), urlString, label, nameValuePairs.toString(),
                    clase, usage.txDeltaKb, usage.rxDeltaKb, usage.txKb, usage.rxKb,
                    usage.lastTxKb, usage.lastRxKb, error, statusCode);
        }
        // If the reply itself is null, String.valueOf turns it into the text "null".
        String safeResult = String.valueOf(toReturn);
        // Drops the ".0" suffix from 17-digit numeric values
        safeResult = safeResult.replaceAll("([\"][:])([0-9]{17})([.][0])([,}])", "$1$2$4");
        return safeResult;
    }
}
