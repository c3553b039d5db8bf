/*
 * A Volley request that sends its string body as UTF-8 JSON and turns the reply into a Boolean for
 * the listener given at construction. Failures go to Volley's error listener.
 */
package quavivo.maqraafatima;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body and reads a plain "true" / "false" answer.
 */
public class BooleanRequest extends Request<Boolean> {
    private final Response.Listener<Boolean> mListener;
    private final String mRequestBody;

    public BooleanRequest(int method, String url, String requestBody, Response.Listener<Boolean> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // Whitespace is trimmed first. Boolean.valueOf is true only for "true" in any letter case,
        // so any other body, such as "1" or "yes", becomes false rather than an error.
        String body = new String(response.data, StandardCharsets.UTF_8).trim();
        return Response.success(Boolean.valueOf(body), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no content.
        return mRequestBody == null ? null : mRequestBody.getBytes(StandardCharsets.UTF_8);
    }
}
