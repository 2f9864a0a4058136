/*
 * Callback pair that receives a purpose string and JSON response, on failure or success.
 */
package com.tortaria.game.interfaces;

import org.json.JSONObject;

public interface ApiReceiver {
	void apiFailed(String apiPurpose, JSONObject response);
	void apiSuccess(String apiPurpose, JSONObject response);
}
