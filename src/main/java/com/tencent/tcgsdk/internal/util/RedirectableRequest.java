package com.tencent.tcgsdk.internal.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * A string request that follows a redirect which reaches it as an error (a 3xx answer with a
 * Location header, such as a 307 or 308 to a POST): the same method and body are sent again to
 * that address through the same queue, and the listeners get the final answer.
 */
public class RedirectableRequest extends StringRequest {

    private final RequestQueue mQueue;
    private final Response.Listener<String> mListener;

    public RedirectableRequest(RequestQueue queue, int method, String url,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mQueue = queue;
        mListener = listener;
    }

    @Override
    public void deliverError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        String location = response == null ? null : response.headers.get("Location");
        if (location == null || response.statusCode / 100 != 3) {
            super.deliverError(error);
            return;
        }
        final RedirectableRequest origin = this;
        mQueue.add(new RedirectableRequest(mQueue, getMethod(), location, mListener,
                getErrorListener()) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                return origin.getBody();
            }
        });
    }
}
