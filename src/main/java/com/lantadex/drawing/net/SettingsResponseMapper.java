/*
 * Wraps a settings response, parsing only the status through the base class and reporting -20000
 * from getCode().
 */
package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsResponseMapper extends ServerResponseMapper {

	public SettingsResponseMapper(JSONObject data) throws JSONException {
		super(data);
	}
	
	@Override
	protected int getDefaultCode() {
		return -20000;
	}

}
