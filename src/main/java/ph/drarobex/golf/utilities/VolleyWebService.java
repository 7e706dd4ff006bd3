package ph.drarobex.golf.utilities;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import ph.drarobex.golf.model.VolleyResponseListener;

/**
 * Sends form requests to the event's web server with Volley.
 */
public class VolleyWebService {
    private RequestQueue requestQueue;

    /**
     * Send a request whose body is params form-encoded; the reply's text goes to onSuccess, a
     * failure to onError.
     */
    public void getResponse(Context context, int method, String url, final Map<String, String> params,
                            final HashMap<String, String> headers, final VolleyResponseListener listener) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(new StringRequest(method, url, listener::onSuccess, listener::onError) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        });
    }
}
