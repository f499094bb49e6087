/*
 * Wraps a Volley request for endpoints that answer with a JSON object. The caller gives a method,
 * a URL, form parameters and two listeners, and may add an Authorization value. Volley then sends
 * the request and parses the body here, routing the object to the listener or a ParseError to the
 * error listener.
 */
package com.obterex.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Volley request whose reply is a JSON object. Parameters are sent as a POSTed form; a GET
 * sends none (they belong in its URL). setAuth sets the Authorization header.
 */
public class ObterexJsonRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    /**
     * Null until setAuth is called, and while it is null no Authorization header is sent.
     */
    private String auth;

    public ObterexJsonRequest(int method, String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    public ObterexJsonRequest(String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        // Defaults to POST, the method that sends the parameters as a form body.
        this(Method.POST, url, params, listener, errorListener);
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley form-encodes this map into the body; a null or empty map sends no body.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type, or UTF-8 when it names none.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A body that is not a JSON object, such as a JSON array or an HTML error page,
            // reaches the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
