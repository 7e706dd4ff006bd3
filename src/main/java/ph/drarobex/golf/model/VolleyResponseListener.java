package ph.drarobex.golf.model;

import com.android.volley.VolleyError;

/**
 * Answer of a request sent through VolleyWebService, delivered on the main thread.
 */
public interface VolleyResponseListener {
    void onSuccess(String response);

    void onError(VolleyError error);
}
