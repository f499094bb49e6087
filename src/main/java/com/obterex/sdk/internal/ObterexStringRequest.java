/*
 * Sends a text body by POST and returns the reply as text. Volley calls getBody and
 * getBodyContentType when sending, then parseNetworkResponse and deliverResponse for the reply.
 */
package com.obterex.sdk.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a plain text body, such as a batch of log events one per line, and hands on the reply
 * as text.
 */
public class ObterexStringRequest extends Request<String> {

    private final String body;
    private final Response.Listener<String> listener;

    public ObterexStringRequest(String url, String body, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        // Declares UTF-8 to match the bytes that getBody encodes.
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // The body must not be null, or this throws when Volley sends the request.
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to UTF-8, so parsing never fails and every reply
            // that arrives counts as a success.
            text = new String(response.data, StandardCharsets.UTF_8);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
