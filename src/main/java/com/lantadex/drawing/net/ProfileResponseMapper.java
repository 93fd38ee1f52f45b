package com.lantadex.drawing.net;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileResponseMapper extends ServerResponseMapper {

	/**
	 * Only the status is parsed; getCode() returns -19000.
	 */
	public ProfileResponseMapper(JSONObject data) throws JSONException {
		super(data);
	}

	@Override
	protected int getDefaultCode() {
		return -19000;
	}

}
