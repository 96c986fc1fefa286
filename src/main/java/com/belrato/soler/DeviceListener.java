/*
 * Callbacks for a device request's outcome: decoded data with its action code, or a message.
 */
package com.belrato.soler;

import org.json.JSONObject;

public interface DeviceListener {
    void onFailure(String error);

    void onSuccess(JSONObject response, int type);

    void onError(String error);
}
