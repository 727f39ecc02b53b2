/*
 * Volley request that sends an optional JSON object as its body and returns the reply as raw text,
 * unparsed. The body is turned into a string once in the constructor. The reply bytes are decoded
 * with the charset named in the response headers and cached according to its cache headers.
 */
package app.db;

import timber.log.Timber;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

public class JsonStringRequest extends JsonRequest<String> {
    public JsonStringRequest(int method, String url, JSONObject requestBody,
                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // A null body stays null and is not serialized.
        super(method, url, (requestBody == null) ? null : requestBody.toString(), listener,
                errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(
            NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            deliverResponse(jsonString);
            return Response.success(jsonString,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception je) {
            Timber.e(je);
            return Response.error(new ParseError(je));
        }
    }
}
