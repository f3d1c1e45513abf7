/*
 * Wraps one lazily created Volley request queue per instance and tags each added request, so a
 * group can later be cancelled by tag.
 */
package com.valletor.newiot.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.valletor.newiot.util.StringUtil;

public class VolleyManager {
    private String TAG = VolleyManager.class.getSimpleName();
    private Context context;
    private RequestQueue requestQuene;

    public VolleyManager(Context context) {
        this.context = context;
    }

    public RequestQueue getRequestQuene() {
        if (requestQuene == null) {
            requestQuene = Volley.newRequestQueue(context);
        }
        return requestQuene;
    }

    public <T> void addToRequestQuene(Request<T> req, String tag) {
        // An empty tag falls back to "VolleyManager", the tag the one-argument overload also uses,
        // so cancelling that tag removes both kinds.
        req.setTag(StringUtil.isEmpty(tag) ? TAG : tag);
        VolleyLog.d("Add a request to quene %s", req.getUrl());
        getRequestQuene().add(req);
    }

    public <T> void addToRequestQuene(Request<T> req) {
        req.setTag(TAG);
        VolleyLog.d("Add a request to quene %s", req.getUrl());
        getRequestQuene().add(req);
    }

    public void cancelAllSepcialRequests(String tag) {
        // No queue exists before the first add, so there is nothing to cancel.
        if (requestQuene != null) {
            requestQuene.cancelAll(tag);
        }
    }
}
